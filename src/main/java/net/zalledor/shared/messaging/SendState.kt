/*
 * Declaration order fixes ordinals: Sent is 0, Sending 1, Failed 2.
 */
package net.zalledor.shared.messaging

// Send state of an outgoing message.
enum class SendState {
    Sent,
    Sending,
    Failed,
}
