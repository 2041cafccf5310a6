/*
 * The application object: it builds, once per process, what the screens share: the device's
 * SecureStore, the Session (pointed at the base URL setting, else the Session's own default),
 * the app preferences and telemetry, and the language and look kept in the store.
 */
package net.zalledor.app

import android.app.Application
import android.os.Build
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

    /** The app's language: the one saved, else the device's first supported one. */
    var lang: String = "en"
        private set

    /** "light", "dark" or "zalledor"; anything else follows the system. */
    var look: String = "system"
        private set

    override fun onCreate() {
        super.onCreate()
        store = DeviceStore(this)
        // The base URL is a setting (the JVM property a run sets); without it, the Session's own default.
        session = System.getProperty(BASE_URL)?.let { Session(store, it) } ?: Session(store)
        prefs = AppPrefs(store)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        telemetry = Telemetry(store, prefs, "android", version, Build.VERSION.SDK_INT.toString(), Build.VERSION.RELEASE)
        telemetry.attach(session.api)
        lang = Strings.resolve(store.read(LANG), LocaleListCompat.getAdjustedDefault().toLanguageTags().split(','))
        look = store.read(LOOK) ?: "system"
        session.setLanguage(lang)
    }

    companion object {
        /** The JVM property holding the back end's base URL. */
        const val BASE_URL = "zalledor.baseUrl"
        const val LANG = "app.lang"
        const val LOOK = "app.look"
    }
}
