package net.zalledor.shared.admin

import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.requests.Tone

/** The details of one account that the platform layers render. */
public data class AccountView(
  val id: String,
  val name: String,
  val closed: Boolean,
  val state: String,
  val tone: Tone,
  val acts: List<AccountAct>,
  val facts: List<JoinFact>,
  val nationality: String?,
  val history: List<HistoryRow>,
  val hospitalId: String?,
  val departmentId: String?,
  val jobCode: String?,
  val edit: DetailsOriginal,
)
