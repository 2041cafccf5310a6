/*
 * The application object: it builds, once per process, what the screens share: the device's
 * SecureStore, the Session (pointed at the base URL setting, else the Session's own default),
 * the app preferences and telemetry, and the language and look kept in the store. Both are Compose
 * state: the settings switch them, the texts and the theme (and MainActivity's status bar) follow.
 * Its telemetry is the live tracker (Telemetry.current), which also keeps an uncaught error for
 * the next start's report before the process dies.
 */
package net.zalledor.app

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.LocaleListCompat
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.AppPrefs
import net.zalledor.shared.store.SecureStore
import net.zalledor.shared.store.Telemetry

open class ZalledorApplication : Application() {
    lateinit var store: SecureStore
    lateinit var session: Session
    lateinit var prefs: AppPrefs
    lateinit var telemetry: Telemetry
    /** The installed version's name. */
    var version: String? = null

    /** The app's language: the one saved, else the device's first supported one. */
    var lang: String by mutableStateOf("en")
        private set

    /** "light", "dark" or "zalledor"; anything else follows the system. */
    var look: String by mutableStateOf("system")
        private set

    override fun onCreate() {
        super.onCreate()
        store = DeviceStore(this)
        // The base URL is a setting (the JVM property a run sets); without it, the Session's own default.
        session = System.getProperty(BASE_URL)?.let { Session(store, it) } ?: Session(store)
        prefs = AppPrefs(store)
        version = packageManager.getPackageInfo(packageName, 0).versionName
        telemetry = Telemetry(store, prefs, "android", version, Build.VERSION.SDK_INT.toString(), Build.VERSION.RELEASE)
        telemetry.attach(session.api)
        Telemetry.current = telemetry
        Thread.getDefaultUncaughtExceptionHandler().let { if (it !is CrashKeeper) Thread.setDefaultUncaughtExceptionHandler(CrashKeeper(it)) }
        lang = Strings.resolve(store.read(LANG), LocaleListCompat.getAdjustedDefault().toLanguageTags().split(','))
        look = store.read(LOOK) ?: "system"
        session.setLanguage(lang)
    }

    /** Switches the app's texts (and the server's answers) to [code], kept for the next start. */
    fun switchLanguage(code: String) {
        store.write(LANG, code)
        lang = code
        session.setLanguage(code)
    }

    /** Switches the look to [value], kept for the next start. */
    fun switchLook(value: String) {
        store.write(LOOK, value)
        look = value
    }

    companion object {
        /** The JVM property holding the back end's base URL. */
        const val BASE_URL = "zalledor.baseUrl"
        const val LANG = "app.lang"
        const val LOOK = "app.look"
    }
}

/** Hands an uncaught error to the live tracker's recordCrash, then to [dying], which ends the process. */
private class CrashKeeper(private val dying: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        Telemetry.current?.recordCrash(e::class.simpleName ?: "Throwable", e.message ?: e.toString(), e.stackTraceToString())
        dying?.uncaughtException(thread, e)
    }
}
