/*
 * Holds org-pick answers by step; answer() returns a new Cascade instead of mutating, so earlier
 * snapshots stay unchanged.
 */
package net.zalledor.shared.onboarding

/** The org-pick cascade's answers, at any point. A returned Cascade is always consistent:
 *  answering a step drops everything BELOW it (changing Country invalidates Governorate,
 *  Area, Type and any Hospital pick under them). */
class Cascade(
    val answers: Map<CascadeStep, String> = emptyMap(),
) {
    /**
     * Null when this step is unanswered or was dropped by answering a step above it.
     */
    fun of(step: CascadeStep): String? = answers[step]

    /** Set (or clear) step's answer; everything below step is dropped. */
    fun answer(step: CascadeStep, value: String?): Cascade =
        Cascade(answers.filterKeys { it.ordinal < step.ordinal } +
                if (value != null) mapOf(step to value) else emptyMap())
}
