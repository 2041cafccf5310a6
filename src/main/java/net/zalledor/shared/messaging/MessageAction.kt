/*
 * Lists the actions a message can offer; paired actions are separate values.
 */
package net.zalledor.shared.messaging

/** The actions that can be offered on a message. */
enum class MessageAction {
    React, Reply, Copy, Save, Edit,
    Star, Unstar, Pin, Unpin, Forward, Info,
    Remind, CancelRemind, Translate, Report,
    Select, Delete,
}
