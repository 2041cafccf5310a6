/*
 * Declares the read, write and delete contract on string keys and values, with a nullable read for
 * absent keys.
 */
package net.zalledor.shared.store

/**
 * Key-value storage for string values that must not sit in plaintext on disk.
 */
interface SecureStore {
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun delete(key: String)
}
