/*
 * Groups a manufacturing_order id with an issue_date, type_log, text and unit count.
 */
package com.meltetec.ids.data

data class POSTlogJSON(
    var manufacturing_order: Int,
    var issue_date: String,
    var type_log: String,
    var text: String,
    var units: Int
) {}
