/*
 * Holds one log entry linked by id to a manufacturing order, with its text and units.
 */
package com.meltetec.ids.data

data class LogJSON(
    var id: Int,
    var manufacturing_order: Int,
    var issue_date: String,
    var type_log: String,
    var type_log_display: String,
    var text: String,
    var units: Double,
    var who: Int
)
