/*
 * The device stand-in's hands and eyes: it runs MainActivity under Robolectric and plays a list
 * of steps on it, the way a person would, and after each step reads the texts on screen.
 *
 *   tap TEXT            taps what reads TEXT (or is announced as TEXT)
 *   type TEXT           types into the field that has the focus
 *   type LABEL :: TEXT  sets the field labelled LABEL to TEXT
 *   back                the system back
 *   wait [SECONDS]      lets time pass (default 1 second), on the app's clock and the server's
 *   screen              reads the screen again
 *   shot FILE.png       saves a picture of the screen (needs Robolectric's native graphics)
 *   link ROUTE          taps a push whose link is ROUTE: a cold start when the app is not running
 *   restart             ends the process; the next step starts a new one on the same stored data
 *
 * In typed text, {code} is the sign-in code the server stand-in mailed last, {code EMAIL} the
 * one it mailed to EMAIL. Network calls run on real threads, so after each step the screen is
 * read until it stops changing for a short while.
 *
 * `device(steps)` is the entry for tests: it runs the steps in the test's own sandbox, against
 * the server stand-in, and returns what each step left on the screen.
 */
package net.zalledor.stubs.device

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import net.zalledor.app.MainActivity
import net.zalledor.app.ZalledorApplication
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** What one step left on the screen: the step and the texts, top to bottom. */
class Screen(val step: String, val texts: List<String>) {
    /** True when some text on the screen reads [text]. */
    operator fun contains(text: String): Boolean = texts.any { text in it }
    override fun toString(): String = (listOf("> $step") + texts.map { "  $it" }).joinToString("\n")
}

/**
 * Runs [steps] (one a line, as in a steps file) on MainActivity in this test's sandbox, against
 * the server stand-in; returns each step's screen. The app starts anew on the stand-in first.
 */
fun device(steps: String): List<Screen> {
    DeviceServer.ensure()
    val app = RuntimeEnvironment.getApplication() as ZalledorApplication
    app.onCreate()
    return Steps(app).run(steps.lines())
}

/** Plays steps on MainActivity of [app]; with [print], each screen also goes to stdout. */
@OptIn(ExperimentalTestApi::class)
class Steps(private val app: ZalledorApplication, private val print: Boolean = false) {
    // Queued, so what the app's coroutines do after a network call runs on the main thread.
    private val rule: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
    private var activity: ActivityController<MainActivity>? = null
    private var toasts = 0

    fun run(steps: List<String>): List<Screen> {
        val screens = mutableListOf<Screen>()
        val body = object : Statement() {
            override fun evaluate() {
                rule.mainClock.autoAdvance = false
                steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step ->
                    val screen = try {
                        Screen(step, play(step))
                    } catch (e: Exception) {
                        if (print) println(Screen("$step\n  ! ${e.message}", texts()))
                        throw e
                    }
                    if (print) println(screen)
                    screens += screen
                }
                activity?.pause()?.stop()?.destroy()
            }
        }
        rule.apply(body, Description.EMPTY).evaluate()
        return screens
    }

    /** Plays one step and returns the screen it leaves, plus what left the app (toasts, other apps). */
    private fun play(step: String): List<String> {
        val verb = step.substringBefore(' ')
        val arg = step.substringAfter(' ', "").trim()
        if (verb == "restart") {
            activity?.pause()?.stop()?.destroy()
            activity = null
            app.onCreate()
            return listOf("(a new process on the same stored data)")
        }
        if (verb == "link" && activity == null) {
            launch(arg)
        } else {
            if (activity == null) launch(null)
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "back" -> back()
                "wait" -> pass(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                "screen" -> Unit
                "shot" -> shot(arg)
                "link" -> activity!!.newIntent(linkIntent(arg))
                else -> error("unknown step: $step")
            }
        }
        settle()
        return texts() + news()
    }

    private fun launch(link: String?) {
        activity = Robolectric.buildActivity(MainActivity::class.java, linkIntent(link)).setup()
        settle()
    }

    private fun linkIntent(link: String?) = Intent(app, MainActivity::class.java).apply { link?.let { putExtra("deep_link", it) } }

    private fun tap(label: String) {
        val ways = listOf(
            hasText(label) and hasClickAction(),
            hasContentDescription(label) and hasClickAction(),
            hasText(label, substring = true) and hasClickAction(),
            hasText(label, substring = true),
        )
        val node = ways.firstNotNullOfOrNull { first(it) } ?: error("nothing on the screen reads \"$label\"")
        reach(node)
        node.performClick()
    }

    private fun type(arg: String) {
        val label = arg.substringBefore(" :: ", "").ifEmpty { null }
        val text = arg.substringAfter(" :: ").replace(CODE) { DeviceServer.code(it.groupValues[1]) }
        if (label == null) {
            val field = first(isFocused() and hasSetTextAction()) ?: error("no field has the focus: tap one first")
            acting { field.performTextInput(text) }
        } else {
            val field = first(hasSetTextAction() and hasText(label)) ?: first(hasSetTextAction() and hasText(label, substring = true))
                ?: fieldAfter(label) ?: error("no field reads \"$label\"")
            reach(field)
            field.performTextReplacement(text)
        }
    }

    private fun back() {
        val current = activity!!.get()
        current.onBackPressedDispatcher.onBackPressed()
        if (current.isFinishing) {
            activity!!.pause().stop().destroy()
            activity = null
        }
    }

    private fun shot(path: String) {
        val bitmap = rule.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        File(path).absoluteFile.apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Scrolls [node] into its window when it lies outside. */
    private fun reach(node: SemanticsNodeInteraction) {
        val semantics = node.fetchSemanticsNode()
        val window = semantics.layoutInfo.coordinates.findRootCoordinates().size
        val bounds = semantics.boundsInRoot
        if (bounds.top < 0 || bounds.bottom > window.height) runCatching { acting { node.performScrollTo() } }
    }

    /** Runs a test action with the clock running by itself, as some actions wait for frames. */
    private fun <T> acting(action: () -> T): T {
        rule.mainClock.autoAdvance = true
        try {
            return action()
        } finally {
            rule.mainClock.autoAdvance = false
        }
    }

    private fun first(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher).takeIf { it.fetchSemanticsNodes(false).isNotEmpty() }?.onFirst()

    /** Lets [millis] pass on the app's clock and the server's, a frame at a time. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(FRAME, left)
            Thread.sleep(step)
            tick(step)
            left -= step
        }
    }

    private fun tick(millis: Long) {
        rule.mainClock.advanceTimeBy(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs frames, the app's clock keeping pace with the real one, until the screen's texts have
     * not changed for QUIET ms (at most CAP ms).
     */
    private fun settle() {
        val start = System.currentTimeMillis()
        var last: List<String>? = null
        var since = start
        while (true) {
            Thread.sleep(FRAME)
            tick(FRAME)
            val now = System.currentTimeMillis()
            val texts = texts()
            if (texts != last) {
                last = texts
                since = now
            } else if (now - since >= QUIET || now - start >= CAP) {
                return
            }
        }
    }

    /** The first field after the text [label], for a field whose label stands above it. */
    private fun fieldAfter(label: String): SemanticsNodeInteraction? {
        val nodes = nodes()
        val at = nodes.indexOfFirst { it.second == label }.takeIf { it >= 0 } ?: return null
        val field = nodes.drop(at + 1).firstOrNull { SemanticsProperties.EditableText in it.first.config }?.first ?: return null
        return first(SemanticsMatcher("node ${field.id}") { it.id == field.id })
    }

    /** The texts on screen, every window, in reading order; a field shows as [its label] value. */
    private fun texts(): List<String> =
        if (activity == null) listOf("(the app is closed)") else nodes().map { it.second }

    /** The nodes that show a text or are a field, in reading order, with what each reads. */
    private fun nodes(): List<Pair<SemanticsNode, String>> {
        val out = mutableListOf<Pair<SemanticsNode, String>>()
        fun walk(node: SemanticsNode) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val field = node.config.getOrNull(SemanticsProperties.EditableText)
            if (field != null) out += node to "[${text.orEmpty()}] ${field.text}" else if (!text.isNullOrBlank()) out += node to text
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    /** What appeared outside the screen since the last step: toasts, and other apps opened. */
    private fun news(): List<String> {
        val out = mutableListOf<String>()
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) out += "(toast) ${ShadowToast.getTextOfLatestToast()}"
        toasts = shown
        val opened = shadowOf(app).let { generateSequence { it.nextStartedActivity }.toList() }
        opened.filter { it.component?.packageName != app.packageName }.forEach { out += "(opens) ${it.action} ${it.dataString.orEmpty()}" }
        return out
    }

    private companion object {
        const val FRAME = 50L
        const val QUIET = 500L
        const val CAP = 15_000L
        val CODE = Regex("\\{code ?([^}]*)\\}")
    }
}
