/*
 * Groups printed PDF rows under one title; PilotPdfPlan lists these as its sections.
 */
package net.zalledor.shared.admin

data class PilotPdfSection(val title: String, val rows: List<PilotPdfRow>)
