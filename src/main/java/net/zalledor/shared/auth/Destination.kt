package net.zalledor.shared.auth

/** Where the authenticated user lands. */
enum class Destination { Login, Onboarding, NoAccess, Home }
