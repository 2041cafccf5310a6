/*
 * Holds one page's width, height and list of vector drawing operations.
 */
package net.zalledor.shared.schedule

class PdfPage(val width: Float, val height: Float, val ops: List<PdfOp>)
