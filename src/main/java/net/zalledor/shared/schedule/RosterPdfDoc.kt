package net.zalledor.shared.schedule

/** A built roster PDF document with its pages. */
class RosterPdfDoc(val name: String, val title: String, val pages: List<PdfPage>)
