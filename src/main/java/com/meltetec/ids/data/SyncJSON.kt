/*
 * Bundles five arrays: batches, batch locations, customers, locations and logs. Equality and
 * hashing are replaced with element-wise array comparison, so two instances with equal contents
 * match.
 */
package com.meltetec.ids.data

data class SyncJSON (
    var batch : Array<BatchJSON>,
    var batch_locations: Array<BatchLocationJSON>,
    var customers: Array<CustomerJSON>,
    var locations: Array<LocationJSON>,
    var logs: Array<LogJSON>

) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SyncJSON

        // Arrays are checked in declaration order, and the first mismatch returns false.
        if (!batch.contentEquals(other.batch)) return false
        if (!batch_locations.contentEquals(other.batch_locations)) return false
        if (!customers.contentEquals(other.customers)) return false
        if (!locations.contentEquals(other.locations)) return false
        if (!logs.contentEquals(other.logs)) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 before adding the next array's content hash, so the result
        // depends on which field holds which contents.
        var result = batch.contentHashCode()
        result = 31 * result + batch_locations.contentHashCode()
        result = 31 * result + customers.contentHashCode()
        result = 31 * result + locations.contentHashCode()
        result = 31 * result + logs.contentHashCode()
        return result
    }
}
