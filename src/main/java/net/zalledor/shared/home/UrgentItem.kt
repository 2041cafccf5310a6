package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/**
 * عنصر عاجل في الشاشة الرئيسية. نوعه يحدده `kind` وهو الحقل الوحيد الإلزامي،
 * وبقية الحقول اختيارية تُملأ بحسب نوع العنصر.
 */
@Serializable
data class UrgentItem(
    val kind: String,
    val id: String? = null,
    val requestKind: String? = null,
    val outcome: String? = null,
    val requesterNameAr: String? = null,
    val requesterNameEn: String? = null,
    val counterpartNameAr: String? = null,
    val counterpartNameEn: String? = null,
    val shiftDate: String? = null,
    val counterpartShiftDate: String? = null,
    val decideBy: String? = null,
    val offerId: String? = null,
    val shiftCode: String? = null,
    val expiresAt: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val isOvernight: Boolean = false,
    val leaveTypeNameAr: String? = null,
    val leaveTypeNameEn: String? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val decidedAt: String? = null,
    val returnedAt: String? = null,
)
