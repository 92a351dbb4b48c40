/*
 * Stand-in for the Transport interface of a LiveKit Android SDK newer than any served (2.26.0 has
 * none): exactly the members that DualPeerConnectionTransport overrides. The served engine does
 * not call it.
 */
package io.livekit.android.room

import io.livekit.android.util.Either
import livekit.LivekitRtc
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SessionDescription

internal interface Transport {
    val publisher: PeerConnectionTransport
    val subscriber: PeerConnectionTransport
    val publisherOfferConstraints: List<MediaConstraints.KeyValuePair>
    val publisherConnectsOnDemand: Boolean

    fun trackIdForReceiver(receiver: RtpReceiver): String?
    fun shouldNegotiatePublisherOnJoin(hasPublished: Boolean): Boolean
    suspend fun attachBoundTracks()
    suspend fun handleMediaSectionsRequirement(requirement: LivekitRtc.MediaSectionsRequirement)
    fun prepareForIceRestart()
    fun updateRTCConfig(config: PeerConnection.RTCConfiguration)
    suspend fun waitUntilConnected(includePublisher: Boolean)
    suspend fun isConnected(includePublisher: Boolean): Boolean
    suspend fun answerServerOffer(offer: SessionDescription, offerId: Int): Either<SessionDescription, String>
    suspend fun applyServerAnswer(
        description: SessionDescription,
        offerId: Int,
        midToTrackId: Map<String, String>,
    ): Either<Unit, String>
    suspend fun syncStateDescriptions(): SyncStateDescriptions
    fun addIceCandidate(candidate: IceCandidate, target: LivekitRtc.SignalTarget): Boolean
    suspend fun close()

    /** The subscriber's local and remote descriptions, for a sync-state message. */
    data class SyncStateDescriptions(
        val local: LivekitRtc.SessionDescription?,
        val remote: LivekitRtc.SessionDescription?,
    )
}
