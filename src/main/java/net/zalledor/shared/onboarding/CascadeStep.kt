package net.zalledor.shared.onboarding

/** Org-pick cascade level. Ordinal order = the cascade's order. */
enum class CascadeStep { Country, Governorate, Area, Type, Hospital }
