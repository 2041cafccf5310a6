package net.zalledor.shared.store

/** The gesture a coach-mark step teaches; each has its own word in the catalogue. */
enum class CoachGesture { Tap, LongPress, DoubleTap, SwipeLeft, SwipeRight }
