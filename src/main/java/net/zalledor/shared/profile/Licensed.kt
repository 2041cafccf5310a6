package net.zalledor.shared.profile

/** One packaged component's licence notice. */
data class Licensed(
    val name: String,
    val notice: String,
    /** A licence id such as "apache-2.0", "zlib" or "ofl-1.1". */
    val licence: String,
) {
    /** The readable name of the licence. */
    val licenceName: String
        get() = when (licence) {
            "apache-2.0" -> "Apache License 2.0"
            "zlib" -> "zlib License"
            "ofl-1.1" -> "SIL Open Font License 1.1"
            else -> licence
        }

    /** The bundled licence text this notice names. */
    val file: String get() = "licences/$licence.txt"
}
