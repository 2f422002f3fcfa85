/*
 * Holds one location's id, name, tree_name, type_of and father values.
 */
package com.meltetec.ids.data

data class MoveLocationJSON(
    var id: Int,
    var name: String,
    var tree_name: String,
    var type_of: String,
    var father: Int
) {}
