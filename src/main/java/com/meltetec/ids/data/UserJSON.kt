package com.meltetec.ids.data

data class UserJSON(
    val user: String,
    val token: String,
    val perms: Array<String>) {

    // Equality and hash only take the permissions into account
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserJSON

        // Users with different names or tokens but the same permissions, in the same order, are
        // equal.
        if (!perms.contentEquals(other.perms)) return false

        return true
    }

    override fun hashCode(): Int {
        return perms.contentHashCode()
    }
}
