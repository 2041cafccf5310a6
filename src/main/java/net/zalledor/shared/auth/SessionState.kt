/*
 * Holds the decided session, deriving the stage and key from the onboarding JSON on every read.
 */
package net.zalledor.shared.auth

import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.onboarding.Onboarding

/**
 * The decided session snapshot the app branches on. Every field is part of equality.
 */
data class SessionState(
    val principal: Principal? = null,
    val onboarding: JsonObject? = null,
    val destination: Destination = Destination.Login,
    val busy: Boolean = true,
    val failed: Boolean = false,
) {
    val onboardingStage: String get() = Onboarding.stageOf(onboarding)
    /**
     * The JSON's text form, or an empty string when onboarding is null, so changed onboarding
     * content gives a different key.
     */
    val onboardingKey: String get() = onboarding?.toString() ?: ""
}
