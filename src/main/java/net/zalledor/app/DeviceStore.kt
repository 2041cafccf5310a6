/*
 * The SecureStore of the running app: one private SharedPreferences file of the app, so what is
 * written lasts across restarts; each write is committed before it returns.
 */
package net.zalledor.app

import android.content.Context
import net.zalledor.shared.store.SecureStore

/** [SecureStore] on the app's private preferences file. */
class DeviceStore(context: Context) : SecureStore {
    private val prefs = context.getSharedPreferences("zalledor", Context.MODE_PRIVATE)
    override fun read(key: String): String? = prefs.getString(key, null)
    override fun write(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    override fun delete(key: String) {
        prefs.edit().remove(key).commit()
    }
}
