/*
 * Checks how DualPeerConnectionTransport splits work between a publisher and a subscriber
 * PeerConnectionTransport, both relaxed mocks, each with a State whose connectionState tests can
 * set. A transport is built fresh for each check from the subscriberPrimary and fastPublish flags.
 * The subscriber's withPeerConnection runs the given block on the mocked PeerConnection pc. That
 * lets answering a server offer and reading sync descriptions reach pc, and verify shows which
 * side each call touched.
 */
package io.livekit.android.room

import io.livekit.android.room.util.PeerConnectionStateObservable
import io.livekit.android.util.Either
import io.livekit.android.util.flowDelegate
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import livekit.LivekitRtc
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnection.PeerConnectionState.CONNECTED
import livekit.org.webrtc.PeerConnection.PeerConnectionState.NEW
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DualPeerConnectionTransportTest {
    /**
     * flowDelegate backs connectionState with a flow, starting at NEW, so waits on it resume when
     * a test assigns a new state.
     */
    private class State : PeerConnectionStateObservable {
        override var connectionState by flowDelegate(NEW)
    }

    private val publisher = mockk<PeerConnectionTransport>(relaxed = true)
    private val subscriber = mockk<PeerConnectionTransport>(relaxed = true)
    private val publisherState = State()
    private val subscriberState = State()
    private val pc = mockk<PeerConnection>(relaxed = true)

    private fun transport(subscriberPrimary: Boolean = true, fastPublish: Boolean = false) =
        DualPeerConnectionTransport(publisher, subscriber, publisherState, subscriberState, subscriberPrimary, fastPublish)

    init {
        // The first argument is the suspend block; it is invoked with pc as receiver. The
        // publisher's withPeerConnection stays unstubbed.
        coEvery { subscriber.withPeerConnection<Any?>(any()) } coAnswers { firstArg<suspend PeerConnection.() -> Any?>().invoke(pc) }
    }

    @Test
    fun iceCandidatesGoToTheirTarget() {
        val candidate = IceCandidate("0", 0, "candidate:1")
        assertTrue(transport().addIceCandidate(candidate, LivekitRtc.SignalTarget.PUBLISHER))
        verify(exactly = 1) { publisher.addIceCandidate(candidate) }
        assertTrue(transport().addIceCandidate(candidate, LivekitRtc.SignalTarget.SUBSCRIBER))
        verify(exactly = 1) { subscriber.addIceCandidate(candidate) }
        assertFalse(transport().addIceCandidate(candidate, LivekitRtc.SignalTarget.UNRECOGNIZED))
        verify(exactly = 1) { publisher.addIceCandidate(any()); subscriber.addIceCandidate(any()) }
    }

    @Test
    fun publisherIsNegotiatedOnJoinUnlessTheSubscriberIsPrimary() {
        // Without a primary subscriber, the publisher negotiates on join. With one, it negotiates
        // only when the argument is true or fastPublish is set, and otherwise connects on demand.
        assertTrue(transport(subscriberPrimary = false).shouldNegotiatePublisherOnJoin(false))
        assertFalse(transport(subscriberPrimary = false).publisherConnectsOnDemand)
        assertFalse(transport().shouldNegotiatePublisherOnJoin(false))
        assertTrue(transport().publisherConnectsOnDemand)
        assertTrue(transport().shouldNegotiatePublisherOnJoin(true))
        assertTrue(transport(fastPublish = true).shouldNegotiatePublisherOnJoin(false))
    }

    @Test
    fun connectedWithOrWithoutThePublisher() = runBlocking {
        coEvery { subscriber.isConnected() } returns true
        coEvery { publisher.isConnected() } returns false
        // isConnected(false) needs only the subscriber; isConnected(true) also needs the
        // publisher.
        assertTrue(transport().isConnected(false))
        assertFalse(transport().isConnected(true))

        val both = launch { transport().waitUntilConnected(true) }
        subscriberState.connectionState = CONNECTED
        withTimeout(5000) { transport().waitUntilConnected(false) }
        // runBlocking uses one thread, so the yields let the launched wait run. It must still be
        // waiting, since only the subscriber is connected.
        repeat(5) { yield() }
        assertTrue(both.isActive)
        publisherState.connectionState = CONNECTED
        withTimeout(5000) { both.join() }
    }

    @Test
    fun serverOfferIsAnsweredOnTheSubscriberWithOpusNack() = runBlocking {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp("a=rtcp-fb:111 nack"))
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp())
        // A failed setRemoteDescription, Right, is returned unchanged, and pc is never used.
        coEvery { subscriber.setRemoteDescription(offer, 1) } returns Either.Right("bad offer")
        assertEquals("bad offer", (transport().answerServerOffer(offer, 1) as Either.Right).value)
        coVerify(exactly = 0) { subscriber.withPeerConnection<Any?>(any()) }

        coEvery { subscriber.setRemoteDescription(offer, 2) } returns Either.Left(Unit)
        // Both observers are called back synchronously, so answerServerOffer finishes without real
        // WebRTC.
        every { pc.createAnswer(any(), any()) } answers { firstArg<SdpObserver>().onCreateSuccess(answer) }
        every { pc.setLocalDescription(any(), any()) } answers { firstArg<SdpObserver>().onSetSuccess() }
        val set = (transport().answerServerOffer(offer, 2) as Either.Left).value
        // The answer as created has no nack line. The description actually set carries the offer's
        // "a=rtcp-fb:111 nack" for opus payload 111, in the same place as in the offer.
        assertEquals(sdp("a=rtcp-fb:111 nack"), set.description)
        verify { pc.setLocalDescription(any(), set) }
        coVerify(exactly = 0) { publisher.withPeerConnection<Any?>(any()) }
    }

    /**
     * listOfNotNull drops a null nack line. The trailing empty string makes the SDP end with CRLF.
     */
    private fun sdp(nack: String? = null) = listOfNotNull(
        "v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=mid:0", "a=rtpmap:111 opus/48000/2", nack, "a=fmtp:111 useinbandfec=1", "",
    ).joinToString("\r\n")

    @Test
    fun serverAnswerIsAppliedOnThePublisher() = runBlocking {
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp())
        coEvery { publisher.setRemoteDescription(answer, 3) } returns Either.Left(Unit)
        assertTrue(transport().applyServerAnswer(answer, 3, emptyMap()) is Either.Left)
        coEvery { publisher.setRemoteDescription(answer, 4) } returns Either.Right(null)
        // The Right(null) error from the publisher comes back as the string "null".
        assertEquals("null", (transport().applyServerAnswer(answer, 4, emptyMap()) as Either.Right).value)
        coVerify(exactly = 0) { subscriber.setRemoteDescription(any(), any()) }
    }

    @Test
    fun syncStateDescribesTheSubscriber() = runBlocking {
        every { pc.localDescription } returns SessionDescription(SessionDescription.Type.ANSWER, "local")
        every { pc.remoteDescription } returns SessionDescription(SessionDescription.Type.OFFER, "remote")
        // Both descriptions come from the subscriber's pc, with the type given in lowercase SDP
        // form, such as "answer".
        val sync = transport().syncStateDescriptions()
        assertEquals("answer local", sync.local!!.type + " " + sync.local!!.sdp)
        assertEquals("offer remote", sync.remote!!.type + " " + sync.remote!!.sdp)
    }

    @Test
    fun iceRestartRtcConfigAndClose() = runBlocking {
        val config = PeerConnection.RTCConfiguration(emptyList())
        transport().prepareForIceRestart()
        transport().updateRTCConfig(config)
        transport().close()
        // An ICE restart prepares only the subscriber. The RTC config reaches both sides, and
        // close closes both.
        verify(exactly = 0) { publisher.prepareForIceRestart() }
        verify { subscriber.prepareForIceRestart(); subscriber.updateRTCConfig(config); publisher.updateRTCConfig(config) }
        coVerify { publisher.close(); subscriber.close() }
    }
}
