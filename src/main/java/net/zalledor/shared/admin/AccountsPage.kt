package net.zalledor.shared.admin

/** A page of accounts with whether a next page exists. */
public data class AccountsPage(val rows: List<AccountRow>, val hasNext: Boolean)
