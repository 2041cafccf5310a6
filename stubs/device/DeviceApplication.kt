/*
 * The application of the device stand-in's runs (Device): before the app starts, it puts back the
 * preferences files saved at the end of the run's previous segment, so a `restart` is a new
 * process on the same stored data. `-Dlocale=TAG` sets the phone's language (e.g. `fr`).
 */
package net.zalledor.stubs.device

import java.io.File
import java.util.Locale
import net.zalledor.app.ZalledorApplication

class DeviceApplication : ZalledorApplication() {
    override fun onCreate() {
        System.getProperty(SAVED)?.let(::File)?.takeIf { it.exists() }?.copyRecursively(prefsDir(), overwrite = true)
        System.getProperty("locale")?.let { Locale.setDefault(Locale.forLanguageTag(it)) }
        super.onCreate()
    }

    /** Keeps this process's preferences files for the next segment. */
    fun save() {
        val saved = File(System.getProperty(SAVED) ?: return)
        saved.deleteRecursively()
        if (prefsDir().exists()) prefsDir().copyRecursively(saved)
    }

    private fun prefsDir() = File(dataDir, "shared_prefs")

    companion object {
        /** The JVM property naming the folder where a segment's preferences files wait. */
        const val SAVED = "zalledor.device.saved"
    }
}
