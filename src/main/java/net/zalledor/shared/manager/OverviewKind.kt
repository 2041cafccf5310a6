/*
 * Lists three overview kinds, in ordinal order Wards, Approvals, Executive.
 */
package net.zalledor.shared.manager

enum class OverviewKind { Wards, Approvals, Executive }
