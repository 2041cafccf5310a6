/*
 * Lists the four kinds a request can have.
 */
package net.zalledor.shared.requests

enum class RequestKind { Leave, Off, Duty, Avoid }
