/*
 * Provides two private Compose building blocks for sign-in screens. FormColumn fills the screen
 * with a width-capped scrolling form, an optional footer below it, and an optional preferences
 * slot drawn over the top end corner. LtrField is a single-line outlined input that callers can
 * place inside that form, with the keyboard's Done action wired to a callback.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import net.zalledor.design.T

/**
 * Lays out the screen shell; only content scrolls, while footer and prefs stay where they are as
 * the form scrolls or the keyboard opens.
 */
@Composable
private fun FormColumn(
    prefs: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding for safe drawing areas and then the IME is applied after the background, so the
    // background still fills the whole screen while the children avoid system bars and the open
    // keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Scrollable form region; the footer stays outside the scroll so it remains pinned.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column only the height the footer leaves, and that bounded
            // height is what lets verticalScroll work. widthIn before fillMaxWidth means it fills
            // the width up to the cap and is centred on wider screens.
            Column(
                Modifier
                    .weight(1f)
                    .widthIn(max = T.formMaxWidth)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = T.gutter, vertical = T.s8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
            // Unweighted, so the footer is measured at its own height before the weighted form
            // gets the rest.
            if (footer != null) footer()
        }
        // Preferences overlay at the top end, outside the form's layout.
        if (prefs != null) {
            // Declared after the Column, so it draws on top of the form.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = T.gutter, vertical = T.s2),
                contentAlignment = Alignment.TopStart,
            ) { prefs() }
        }
    }
}

/** Single-line input whose layout direction is forced to left-to-right. */
@Composable
private fun LtrField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String?,
    keyboardOptions: KeyboardOptions,
    onImeAction: () -> Unit,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Overriding the local direction affects only this field, so its text and trailing icon lay
    // out the same way even in a right-to-left screen.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // onImeAction fires only when the keyboard options passed in set the IME action to Done.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            placeholder = hint?.let { { Text(it) } },
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { onImeAction() }),
            singleLine = true,
        )
    }
}
