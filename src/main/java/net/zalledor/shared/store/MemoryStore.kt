/*
 * Keeps SecureStore values in a plain mutable map held only in memory, so they last as long as the
 * instance; deleting an absent key does nothing.
 */
package net.zalledor.shared.store

/** [SecureStore] backed by an in-memory map. */
internal class MemoryStore : SecureStore {
    val values: MutableMap<String, String> = mutableMapOf()
    override fun read(key: String): String? = values[key]
    override fun write(key: String, value: String) {
        values[key] = value
    }

    override fun delete(key: String) {
        values.remove(key)
    }
}
