/*
 * Groups a manufacturing_order, batch_location, unit count and new_location as integers.
 */
package com.meltetec.ids.data

data class POSTmoveJSON (
    var manufacturing_order:Int,
    var batch_location: Int,
    var units: Int,
    var new_location:Int
) {}
