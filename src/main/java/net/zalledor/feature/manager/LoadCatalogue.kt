/*
 * Loads catalogue items; the certification flag decides which catalogue Manage returns.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.CatalogueItem
import net.zalledor.shared.manager.Manage

internal suspend fun loadCatalogue(
    manage: Manage,
    certification: Boolean,
): List<CatalogueItem> = manage.catalogue(certification)
