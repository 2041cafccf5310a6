package net.zalledor.shared.admin

/** The complete query for the Accounts tab. */
public data class AccountQuery(
  val q: String,
  val state: String,
  val hospital: String?,
  val department: String?,
  val job: String?,
)
