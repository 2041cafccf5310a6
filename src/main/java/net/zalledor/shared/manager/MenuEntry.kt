package net.zalledor.shared.manager

import net.zalledor.shared.l10n.K

/**
 * A tool in the manager's menu: an icon name, its title key and the route it opens.
 */
data class MenuEntry(val icon: String, val key: K, val route: String)
