/*
 * Builds the Compose sign-in flow: an email and password form with an optional Google button, a
 * set-password form, and a six-digit code screen. Each screen keeps its typed text in
 * rememberSaveable state and lays itself out through FormColumn, which also receives sign.error
 * from the shared SignIn object. The screens only enable their buttons according to local input
 * rules. The actual work goes to callbacks or to SignIn methods such as verify, resendCode and
 * google. The Google path runs googleIdToken on a coroutine tied to the composition, and a local
 * busy flag keeps its button disabled until the account picker returns.
 */
package net.zalledor.feature.auth

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.shared.auth.SignIn
import net.zalledor.shared.l10n.Strings

// ---- Sign-in: email + password -------------------------------------------------

@Composable
fun SignInScreen(
  sign: SignIn,
  strings: Strings,
  onSignIn: (email: String, password: String) -> Unit,
  onGoogle: () -> Unit,
  onForgot: () -> Unit,
  privacy: @Composable () -> Unit,
) {
  // rememberSaveable keeps both values across configuration changes and saved-state restore, so a
  // rotation does not wipe the form.
  var email by rememberSaveable { mutableStateOf("") }
  var password by rememberSaveable { mutableStateOf("") }

  // down is empty, so this screen has no bottom-row action.
  FormColumn(
    error = sign.error,
    down = {},
    center = {
      Text(
        strings.signInTitle,
        fontFamily = Newsreader,
        fontWeight = FontWeight.SemiBold,
        fontSize = 26.sp,
        color = SyncInk,
      )
      LtrField(
        email,
        { email = it },
        strings.email,
        KeyboardOptions(
          keyboardType = KeyboardType.Email,
          capitalization = KeyboardCapitalization.None,
          autoCorrectEnabled = false,
        ),
      )
      LtrField(
        password,
        { password = it },
        strings.password,
        KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
      )
      Spacer(Modifier.height(4.dp))
      SyncButton("→ ${strings.next}", enabled = email.isNotBlank() && password.isNotBlank()) {
        onSignIn(email.trim(), password)
      }
      GoogleDoor(sign)
    },
    privacy = privacy,
  )
}

@Composable
private fun GoogleDoor(sign: SignIn) {
  // Returns before composing anything when the client ID constant is empty, so neither the "or"
  // divider nor the Google button is shown.
  if (BuildConfig.GOOGLE_CLIENT_ID.isEmpty()) return
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // busy and error use plain remember, so both reset if the activity is recreated.
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      HorizontalDivider(color = SyncRule, modifier = Modifier.width(64.dp))
      Text(
        "  or  ",
        fontFamily = Manrope,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        color = SyncInkMuted,
      )
      HorizontalDivider(color = SyncRule, modifier = Modifier.width(64.dp))
    }
    SyncButton(
      "Continue with Google",
      icon = {
        // The multicolour Google "G", drawn in its own colours.
        Icon(
          painterResource(R.drawable.ic_google),
          contentDescription = null,
          tint = Color.Unspecified,
          modifier = Modifier.size(20.dp),
        )
      },
      secondary = true,
      enabled = !busy,
    ) {
      // busy is set before the coroutine starts, so enabled = !busy ignores further taps while the
      // picker is open. error is cleared so an earlier message disappears for the new attempt.
      busy = true
      error = null
      scope.launch {
        val token = googleIdToken(context, BuildConfig.GOOGLE_CLIENT_ID)
        // Only whether a token came back decides the outcome: a non-null token calls
        // sign.google(), and null, meaning the picker was dismissed, shows the message. Either way
        // busy is cleared afterwards, which re-enables the button.
        if (token != null) sign.google() else error = "Google sign-in failed"
        busy = false
      }
    }
    // error!! is needed because error is a delegated property, and Kotlin cannot smart-cast it
    // after the null check.
    if (error != null)
      Text(
        error!!,
        fontFamily = Manrope,
        fontSize = 12.sp,
        color = SyncInkMuted,
      )
  }
}

// ---- Set a password ------------------------------------------------------------

@Composable
fun PasswordScreen(
  sign: SignIn,
  strings: Strings,
  onDone: () -> Unit,
  onSubmit: (password: String, confirm: String) -> Unit,
) {
  var password by rememberSaveable { mutableStateOf("") }
  var confirm by rememberSaveable { mutableStateOf("") }
  // Next is enabled only when the password has at least six characters and confirm is identical.
  // For example, "abcdef"/"abcdef" passes, while "abcde"/"abcde" and "abcdef"/"abcdeg" do not.
  val matches = password.length >= 6 && password == confirm

  FormColumn(
    error = sign.error,
    down = {},
    center = {
      Text(
        strings.setPasswordTitle,
        fontFamily = Newsreader,
        fontWeight = FontWeight.SemiBold,
        fontSize = 26.sp,
        color = SyncInk,
      )
      Text(
        strings.setPasswordTip,
        fontFamily = Manrope,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        color = SyncInkSoft,
      )
      LtrField(
        password,
        { password = it },
        strings.password,
        KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
      )
      LtrField(
        confirm,
        { confirm = it },
        strings.confirmPassword,
        KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
      )
      Spacer(Modifier.height(4.dp))
      SyncButton("→ ${strings.next}", enabled = matches) {
        // confirm is passed along as well, although matches already guarantees that it equals
        // password.
        onSubmit(password, confirm)
      }
    },
  )
}

// ---- Verify a 6-digit code -----------------------------------------------------

@Composable
fun CodeScreen(
  sign: SignIn,
  strings: Strings,
  email: String,
  resend: Boolean,
  privacy: @Composable () -> Unit,
  previousCode: String,
  onBack: () -> Unit,
  onDone: () -> Unit,
) {
  // Always digits only and at most six long, because of the filter in the field's onValueChange.
  var code by rememberSaveable { mutableStateOf("") }
  // When [resend] is set, no code has been sent yet.
  var sent by rememberSaveable { mutableStateOf(!resend) }
  // Remembered so the same requester stays attached to the code field across recompositions.
  val focus = remember { FocusRequester() }
  // Focus the hidden code field shortly after the screen appears.
  LaunchedEffect(Unit) {
    // The delay gives the field time to be composed and attached to the requester. runCatching
    // absorbs the IllegalStateException that requestFocus throws if no focus target is attached
    // yet.
    delay(200)
    runCatching { focus.requestFocus() }
  }

  FormColumn(
    error = sign.error,
    // Hint that the code arrives by mail.
    padding = { Text(strings.authEntryMailHint, style = privacyStyle(), color = SyncInkSoft) },
    down = {
      SyncButton(strings.back, secondary = true) {
        // Both SignIn calls run before onBack, so the state is already updated when the previous
        // screen appears.
        sign.invalidateLatestCode()
        // Without a previous code, the draft sign-up is discarded as well.
        if (previousCode.isEmpty()) sign.discardDraftSignUp()
        onBack()
      }
    },
    // Reveal the form after a delay.
    revealDelay = ::protectedRevealDelay,
    center = {
      Text(
        strings.verifyTitle(email.formEmail()),
        fontFamily = Newsreader,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        color = SyncInk,
      )
      // A framed row of code cells drawn over a nearly invisible text field.
      Box(
        Modifier.padding(vertical = 4.dp)
          .height(48.dp)
          .border(
            1.dp,
            SyncInk,
            androidx.compose.foundation.shape.RoundedCornerShape(ZenRadius),
          )
          .background(SyncPaper)
          .fillMaxWidth()
          // Tap anywhere inside the frame to focus the code field.
          .semantics(mergeDescendants = true) { role = Role.Button }
          .noIndicationClick { runCatching { focus.requestFocus() } }
          .padding(horizontal = 8.dp)
      ){
        // Input is reduced to its digits and cut to six. For example, pasting "12-34 567" keeps
        // "1234567" and stores "123456".
        BasicTextField(
          code,
          { code = it.filter { c -> c.isDigit() }.take(6) },
          singleLine = true,
          textStyle = numberStyle(color = SyncInk),
          keyboardOptions =
          KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            autoCorrectEnabled = false,
          ),
          modifier =
          Modifier.fillMaxWidth()
            .focusRequester(focus)
            // The field itself stays nearly invisible; the row below draws the cells.
            .opacity(0.01f),
        ){
          // Centre the cells in the field.
          androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
          ){
            // Entered digits are masked as "●", empty cells show "○"; the fourth cell pulses.
            val pulse = remember { Animatable(1f) }
            // Six cells, with separators after indexes 1 and 3, give the grouped shape ○○·○○·○○.
            repeat(6) { i ->
              if (i == 3) pulse.OtpPulseTick(pulse, 0.14f, 1.14f)
              // getOrNull yields null past the entered length. For example, with code "12", cells
              // 0 and 1 get a digit and cells 2 to 5 get null.
              val codeDigit = code.getOrNull(i)
              // typing is true only for cell 3 while the code is empty. That cell then shows
              // digit.orEmpty(), so a null result draws nothing instead of a circle.
              val typing = code.isEmpty() && i == 3
              val digit = typing.typeCellDigit(codeDigit)
              Text(
                if (typing) digit.orEmpty() else if (codeDigit != null) "●" else "○",
                fontFamily = IbmPlexMono,
                fontWeight = FontWeight.Medium,
                fontSize = 32.sp,
                style = TextStyle(fontFeatureSettings = TabularFigures),
                letterSpacing = (-4).sp,
                color = SyncInk,
                modifier =
                  Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                    .padding(end = with(LocalDensity.current) { 6.sp.toDp() })
                    .animateContentSize()
                    .zenFadeSlideUp(code, delayMillis = QDigitAppearMillis * i)
                    .graphicsLayer{
                      // pulse.value is read inside the graphicsLayer block, so the pulse updates
                      // only the layer and does not recompose the row. Only cell 3 scales, and
                      // every other cell stays at 1f.
                      scaleX = if (i == 3) pulse.value else 1f
                      scaleY = if (i == 3) pulse.value else 1f
                    },
              )
              // A `·` separator after the second and fourth cells.
              if (i == 1 || i == 3) {
                // The separator uses the same end padding as the cells, so the spacing stays even
                // across the whole row.
                Text(
                  "·",
                  fontFamily = IbmPlexMono,
                  fontSize = 30.sp,
                  color = SyncInkMuted,
                  modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                    .padding(end = with(LocalDensity.current) { 6.sp.toDp() }),
                )
              }
            }
          }
        }
        KernelSystemStorm(this@Box)
      }
      SyncButton(strings.verifyButton, enabled = code.length == 6) {
        // Enabled only at exactly six digits. onDone goes to verify, which decides when to call
        // it.
        sign.verify(code, onDone)
      }
      // "Send again" once a code has been sent, "Send code" before.
      SyncButton(if (sent) strings.resend else strings.sendCode, secondary = true) {
        // sent flips before resendCode, so the label changes from sendCode to resend from the
        // first tap on. Because sent is saveable, the label survives recreation.
        sent = true
        sign.resendCode()
      }
    },
    privacy = privacy,
  )
}
