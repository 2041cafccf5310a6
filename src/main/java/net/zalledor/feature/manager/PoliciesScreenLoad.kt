/*
 * Produces the policies view by asking the workforce service to apply the given ward rules.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.PoliciesView
import net.zalledor.shared.manager.WardRules
import net.zalledor.shared.manager.Workforce

private suspend fun policiesScreenLoad(workforce: Workforce, rules: WardRules): PoliciesView = workforce.policies(rules)
