package net.zalledor.shared.manager

/** One appointable nurse for the acting-head sheet. */
public data class DeputyNurse(
    val id: String,
    val name: String,
    /** name_ar + name_en + staff # lowercased — the client-side search string. */
    internal val hay: String,
)
