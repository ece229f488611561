package app.assets

// Per-row navigation metadata.
data class NavRow(val key: String, val depth: Int, val open: Boolean?)
