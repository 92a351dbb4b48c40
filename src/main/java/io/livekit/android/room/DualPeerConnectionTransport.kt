/*
 * Splits a WebRTC session across two peer connections, sending media on the publisher and
 * receiving it on the subscriber. Server offers go to the subscriber, which answers them, while
 * server answers are applied to the publisher's own offers. ICE candidates are routed by signal
 * target, and connection checks include the publisher only when the caller asks. The
 * subscriberPrimary and fastPublish flags decide whether the publisher is negotiated on join or
 * only on demand.
 */
package io.livekit.android.room

import io.livekit.android.room.util.PeerConnectionStateObservable
import io.livekit.android.room.util.createAnswer
import io.livekit.android.room.util.waitUntilConnected
import io.livekit.android.util.Either
import io.livekit.android.util.LKLog
import io.livekit.android.util.isRight
import io.livekit.android.util.nullSafe
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import livekit.LivekitRtc
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SessionDescription

/**
 * [Transport] implementation backed by two [PeerConnectionTransport] instances: one for publishing,
 * one for subscribing. When [subscriberPrimary] is true, the publisher connects on demand;
 * otherwise the publisher is negotiated on join.
 *
 * @property publisherState connection state of the publisher, used by [waitUntilConnected].
 * @property subscriberState connection state of the subscriber, used by [waitUntilConnected].
 */
internal class DualPeerConnectionTransport(
    override val publisher: PeerConnectionTransport,
    override val subscriber: PeerConnectionTransport,
    private val publisherState: PeerConnectionStateObservable,
    private val subscriberState: PeerConnectionStateObservable,
    private val subscriberPrimary: Boolean,
    private val fastPublish: Boolean,
) : Transport {
    /**
     * Publisher offers ask to receive neither audio nor video, since incoming media arrives
     * through the subscriber.
     */
    override val publisherOfferConstraints: List<MediaConstraints.KeyValuePair> = listOf(
        MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"),
        MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"),
    )
    /**
     * The publisher connects on demand exactly when the subscriber is primary.
     */
    override val publisherConnectsOnDemand: Boolean get() = subscriberPrimary

    /**
     * Returns null for every receiver.
     */
    override fun trackIdForReceiver(receiver: RtpReceiver): String? = null

    /**
     * Example: subscriberPrimary true, hasPublished false and fastPublish false gives false.
     * Setting any one of the three the other way gives true.
     */
    override fun shouldNegotiatePublisherOnJoin(hasPublished: Boolean) = !subscriberPrimary || hasPublished || fastPublish

    /**
     * Both hooks do nothing here.
     */
    override suspend fun attachBoundTracks() {}

    override suspend fun handleMediaSectionsRequirement(requirement: LivekitRtc.MediaSectionsRequirement) {}

    /**
     * Only the subscriber is prepared for the ICE restart.
     */
    override fun prepareForIceRestart() {
        subscriber.prepareForIceRestart()
    }

    /**
     * The same configuration goes to both connections, subscriber first.
     */
    override fun updateRTCConfig(config: PeerConnection.RTCConfiguration) {
        subscriber.updateRTCConfig(config)
        publisher.updateRTCConfig(config)
    }

    override suspend fun waitUntilConnected(includePublisher: Boolean) {
        coroutineScope {
            if (includePublisher) {
                // Both waits run concurrently in this scope, and awaitAll returns only after both
                // finish; a failure in either cancels the other and is rethrown.
                listOf(
                    async {
                        publisherState.waitUntilConnected()
                    },
                    async {
                        subscriberState.waitUntilConnected()
                    },
                ).awaitAll()
            } else {
                subscriberState.waitUntilConnected()
            }
        }
    }

    /**
     * && short-circuits, so the subscriber is not queried when the publisher is not connected.
     */
    override suspend fun isConnected(includePublisher: Boolean): Boolean = if (includePublisher) {
        publisher.isConnected() && subscriber.isConnected()
    } else {
        subscriber.isConnected()
    }

    /**
     * Applies the server's offer to the subscriber PC and returns the local answer.
     */
    override suspend fun answerServerOffer(
        offer: SessionDescription,
        offerId: Int,
    ): Either<SessionDescription, String> {
        // An error from applying the remote offer is returned at once, before any answer is
        // created.
        val answerOfferingAttempt = subscriber.setRemoteDescription(offer, offerId).errorText()
        if (answerOfferingAttempt.isRight()) {
            return answerOfferingAttempt
        }

        // Answer the request.
        val answerResult = subscriber.withPeerConnection { createAnswer(MediaConstraints()) }.nullSafe().errorText()
        if (answerResult.isRight()) {
            return answerResult
        }
        val answer = (answerResult as Either.Left).value
        // The answer goes to setAnswerWithOpusNack together with the original offer, and its
        // result becomes the method's result.
        return subscriber.setAnswerWithOpusNack(answer, offer)
    }

    override suspend fun applyServerAnswer(
        description: SessionDescription,
        offerId: Int,
        midToTrackId: Map<String, String>,
    ): Either<Unit, String> {
        // Server answers respond to publisher offers, so they are set on the publisher;
        // midToTrackId plays no part here.
        return publisher.setRemoteDescription(description, offerId).errorText()
    }

    override suspend fun syncStateDescriptions(): Transport.SyncStateDescriptions {
        // Each stays null when the subscriber has no description of that kind.
        var localDesc: LivekitRtc.SessionDescription? = null
        var remoteDesc: LivekitRtc.SessionDescription? = null
        subscriber.withPeerConnection {
            localDesc = localDescription?.toPBType()
            remoteDesc = remoteDescription?.toPBType()
        }

        return Transport.SyncStateDescriptions(localDesc, remoteDesc)
    }

    /**
     * True only means the candidate was handed to the matching connection, not that the connection
     * accepted it.
     */
    override fun addIceCandidate(candidate: IceCandidate, target: LivekitRtc.SignalTarget): Boolean = when (target) {
        LivekitRtc.SignalTarget.PUBLISHER -> {
            publisher.addIceCandidate(candidate)
            true
        }

        LivekitRtc.SignalTarget.SUBSCRIBER -> {
            subscriber.addIceCandidate(candidate)
            true
        }

        else -> {
            // Targets other than PUBLISHER and SUBSCRIBER are logged and rejected with false.
            LKLog.i { "unknown ice candidate target: $target" }
            false
        }
    }

    override suspend fun close() {
        // Closed one after the other: publisher first, then subscriber.
        publisher.close()
        subscriber.close()
    }
}

/** LiveKit 2.26.0 gives the error side as a String?; a null error reads "null", as nullSafe() gives it. */
private fun <A> Either<A, String?>.errorText(): Either<A, String> = when (this) {
    is Either.Left -> this
    is Either.Right -> Either.Right(value.toString())
}
