/*
 * Stand-in for isRight() of a LiveKit Android SDK newer than any served (2.26.0 lacks it).
 */
package io.livekit.android.util

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** True for a Right; the contract lets the caller then use it as an [Either.Right]. */
@OptIn(ExperimentalContracts::class)
fun <A, B> Either<A, B>.isRight(): Boolean {
    contract { returns(true) implies (this@isRight is Either.Right<B>) }
    return this is Either.Right
}
