package net.zalledor.shared.onboarding

/** The form's step stack: Job → Department → Details. */
enum class JobStep { Job, Department, Details }
