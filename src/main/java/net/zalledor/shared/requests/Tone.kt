/*
 * Defines a closed set of five tone constants.
 */
package net.zalledor.shared.requests

/**
 * Ordinals follow declaration order, so reordering changes them.
 */
enum class Tone { Good, Bad, Warn, Neutral, Info }
