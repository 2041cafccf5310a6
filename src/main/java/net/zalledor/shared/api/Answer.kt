package net.zalledor.shared.api

/** One attempt's raw outcome: status + body + Retry-After header. */
class Answer(val status: Int, val body: String, val retryAfter: String?)
