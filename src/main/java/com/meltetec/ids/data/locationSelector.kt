/*
 * Pairs an integer location with a tree name string, both reassignable.
 */
package com.meltetec.ids.data

/**
 * Equality, hashing and copy all use both fields, so reassigning either changes equality.
 */
data class locationSelector(
    var location: Int,
    var tree_name: String
)
