/*
 * Three fixed view choices with no data attached: Week, Month, List.
 */
package net.zalledor.feature.schedule

internal enum class View { Week, Month, List }
