/*
 * A no-argument callable that holds one country and, when invoked, passes it to the choose
 * callback.
 */
package net.zalledor.feature.profile

import net.zalledor.shared.profile.Country

/** Hands the chosen country of the country sheet to its callback. */
private class CountryChoice(
    private val onChoose: (Country) -> Unit,
    private val country: Country
) : () -> Unit {
    override fun invoke() = onChoose(country)
}
