package net.zalledor.shared.admin

/**
 * One lifecycle act shown in the confirm popup, with the backend's `why` code when it is disabled.
 * `why` is non-null only for a disabled act; resolve it via `adminWhy`.
 */
public data class AccountAct(
  val key: String,
  val label: String,
  val why: String?,
  val destructive: Boolean,
)
