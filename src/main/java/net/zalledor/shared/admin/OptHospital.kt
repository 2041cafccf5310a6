/*
 * A hospital option with an id and a name, carrying its own ward options.
 */
package net.zalledor.shared.admin

data class OptHospital(val id: String, val name: String, val wards: List<OptWard>)
