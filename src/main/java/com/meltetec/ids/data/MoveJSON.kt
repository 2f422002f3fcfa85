/*
 * Pairs a batch-location array with a location array. Equality and hashing are overridden to
 * compare array contents, because a data class would otherwise compare arrays by reference.
 */
package com.meltetec.ids.data

data class MoveJSON(
    var batch_locations: Array<MoveBatchLocationJSON>,
    var locations: Array<MoveLocationJSON>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MoveJSON

        // Elements must match position by position, so equal elements in a different order are
        // unequal.
        if (!batch_locations.contentEquals(other.batch_locations)) return false
        if (!locations.contentEquals(other.locations)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = batch_locations.contentHashCode()
        result = 31 * result + locations.contentHashCode()
        return result
    }
}
