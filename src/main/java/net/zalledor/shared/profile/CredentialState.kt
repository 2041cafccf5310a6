package net.zalledor.shared.profile

/**
 * The state the list gives a credential.
 */
enum class CredentialState { Valid, Expiring, Expired, Pending, Rejected }
