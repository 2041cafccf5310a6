package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

/** A row tile in the accounts list. */
public data class AccountRow(
  val id: String,
  val name: String,
  val closed: Boolean,
  val place: String,
  val badges: String,
  val state: String,
  val tone: Tone,
  // raw gender from the list row. Null when unset.
  val gender: String? = null,
)
