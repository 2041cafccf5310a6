/*
 * The phone number field with its country, and the sheet that picks a country: a search box over
 * the registry's countries (by name, code or dial prefix, through Account.pickCountries) and one
 * CountrySheetItem row per match. SoonPill marks a country whose directory is not open yet.
 */
package net.zalledor.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NSheet
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Country

/** A quiet "coming soon" pill. */
@Composable
internal fun SoonPill(strings: Strings) = StatusChip(strings[K.countrySoon], Ink.quiet)

/**
 * A phone number: the country part (flag and dial code, tapped to [onPickCountry]) beside the
 * national number, with the field's [error] under them.
 */
@Composable
fun PhoneField(
    strings: Strings,
    countries: List<Country>,
    countryCode: String?,
    phone: String,
    error: String?,
    onPickCountry: () -> Unit,
    onPhone: (String) -> Unit,
) {
    val country = countries.firstOrNull { it.code == countryCode }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .heightIn(min = T.tapMin)
                    .clip(RoundedCornerShape(T.rSm))
                    .clickable(onClick = onPickCountry)
                    .padding(horizontal = T.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (country == null) {
                    Text(strings[K.countryChoose], style = TypeScale.label, color = Ink.accent)
                } else {
                    Text(country.flag, style = TypeScale.heading)
                    Spacer(Modifier.width(T.s2))
                    LtrText(country.dial, TypeScale.label, Ink.primary)
                }
            }
            Spacer(Modifier.width(T.s2))
            OutlinedTextField(
                value = phone,
                onValueChange = onPhone,
                modifier = Modifier.weight(1f),
                label = { Text(strings[K.editProfilePhone]) },
                singleLine = true,
                isError = error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(T.rSm),
            )
        }
        if (error != null) ErrorLine(error, Modifier.padding(top = T.s1))
    }
}

/**
 * Picks one of [countries]; [selected] is the code shown as chosen, and [dial] shows each dial
 * code instead of the check. Choosing hands the country to [onChoose]; the caller closes the sheet.
 */
@Composable
fun CountrySheet(
    strings: Strings,
    account: Account,
    countries: List<Country>,
    selected: String?,
    onDismiss: () -> Unit,
    dial: Boolean,
    onChoose: (Country) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    val shown = account.pickCountries(countries, query, dial, directoryOnly = false)
    NSheet(onDismiss) {
        Text(strings[K.countryChoose], style = TypeScale.heading, color = Ink.primary, modifier = Modifier.padding(horizontal = T.s5))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s3),
            placeholder = { Text(strings[K.countrySearchHint]) },
            leadingIcon = ComposableSingletonsAccountScreens.`lambda$-1518746754`,
            singleLine = true,
            shape = RoundedCornerShape(T.rSm),
        )
        if (shown.isEmpty()) EmptyState(strings[K.countryNoMatch], compact = true)
        // The row is a composable object; it is called from the list's own item lambda.
        val row = CountrySheetItem(shown, selected.orEmpty(), false, onChoose, strings, dial)
        LazyColumn(Modifier.padding(horizontal = T.s3)) {
            items(shown.size, contentType = ItemContentTypeAt(NoItemKey, shown)) { index -> row(this, index) }
        }
    }
}
