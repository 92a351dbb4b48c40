/*
 * Stand-ins for two helpers of a LiveKit Android SDK newer than any served (2.26.0 lacks them):
 * SessionDescription.toPBType() and PeerConnectionTransport.setAnswerWithOpusNack().
 */
package io.livekit.android.room

import io.livekit.android.room.util.setLocalDescription
import io.livekit.android.util.Either
import io.livekit.android.util.nullSafe
import livekit.LivekitRtc
import livekit.org.webrtc.SessionDescription

/** The signalling (protobuf) form of this description: its sdp and the type's canonical form. */
internal fun SessionDescription.toPBType(): LivekitRtc.SessionDescription =
    LivekitRtc.SessionDescription.newBuilder().setSdp(description).setType(type.canonicalForm()).build()

/**
 * Sets [answer] as the local description, after giving each of its audio sections the plain NACK
 * feedback for Opus that the offered section with the same mid had. Returns the answer it set, or
 * the error.
 */
internal suspend fun PeerConnectionTransport.setAnswerWithOpusNack(
    answer: SessionDescription,
    offer: SessionDescription,
): Either<SessionDescription, String> {
    val nackMids = sections(offer.description)
        .filter { s -> s.isAudio() && s.opus()?.let { "a=rtcp-fb:$it nack" in s } == true }
        .mapNotNull { it.mid() }
        .toSet()
    val sdp = sections(answer.description).flatMap { s ->
        val pt = s.opus()
        val nack = "a=rtcp-fb:$pt nack"
        if (pt == null || !s.isAudio() || s.mid() !in nackMids || nack in s) s
        else s.flatMap { if (it.startsWith("a=rtpmap:$pt ")) listOf(it, nack) else listOf(it) }
    }.joinToString("\r\n")
    val munged = SessionDescription(answer.type, sdp)
    return when (val set = withPeerConnection { setLocalDescription(munged) }.nullSafe()) {
        is Either.Left -> Either.Left(munged)
        is Either.Right -> Either.Right(set.value.toString())
    }
}

/** The lines of an sdp, split into the session part and each m= section. */
private fun sections(sdp: String): List<List<String>> {
    val out = mutableListOf(mutableListOf<String>())
    for (line in sdp.split("\r\n")) {
        if (line.startsWith("m=")) out += mutableListOf<String>()
        out.last() += line
    }
    return out
}

private fun List<String>.isAudio() = first().startsWith("m=audio")
private fun List<String>.mid() = firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:")
private fun List<String>.opus() = firstNotNullOfOrNull {
    Regex("^a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)
}
