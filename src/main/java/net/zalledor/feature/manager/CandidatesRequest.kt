package net.zalledor.feature.manager

import net.zalledor.shared.manager.CoverCandidate
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap

// === candidatos a oferecer a lacuna ===
internal suspend fun candidatesRequest(
    coverage: Coverage, dept: String, gap: Gap
): List<CoverCandidate> = coverage.candidates(dept, gap)
