/*
 * Thin private suspend wrappers that unpack screen-level values (option objects, report views, a
 * mutable text state) into the plain identifiers the admin services take, and return each
 * service's result unchanged.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.AdminOptions
import net.zalledor.shared.admin.FaultRow
import net.zalledor.shared.admin.FaultSample
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.admin.ReportView
import net.zalledor.shared.admin.Reports
import net.zalledor.shared.requests.Answer

private suspend fun unverifyAccount(accounts: AdminAccounts, id: String, ref: String): Answer =
    accounts.unverify(id, ref)

/**
 * Only the ward's id is sent, not the OptWard itself.
 */
private suspend fun moveAccount(accounts: AdminAccounts, id: String, ref: String, ward: OptWard): Answer =
    accounts.move(id, ref, ward.id)

/**
 * The job is reduced to its code before the call.
 */
private suspend fun changeAccountRole(accounts: AdminAccounts, id: String, ref: String, job: OptJob): Answer =
    accounts.role(id, ref, job.code)

/**
 * Reads word.value when the call runs, so the state's current text is what gets sent.
 */
private suspend fun closeAccount(accounts: AdminAccounts, id: String, reason: String, word: MutableState<String>): Answer =
    accounts.close(id, reason, word.value)

/**
 * Samples are looked up only by the row's fingerprint.
 */
private suspend fun loadFaultSamples(faults: Faults, row: FaultRow): List<FaultSample> = faults.samples(row.fingerprint)

private suspend fun loadAdminOptions(accounts: AdminAccounts): AdminOptions = accounts.options()

private suspend fun dismissReport(reports: Reports, view: ReportView): Answer = reports.dismiss(view.id)

/**
 * The report is identified by its view's id; the note is passed as given.
 */
private suspend fun resolveReport(reports: Reports, view: ReportView, note: String): Answer = reports.resolve(view.id, note)

private suspend fun removeReportMessage(reports: Reports, view: ReportView, message: String): Answer = reports.removeMessage(view.id, message)
