/*
 * The registry for the server stand-in: the reference lists onboarding and the profile read
 * (countries, governorates, areas, hospital types, hospitals, a hospital's departments, jobs),
 * straight from the seed, filtered by the query the app sends. Areas are keyed by their English
 * name, as the app sends them back. Open without sign-in, like the reference data it stands for.
 */
package net.zalledor.stubs.server

fun Router.registry() {
    get("/registry/countries") {
        ok(db.rows("countries").map { it.pick("code", "name_en", "name_ar", "dial_code", "has_directory") })
    }

    get("/registry/governorates") {
        ok(db.rows("governorates").filter { query["country"] == null || it.str("country") == query["country"] }
            .map { it.pick("code", "name_en", "name_ar", "country", "has_directory") })
    }

    get("/registry/areas") {
        ok(db.rows("areas").filter { it.str("governorate") == query["governorate"] }.map { it.pick("name_en", "name_ar", "governorate") })
    }

    // The types that have a hospital in the governorate (and area, when one is given).
    get("/registry/hospital-types") {
        val present = hospitalsHere().mapNotNull { it.str("type") }.toSet()
        ok(db.rows("hospital_types").filter { it.str("code") in present }.map { it.pick("code", "name_en", "name_ar", "available") })
    }

    get("/registry/hospitals") {
        val type = query["type"]
        paged(hospitalsHere().filter { type == null || it.str("type") == type }
            .map { it.pick("id", "name_en", "name_ar", "wilaya_en", "wilaya_ar", "governorate", "area", "type") }, defaultSize = 50)
    }

    get("/registry/hospitals/{id}/departments") {
        val hospital = db.find("hospitals", param("id")) ?: fail(404, "NOT_FOUND", say("No such hospital.", "لا يوجد مستشفى بهذا المعرف."))
        ok(db.rows("departments").filter { it.str("hospital_id") == hospital.str("id") }.map { it.pick("id", "name_en", "name_ar", "active") })
    }

    get("/registry/jobs") {
        ok(db.rows("jobs").map { it.pick("code", "name_en", "name_ar", "active") })
    }
}

private fun Call.hospitalsHere() = db.rows("hospitals").filter {
    it.str("governorate") == query["governorate"] && (query["area"] == null || it.str("area") == query["area"])
}
