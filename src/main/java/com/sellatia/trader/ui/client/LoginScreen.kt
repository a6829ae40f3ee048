/*
 * Renders a sign-in screen whose caller owns busy, error, message and step, while the screen keeps
 * the typed email, password and code, the code-or-password mode, the terms tick and any open legal
 * document in remembered local state. Every submit path (the Continue button and the keyboard Done
 * actions) goes through one local submit function. That function sends the entry to onSubmitCode,
 * onRequestCode or onLogin, depending on whether step is CODE_SENT and on the local mode.
 * FieldLabel and CleanField build each input. TermsTick reports ticks and document taps back to
 * the screen, which shows TermsScreen instead of the form while a document is open.
 */
package com.sellatia.trader.ui.client

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatia.trader.SignInStep
import com.sellatia.trader.ui.KavixType
import com.sellatia.trader.ui.NoticeBanner
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxAccentDeep
import com.sellatia.trader.ui.fxBackground
import com.sellatia.trader.ui.fxBear
import com.sellatia.trader.ui.fxBorder
import com.sellatia.trader.ui.fxBrandInk
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxIsDark
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxSurface
import com.sellatia.trader.ui.fxText
import com.sellatia.trader.ui.interFamily
import com.sellatia.trader.ui.kavix.KavixAppBadge
import com.sellatia.trader.ui.kavix.kavixAmbient
import com.sellatia.trader.ui.kavix.kavixAppear
import com.sellatia.trader.ui.kavix.rememberReducedMotion
import java.util.Locale

/**
 * The sign-in screen.
 *
 * Sign-in defaults to an emailed 6-digit code: we email the code, you
 * enter it, you're in. The password form is the fallback. [step] decides
 * which form is showing.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    /** A neutral status line, shown in a banner under the fields. */
    message: String?,
    step: SignInStep,
    /** Shown on the code step so the user knows where it went. */
    codeSentTo: String?,
    onLogin: (String, String) -> Unit,
    onRequestCode: (String) -> Unit,
    onSubmitCode: (String) -> Unit,
    onUsePassword: () -> Unit,
    /** Called with the entered email when the web reset page can't be opened. */
    onForgotPassword: (email: String) -> Unit,
    /** Not used by this screen. */
    @Suppress("UNUSED_PARAMETER") onStartDemo: () -> Unit = {},
    modifier: Modifier = Modifier,
    /** Shows the guest link when set; null hides it. */
    onContinueAsGuest: (() -> Unit)? = null,
) {
    // Read here in composable scope because a composition local cannot be read inside the
    // non-composable clickable lambda that opens the reset page.
    val uriHandler = LocalUriHandler.current
    // These values live only while the screen stays in composition. Switching modes keeps email
    // and password; only the code is cleared, by the toggle link.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Passwordless is the default.
    var codeMode by remember { mutableStateOf(true) }
    // Starts unticked — sign-in is only offered once the user has agreed.
    var accepted by remember { mutableStateOf(false) }
    // The legal document currently open, if any.
    var showTerms by remember { mutableStateOf<String?>(null) }
    // This comes from the caller's step, not from codeMode, so the code field appears only after
    // the caller moves step to CODE_SENT in response to onRequestCode.
    val awaitingCode = step == SignInStep.CODE_SENT

    // Sign-in is gated: the Continue button stays inert until every identifier
    // is filled and — off the code step — the legal box is ticked.
    val canSubmit = when {
        awaitingCode -> code.length == 6
        codeMode -> email.isNotBlank()
        else -> email.isNotBlank() && password.isNotBlank()
    } && (awaitingCode || accepted)

    // The busy and canSubmit checks are repeated here because keyboard Done actions call submit
    // directly, without going through the button's enabled state.
    fun submit() {
        if (busy || !canSubmit) return
        // The code step is tested first, so onSubmitCode wins even though codeMode is normally
        // still true while awaiting the code.
        when {
            awaitingCode -> onSubmitCode(code)
            codeMode -> onRequestCode(email)
            else -> onLogin(email, password)
        }
    }

    // An open legal document is rendered instead of the form.
    showTerms?.let { v ->
        TermsScreen(v) { showTerms = null }
        // The early return skips composing everything below, so remembered state further down,
        // such as the scroll position, is rebuilt when the document closes. The fields above keep
        // their values because they are remembered before this point.
        return
    }

    // The same flag goes to kavixAmbient and to every kavixAppear call on this screen.
    val reduced = rememberReducedMotion()
    val dark = fxIsDark
    // In dark mode the brand tint is a fixed literal instead of fxAccent. It colors the eyebrow,
    // the "AI" span and the button shadow, but not the button gradient.
    val brand = if (dark) Color(0xFF25C65E) else fxAccent

    // The Box puts the ambient background behind the scrolling column.
    Box(
        modifier
            .fillMaxSize()
            .background(fxBackground)
            .then(Modifier.kavixAmbient(dark, reduced)),
    ) {
        // imePadding comes before verticalScroll so the scrollable area ends above the on-screen
        // keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 64.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Brand block: logo, then eyebrow and title (or the inbox heading on the code step).
            Box(Modifier.kavixAppear(0, reduced).padding(start = 2.dp)) {
                KavixAppBadge(
                    size = 78.dp,
                )
            }
            Spacer(Modifier.height(28.dp))
            // kavixAppear receives 0, 1 and 2 for the logo, the headings and the field block, in
            // top-to-bottom order.
            Column(Modifier.kavixAppear(1, reduced)) {
                // Once step is CODE_SENT, the eyebrow and title give way to the inbox heading.
                if (!awaitingCode) {
                    // Locale.ROOT keeps the uppercasing the same on every device locale.
                    Text(
                        "AI Trading. Human Control.".uppercase(Locale.ROOT),
                        color = brand,
                        style = KavixType.eyebrow,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        buildAnnotatedString {
                            append("KAVIX ")
                            withStyle(SpanStyle(color = brand)) { append("AI") }
                        },
                        color = fxText,
                        fontSize = 38.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight,
                        lineHeight = 40.sp,
                    )
                } else {
                    Text(
                        "Check your inbox",
                        color = fxText, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = KavixType.tight,
                        lineHeight = 36.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // A null codeSentTo falls back to the generic wording.
                val subtitle =
                    if (awaitingCode) "Enter the six-digit code we emailed to ${codeSentTo ?: "your address"}."
                    else if (codeMode) "AI trades your MT5 account inside limits you set. Your money stays with your broker."
                    else "Sign in with your KAVIX password."
                Text(subtitle, color = fxMuted, fontSize = 16.5.sp, lineHeight = 24.sp, modifier = Modifier.fillMaxWidth(0.94f))
            }

            Spacer(Modifier.height(40.dp))

            // Field block: fields, terms, notices, the Continue button and the mode toggle.
            Column(Modifier.kavixAppear(2, reduced)) {
            // On the code step, onChange keeps digits only and at most six of them. For example,
            // pasting "123-456 7" stores "123456".
            if (awaitingCode) {
                FieldLabel("Code")
                CleanField(
                    value = code,
                    onChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = "6-digit code",
                    enabled = !busy,
                    keyboard = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    onDone = ::submit,
                )
            } else {
                // In code mode, Done submits the email. In password mode the action is Next, which
                // keeps its default focus handling because only onDone is wired, and the onDone
                // lambda does nothing.
                FieldLabel("Email")
                CleanField(
                    value = email,
                    onChange = { email = it },
                    placeholder = "name@example.com",
                    enabled = !busy,
                    keyboard = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = if (codeMode) ImeAction.Done else ImeAction.Next,
                    ),
                    onDone = { if (codeMode) submit() },
                )
                // The password field exists only in password mode. The secret flag masks what is
                // typed.
                if (!codeMode) {
                    Spacer(Modifier.height(14.dp))
                    FieldLabel("Password")
                    CleanField(
                        value = password,
                        onChange = { password = it },
                        placeholder = "Password",
                        enabled = !busy,
                        keyboard = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        onDone = ::submit,
                        secret = true,
                    )
                }
                // Right-aligned link that opens the web recovery page in a browser.
                Text(
                    "Forgot password?",
                    color = fxAccent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.align(Alignment.End).padding(top = 10.dp).clickable(enabled = !busy) {
                        // Falls back to the in-app reset only if the link can't be opened.
                        try { uriHandler.openUri("https://accounts.portal.example/forgot-password") } catch (_: Throwable) { if (email.isNotBlank()) onForgotPassword(email) }
                    },
                )
            }

            // The tick box is hidden on the code step, matching canSubmit, which skips acceptance
            // there.
            if (!awaitingCode) {
                Spacer(Modifier.height(16.dp))
                TermsTick(checked = accepted, onChange = { accepted = it }, onOpen = { v -> showTerms = v })
            }

            Spacer(Modifier.height(12.dp))

            // Both banners can show at once, message first. They share the single spacer below.
            if (message != null) {
                NoticeBanner("Check your email", message, fxAccent)
            }
            if (error != null) {
                NoticeBanner("Sign-in failed", error, fxBear)
            }

            if (message != null || error != null) {
                Spacer(Modifier.height(12.dp))
            }

            // Continue CTA: full-width 54dp, accent gradient; dimmed to 0.45 while it can't submit.
            val canContinue = !busy && canSubmit
            // The same shape is used for the shadow, the press handling and the gradient so their
            // outlines match.
            val buttonShape = RoundedCornerShape(14.dp)
            // While busy, alpha stays at 1 so the spinner is fully visible even though canContinue
            // is false. Example: busy false and canSubmit false gives alpha 0.45 and no shadow.
            Box(
                Modifier.fillMaxWidth()
                    .height(54.dp)
                    .graphicsLayer { alpha = if (canContinue || busy) 1f else 0.45f }
                    .then(
                        if (canContinue)
                            Modifier.shadow(
                                14.dp,
                                buttonShape,
                                ambientColor = brand.copy(alpha = 0.45f),
                                spotColor = brand.copy(alpha = 0.55f),
                            )
                        else Modifier,
                    )
                    .pressable(buttonShape, canContinue) { submit() }
                    .background(Brush.horizontalGradient(listOf(fxAccent, fxAccentDeep)), buttonShape),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label while busy. Both use the same dark-dependent
                // color.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = if (dark) fxBrandInk else Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Continue", color = if (dark) fxBrandInk else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp)
                }
            }

            // Below the CTA: the delivery note, then the mode toggle.
            Spacer(Modifier.height(10.dp))
            // This follows the same three-way choice as the subtitle: code step, code mode, then
            // password mode.
            Text(
                if (awaitingCode) "Didn’t get it? Check spam, or go back and use your password."
                else if (codeMode) "We’ll email you a one-time code. No password needed."
                else "Your password is never stored on this phone.",
                color = fxMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            // The label offers password sign-in on the code step or in code mode, and the emailed
            // code otherwise.
            Text(
                if (awaitingCode || codeMode) "Use password instead" else "Email me a sign-in code",
                color = fxAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !busy) {
                    // Switching to code mode sends the code right away when the form is ready.
                    // On the code step the link abandons code mode without sending.
                    val shouldSend = !awaitingCode && !codeMode && accepted && email.isNotBlank()
                    // The code is cleared on every toggle, so a half-typed code never carries into
                    // a later code step.
                    code = ""
                    // On the code step, onUsePassword asks the caller to leave CODE_SENT and the
                    // local mode becomes password. Elsewhere the mode simply flips.
                    if (awaitingCode) { onUsePassword(); codeMode = false } else { codeMode = !codeMode }
                    if (shouldSend) onRequestCode(email)
                },
            )
            }

            // Bottom band: guest link and risk footer.
            Spacer(Modifier.weight(1f))
            // The fixed 40dp gap keeps the bottom band away from the toggle link.
            Spacer(Modifier.height(40.dp))
            // The guest link is hidden on the code step and whenever the caller passes no guest
            // callback.
            if (!awaitingCode && onContinueAsGuest != null) {
                Text(
                    "New here? Explore the live dashboard first",
                    color = fxAccent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !busy, onClick = onContinueAsGuest),
                )
                // This spacer appears only with the guest link, so the footer sits closer when the
                // link is hidden.
                Spacer(Modifier.height(14.dp))
            }
            // The risk footer is shown on every step.
            Text(
                "Trading involves risk. KAVIX never holds your funds.",
                color = fxFaint,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** A small uppercase label above a field. */
@Composable
private fun FieldLabel(text: String) {
    // Locale.ROOT keeps label casing the same whatever the device locale.
    Text(
        text.uppercase(Locale.ROOT),
        color = fxMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.3.sp,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}

/**
 * Wraps BasicTextField in a bordered 52dp box that draws the placeholder underneath the input. The
 * border reacts to focus through an interaction source shared with the text field, and the
 * keyboard's Done action calls onDone.
 */
@Composable
private fun CleanField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    keyboard: KeyboardOptions,
    onDone: () -> Unit,
    secret: Boolean = false,
) {
    // The rule brightens to the accent color while the field has focus.
    val src = remember { MutableInteractionSource() }
    // This flag only changes because the same src instance is handed to BasicTextField below.
    val focused by src.collectIsFocusedAsState()
    // The border color fades over 220ms between fxBorder and fxAccent.
    val ruleColor by animateColorAsState(
        targetValue = if (focused) fxAccent else fxBorder,
        animationSpec = tween(220),
        label = "fieldRule",
    )
    // This matches the 14dp button shape, so fields and button share a corner radius.
    val shape = RoundedCornerShape(14.dp)
    // 1.5dp ring on focus; at rest a 0.5dp line in dark mode and 1dp in light.
    val focusWidth = if (focused) 1.5.dp else if (fxIsDark) 0.5.dp else 1.dp
    // Placeholder and text field are stacked in one Box, both aligned CenterStart, so the
    // placeholder sits where the typed text will start.
    Box(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(fxSurface.copy(alpha = if (fxIsDark) 0.92f else 1.0f), shape)
            .border(focusWidth, ruleColor, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn only while the value is empty and disappears on the first
        // character.
        if (value.isEmpty()) Text(placeholder, color = fxFaint, fontSize = 16.sp)
        // Only onDone is set in KeyboardActions, so any other IME action keeps its default
        // behavior.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            enabled = enabled,
            textStyle = TextStyle(color = fxText, fontSize = 16.sp, fontFamily = interFamily),
            keyboardOptions = keyboard,
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(fxAccent),
            interactionSource = src,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The acceptance line: one tick box plus a sentence whose three document
 * names open the document. A tap elsewhere on the sentence toggles the box.
 */
@Composable
private fun TermsTick(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    onOpen: (String) -> Unit,
) {
    // Top alignment keeps the box level with the first line when the sentence wraps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The box toggles by itself. Taps on plain parts of the sentence toggle it too, through
        // the ClickableText handler.
        Box(
            Modifier
                .padding(top = 1.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (checked) fxAccent else Color.Transparent)
                .border(
                    1.5.dp,
                    if (checked) fxAccent else fxMuted,
                    RoundedCornerShape(6.dp),
                )
                .clickable { onChange(!checked) },
            contentAlignment = Alignment.Center,
        ) {
            // A glyph stands in for the tick mark, drawn only when checked.
            if (checked) {
                Text("✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Each document name is wrapped in a "doc" annotation whose item ("terms", "risk" or
        // "privacy") becomes the value passed to onOpen, and from there to showTerms and
        // TermsScreen.
        val legal = buildAnnotatedString {
            append("I agree to the ")
            // Each pushStringAnnotation must be matched by a pop, or the annotation would run over
            // the text that follows.
            pushStringAnnotation("doc", "terms")
            withStyle(SpanStyle(color = fxAccent, fontWeight = FontWeight.SemiBold)) {
                append("Terms of Use")
            }
            pop()
            append(", ")
            pushStringAnnotation("doc", "risk")
            withStyle(SpanStyle(color = fxAccent, fontWeight = FontWeight.SemiBold)) {
                append("Risk Disclosure")
            }
            pop()
            append(" and ")
            pushStringAnnotation("doc", "privacy")
            withStyle(SpanStyle(color = fxAccent, fontWeight = FontWeight.SemiBold)) {
                append("Privacy")
            }
            pop()
            append(", and I understand trading can lose money.")
        }
        ClickableText(
            text = legal,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = fxMuted,
                fontSize = 12.5.sp,
                fontFamily = interFamily,
                lineHeight = 18.sp,
            ),
            onClick = { pos ->
                legal.getStringAnnotations("doc", pos, pos).firstOrNull()?.let { onOpen(it.item) }
                    ?: onChange(!checked)
            },
        )
    }
}
