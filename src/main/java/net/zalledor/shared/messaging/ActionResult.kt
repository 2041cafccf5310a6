package net.zalledor.shared.messaging

/** The result of a per-message action: which messages changed, a short confirmation,
 *  and the undoable action (null when there is none). */
class ActionResult(val changed: Set<String>, val toast: String, val undo: ChatAction?)
