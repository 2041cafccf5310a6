/*
 * Builds the coach-mark tours as plain CoachTour values, each a fixed version string plus an
 * ordered list of CoachStep entries. Every tour function goes through the private step helper,
 * which resolves title and body keys against the Strings catalogue and, when a gesture is given,
 * adds the matching word from word. Copy is looked up anew on each call and never cached in the
 * class. Steps point at screen elements by the companion's anchor constants, except photo, whose
 * anchor comes from the caller.
 */
package net.zalledor.shared.store

import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * First-run coach-mark tours: the chat list, the open conversation, the
 * compose row, single marks for the message menu and attach sheet, and the
 * video-player gesture reference.
 *
 * Copy lives in the catalogue under `coach*`; gesture words are looked up
 * per step from the step's gesture.
 */
class CoachTours(private val s: Strings) {

    /** Anchor ids that steps point at, plus the video tour's id. */
    companion object {
        const val PHOTO = "thread.photo"
        /**
         * Anchor shared by all four video steps, whose region lists pick a part of the player: the
         * tap and long-press steps cover the middle third of the width between 0.3 and 0.55 of the
         * height, and the double-tap steps take the right and left thirds of the same band.
         */
        const val PLAYER = "video.player"
        /**
         * The other tours' version strings are inline literals, but the video tour's version is
         * this public constant, so outside code can name it.
         */
        const val VIDEO_TOUR = "chat.videoPlayer_v1"
        const val LIST_ROW = "list.row"
        const val SEARCH = "thread.search"
        /**
         * Shared by all three steps of message(), which differ only in copy and gesture;
         * swipeRight picks SwipeRight or SwipeLeft for the first step.
         */
        const val HINT_BUBBLE = "thread.hint"
        const val ATTACH_FIRST = "attach.first"
        const val PIN_BAR = "thread.pins"
        const val ATTACH = "thread.attach"
        const val SEND = "thread.send"
        const val OPTIONS = "thread.options"
        /**
         * The menu step passes no gesture, so its gestureWord stays null; the attach-sheet step
         * does the same.
         */
        const val MENU_CARD = "menu.card"
    }

    /** Shared button labels for all tours. */
    val skip: String get() = s.get(K.coachSkip)
    /**
     * Like skip, these are getters that read the catalogue on every access.
     */
    val next: String get() = s.get(K.coachNext)
    val done: String get() = s.get(K.coachDone)

    /**
     * Maps a gesture to its catalogue key and returns the localized word; the when has no else
     * branch, so each new gesture needs its own branch here.
     */
    private fun word(g: CoachGesture): String = s.get(
        when (g) {
            CoachGesture.Tap -> K.coachGestureTap
            CoachGesture.LongPress -> K.coachGestureLongPress
            CoachGesture.DoubleTap -> K.coachGestureDoubleTap
            // Both swipe directions share one word; the direction survives only in the step's
            // gesture field.
            CoachGesture.SwipeLeft,
            CoachGesture.SwipeRight,
            -> K.coachGestureSwipe
        },
    )

    /**
     * Resolves title and body through the catalogue when the step is built; gestureWord is derived
     * from g and stays null when g is null, while label and region pass through unchanged.
     */
    private fun step(
        target: String,
        title: K,
        body: K,
        g: CoachGesture? = null,
        label: String? = null,
        region: List<Float>? = null,
    ) = CoachStep(
        target = target,
        title = s.get(title),
        body = s.get(body),
        gesture = g,
        gestureWord = g?.let { word(it) },
        gestureLabel = label,
        region = region,
    )

    /** The chat list: long-press on a row. */
    fun chatList() = CoachTour(
        version = "chatList.row_v1",
        steps = listOf(
            step(
                LIST_ROW, K.coachChatListTitle, K.coachChatListBody,
                g = CoachGesture.LongPress,
            ),
        ),
    )

    /** The three joined guides for an open conversation. */
    fun message(swipeRight: Boolean) = CoachTour(
        version = "chat.message_v1",
        steps = listOf(
            step(
                HINT_BUBBLE, K.coachChatSwipeTitle, K.coachChatSwipeBody,
                g = if (swipeRight) CoachGesture.SwipeRight else CoachGesture.SwipeLeft,
            ),
            step(
                HINT_BUBBLE, K.coachChatHoldTitle, K.coachChatHoldBody,
                g = CoachGesture.LongPress,
            ),
            step(
                HINT_BUBBLE, K.coachChatDoubleTapTitle,
                K.coachChatDoubleTapBody, g = CoachGesture.DoubleTap,
            ),
        ),
    )

    /** One-shot guide for tapping a photo, anchored at [target]. */
    fun photo(target: String) = CoachTour(
        version = "chat.photo_v1",
        steps = listOf(
            step(
                target, K.coachChatPhotoTitle, K.coachChatPhotoBody,
                g = CoachGesture.Tap,
            ),
        ),
    )

    /**
     * Single long-press mark on the pinned-message bar.
     */
    fun pinnedBar() = CoachTour(
        version = "chat.pinnedBar_v1",
        steps = listOf(
            step(
                PIN_BAR, K.coachChatPinnedTitle, K.coachChatPinnedBody,
                g = CoachGesture.LongPress,
            ),
        ),
    )

    /** The walkthrough callout per compose-row control. */
    fun room() = CoachTour(
        version = "chat.room_v1",
        steps = listOf(
            step(ATTACH, K.coachChatAttachTitle, K.coachChatAttachBody, g = CoachGesture.Tap),
            step(
                SEND, K.coachChatSendTitle, K.coachChatSendBody,
                g = CoachGesture.LongPress,
            ),
            step(
                SEARCH, K.coachChatSearchTitle,
                K.coachChatSearchBody, g = CoachGesture.Tap,
            ),
            step(
                OPTIONS, K.coachChatOptionsTitle,
                K.coachChatOptionsBody, g = CoachGesture.Tap,
            ),
        ),
    )

    /** One-shot mark on the message menu's own header (MENU_CARD anchor). */
    fun messageMenu() = CoachTour(
        version = "chat.messageMenu_v1",
        steps = listOf(
            step(MENU_CARD, K.coachChatMenuTitle, K.coachChatMenuBody),
        ),
    )

    /** One-shot mark on the attach sheet's first row (ATTACH_FIRST anchor). */
    fun attachSheet() = CoachTour(
        version = "chat.attachSheet_v1",
        steps = listOf(
            step(
                ATTACH_FIRST, K.coachChatAttachSheetTitle,
                K.coachChatAttachSheetBody,
            ),
        ),
    )

    /**
     * Player gestures as marks over regions of the video itself; each region
     * is given as left, top, right, bottom fractions of the player.
     */
    fun video() = CoachTour(
        version = VIDEO_TOUR,
        steps = listOf(
            step(
                PLAYER, K.coachPauseTitle, K.coachPlayerTapBody,
                g = CoachGesture.Tap, region = listOf(0.33333334f, 0.3f, 0.6666667f, 0.55f),
            ),
            step(
                PLAYER, K.coachPlayerForwardTitle,
                K.coachPlayerForwardBody, g = CoachGesture.DoubleTap,
                label = s.get(K.coachPlayerSeekChip),
                region = listOf(0.6666667f, 0.3f, 1.0f, 0.55f),
            ),
            step(
                PLAYER, K.coachPlayerBackTitle, K.coachPlayerBackBody,
                g = CoachGesture.DoubleTap,
                label = s.get(K.coachPlayerSeekChip),
                region = listOf(0.0f, 0.3f, 0.33333334f, 0.55f),
            ),
            step(
                PLAYER, K.coachFastTitle, K.coachPlayerFastBody,
                g = CoachGesture.LongPress, region = listOf(0.33333334f, 0.3f, 0.6666667f, 0.55f),
            ),
        ),
    )
}
