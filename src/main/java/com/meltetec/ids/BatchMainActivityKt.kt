package com.meltetec.ids

import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Top-level value; inside BatchFragment the private member of the same name hides it.
 */
var batchExtra = ""
private lateinit var customAlertDialogView: View
private lateinit var materialAlertDialogBuilder: MaterialAlertDialogBuilder
