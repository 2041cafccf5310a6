/*
 * Builds the Compose sign-in UI. signInFormContent lays out, inside a caller's column, a brand
 * mark, a title and subtitle, a Google option, an email field and a continue button, with an
 * optional password link. The keyboard Done action and the button both call the same email submit
 * with the email, error and submitting states the caller owns. PasswordScreen keeps its own form
 * states and a coroutine scope and hands them to passwordFormContent inside a FormColumn.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.PrimaryButton
import net.zalledor.design.R
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun PasswordScreen(
    signIn: SignIn,
    s: Strings,
    onBack: () -> Unit,
    onChallenge: (email: String, token: String) -> Unit,
) {
    // Only the email uses rememberSaveable, so it survives configuration changes and state
    // restoration. Password, busy, error and submitted use plain remember and start over in those
    // cases.
    val password = remember { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitted = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // FormColumn gets back = null. onBack goes to passwordFormContent instead, along with every
    // state holder.
    FormColumn(back = null) {
        passwordFormContent(s, password, scope, signIn, onChallenge, onBack, email, submitted, error, busy)
    }
}
