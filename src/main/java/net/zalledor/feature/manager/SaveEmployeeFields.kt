package net.zalledor.feature.manager

import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.requests.Answer

/** Saves the given profile field changes for the given employee. */
internal suspend fun saveEmployeeFields(
    manage: Manage, id: String, changes: JsonObject,
): Answer = manage.saveFields(id, changes)
