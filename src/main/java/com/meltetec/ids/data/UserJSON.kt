package com.meltetec.ids.data

data class UserJSON(
    val user: String,
    val token: String,
    val perms: Array<String>) {

    // Equality and hash take the name, the token and the permissions into account
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserJSON

        // The permissions must be the same, in the same order.
        if (user != other.user) return false
        if (token != other.token) return false
        if (!perms.contentEquals(other.perms)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = user.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + perms.contentHashCode()
        return result
    }
}
