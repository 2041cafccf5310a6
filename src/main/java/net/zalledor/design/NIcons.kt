/*
 * Names every glyph the screens draw and maps each onto one Material icon, rounded style. Arrows
 * and other glyphs that point along the reading direction come from the auto-mirrored set, so they
 * flip on right-to-left screens. Material builds each vector once, on first read, and these getters
 * hand that one vector on.
 */
package net.zalledor.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.*
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * ZalleDor glyphs by role. Screens read these names, never Material's, so one role keeps one
 * glyph everywhere.
 */
object NIcons {
    /**
     * NIcons holds no fields or state. Every member is a getter that reads Material's accessor
     * again each time, so screens never keep a vector of their own here.
     */
    val add: ImageVector get() = Icons.Rounded.Add
    val alarm: ImageVector get() = Icons.Rounded.Alarm
    /** Material has no brand marks; a phone stands for the Apple account door. */
    val apple: ImageVector get() = Icons.Rounded.PhoneIphone
    val attach: ImageVector get() = Icons.Rounded.AttachFile
    /**
     * Back, previous, chevron (and so chevronRight and next), forward, reply, send and signOut are
     * the mirrored roles. chevronDown, swap and every other role keep their drawn direction on
     * right-to-left screens.
     */
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val bell: ImageVector get() = Icons.Rounded.Notifications
    val building: ImageVector get() = Icons.Rounded.Apartment
    val calendar: ImageVector get() = Icons.Rounded.CalendarMonth
    val camera: ImageVector get() = Icons.Rounded.PhotoCamera
    val chart: ImageVector get() = Icons.Rounded.BarChart
    val check: ImageVector get() = Icons.Rounded.Check
    val checkCircle: ImageVector get() = Icons.Rounded.CheckCircle
    /**
     * chevronRight and next both return this getter, so changing chevron changes all three roles
     * at once. The NoteCard end chevron reads next.
     */
    val chevron: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    /**
     * It points down, not along the reading direction, so it comes from the plain rounded set and
     * is not mirrored.
     */
    val chevronDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val chevronRight: ImageVector get() = chevron
    val close: ImageVector get() = Icons.Rounded.Close
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    val date: ImageVector get() = Icons.Rounded.Event
    val document: ImageVector get() = Icons.Rounded.Description
    /**
     * save returns this same Download vector, so the two roles draw one glyph until one of them is
     * changed.
     */
    val download: ImageVector get() = Icons.Rounded.Download
    val edit: ImageVector get() = Icons.Rounded.Edit
    val eye: ImageVector get() = Icons.Rounded.Visibility
    val flag: ImageVector get() = Icons.Rounded.Flag
    val forward: ImageVector get() = Icons.AutoMirrored.Rounded.Forward
    val history: ImageVector get() = Icons.Rounded.History
    val image: ImageVector get() = Icons.Rounded.Image
    val info: ImageVector get() = Icons.Rounded.Info
    val language: ImageVector get() = Icons.Rounded.Translate
    val link: ImageVector get() = Icons.Rounded.Link
    val lock: ImageVector get() = Icons.Rounded.Lock
    val mail: ImageVector get() = Icons.Rounded.Mail
    /**
     * minus is Material's Remove glyph. The remove role below is a delete glyph, not Remove, so
     * the two names do not match the Material ones.
     */
    val minus: ImageVector get() = Icons.Rounded.Remove
    val moon: ImageVector get() = Icons.Rounded.Bedtime
    val next: ImageVector get() = chevron
    val offline: ImageVector get() = Icons.Rounded.CloudOff
    val pending: ImageVector get() = Icons.Rounded.HourglassTop
    val people: ImageVector get() = Icons.Rounded.Group
    val person: ImageVector get() = Icons.Rounded.Person
    val pin: ImageVector get() = Icons.Rounded.PushPin
    val play: ImageVector get() = Icons.Rounded.PlayArrow
    /**
     * It is paired with next. Being auto-mirrored, it points right on a right-to-left screen, just
     * as next then points left.
     */
    val previous: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowLeft
    val react: ImageVector get() = Icons.Rounded.AddReaction
    /**
     * This role draws the outlined delete glyph. A screen that wants a minus sign reads minus
     * instead.
     */
    val remove: ImageVector get() = Icons.Rounded.DeleteOutline
    val reply: ImageVector get() = Icons.AutoMirrored.Rounded.Reply
    val roster: ImageVector get() = Icons.Rounded.ViewWeek
    val save: ImageVector get() = Icons.Rounded.Download
    val schedule: ImageVector get() = Icons.Rounded.Schedule
    val search: ImageVector get() = Icons.Rounded.Search
    val select: ImageVector get() = Icons.Rounded.Checklist
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val settings: ImageVector get() = Icons.Rounded.Settings
    val share: ImageVector get() = Icons.Rounded.Share
    val shield: ImageVector get() = Icons.Rounded.Shield
    val signOut: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val sparkle: ImageVector get() = Icons.Rounded.AutoAwesome
    val star: ImageVector get() = Icons.Rounded.Star
    /** A picked and an unpicked choice. */
    val subActive: ImageVector get() = Icons.Rounded.RadioButtonChecked
    val subOff: ImageVector get() = Icons.Rounded.RadioButtonUnchecked
    /**
     * SwapHoriz comes from the plain rounded set, so it is drawn the same way in both reading
     * directions.
     */
    val swap: ImageVector get() = Icons.Rounded.SwapHoriz
    val video: ImageVector get() = Icons.Rounded.Videocam
    val warn: ImageVector get() = Icons.Rounded.Warning
    val warnOutline: ImageVector get() = Icons.Rounded.WarningAmber
    /**
     * warning is a second name for warn. warnOutline is a different glyph.
     */
    val warning: ImageVector get() = warn

    // The same glyphs under the capitalised names some screens use.
    @get:JvmName("getAddAlias") val Add get() = add
    /**
     * Without JvmName, the getter of a capitalised alias such as Back would get the same JVM name,
     * getBack, as its lowercase twin, and the class would not compile. The Alias suffix keeps the
     * two getters apart.
     */
    @get:JvmName("getBackAlias") val Back get() = back
    @get:JvmName("getBuildingAlias") val Building get() = building
    @get:JvmName("getCheckAlias") val Check get() = check
    @get:JvmName("getCloseAlias") val Close get() = close
    @get:JvmName("getDateAlias") val Date get() = date
    /**
     * Device, DragHandle, Refresh and VisibilityOff exist only under capitalised names. They have
     * no lowercase twin, so their getters need no JvmName.
     */
    val Device get() = Icons.Rounded.PhoneAndroid
    @get:JvmName("getDocumentAlias") val Document get() = document
    val DragHandle get() = Icons.Rounded.DragHandle
    @get:JvmName("getEditAlias") val Edit get() = edit
    @get:JvmName("getEyeAlias") val Eye get() = eye
    @get:JvmName("getHistoryAlias") val History get() = history
    @get:JvmName("getInfoAlias") val Info get() = info
    @get:JvmName("getLockAlias") val Lock get() = lock
    @get:JvmName("getMailAlias") val Mail get() = mail
    @get:JvmName("getMinusAlias") val Minus get() = minus
    @get:JvmName("getNextAlias") val Next get() = next
    @get:JvmName("getPersonAlias") val Person get() = person
    @get:JvmName("getPreviousAlias") val Previous get() = previous
    val Refresh get() = Icons.Rounded.Refresh
    @get:JvmName("getSearchAlias") val Search get() = search
    @get:JvmName("getShieldAlias") val Shield get() = shield
    @get:JvmName("getSignOutAlias") val SignOut get() = signOut
    @get:JvmName("getStarAlias") val Star get() = star
    @get:JvmName("getSwapAlias") val Swap get() = swap
    /**
     * Visibility returns the eye role, which is Material's Visibility glyph. Its getter name,
     * getVisibility, does not clash with getEye, so it needs no JvmName.
     */
    val Visibility get() = eye
    /**
     * VisibilityOff reads Material directly and has no role in the lowercase list. It pairs with
     * Visibility, such as for a show-or-hide toggle on a password field.
     */
    val VisibilityOff get() = Icons.Rounded.VisibilityOff
    @get:JvmName("getWarnAlias") val Warn get() = warn
}
