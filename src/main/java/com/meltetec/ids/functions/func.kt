/*
 * Keeps the app's shared helpers in one object: string preferences in the private "ids" file,
 * which also hold the cached API replies, an OkHttp call that stores a reply before it reports
 * success, yes/no dialogs, and an expiry filter kept in two mutable fields. Data flows from getAPI
 * through saveResponse into preferences, and getBatchFromText and getManufacturingOrder read it
 * back, so they find a batch only after a sync has stored "batch". The filter dialogs write
 * dateExpiresStart and dateExpiresEnd and then call the caller's onChange, while
 * getFiltroVencimientos and iconVencimientos read the fields for display.
 */
package com.meltetec.ids.functions

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.meltetec.ids.R
import com.meltetec.ids.client
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.SyncJSON
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Funciones comunes de la aplicación: preferencias, llamadas a la API, diálogos y el filtro de
 * vencimientos que comparten las listas.
 */
object func {
    // Dirección base de la API; se puede cambiar con la propiedad de sistema ids.urlApi
    var urlApi: String = System.getProperty("ids.urlApi", "http://127.0.0.1:8000/")!!

    // Filtro de vencimientos en milisegundos (medianoche local); 0 = sin fecha
    var dateExpiresStart: Long = 0
    /**
     * An end of 0 means no filter, whatever the start holds, because iconVencimientos and
     * getFiltroVencimientos both test the end first; a start of 0 with an end set means "up to"
     * that day.
     */
    var dateExpiresEnd: Long = 0

    /**
     * Computed on each read, so the icon always follows the current end bound.
     */
    val iconVencimientos: Int
        get() = if (dateExpiresEnd == 0L) R.drawable.ic_calendar_today_white else R.drawable.ic_date_range_white

    //PREFERENCIAS
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ids", Context.MODE_PRIVATE)

    fun savePref(ctx: Context, key: String, value: String) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getPref right after this already sees the new value.
        prefs(ctx).edit().putString(key, value).apply()
    }

    /**
     * A missing key gives "", never null, because "" is the default passed to getString.
     */
    fun getPref(ctx: Context, key: String): String = prefs(ctx).getString(key, "")!!

    fun removePref(ctx: Context, key: String) {
        prefs(ctx).edit().remove(key).apply()
    }

    /**
     * The "perms" value is a comma-separated list matched item by item, so "abc" does not grant
     * "ab"; an empty value splits into one empty item and grants no non-empty name.
     */
    fun getPerm(ctx: Context, name: String): Boolean = getPref(ctx, "perms").split(",").contains(name)

    //LOTES GUARDADOS
    fun getBatchFromText(ctx: Context, batchText: String): BatchJSON =
        Gson().fromJson(getPref(ctx, "batch"), Array<BatchJSON>::class.java).first { it.batch_text == batchText }

    /**
     * first throws NoSuchElementException when no stored batch has this text, so the text has to
     * come from the stored list.
     */
    fun getManufacturingOrder(ctx: Context, batchText: String): Int = getBatchFromText(ctx, batchText).manufacturing_order

    fun msjYesNo(ctx: Context, title: String, message: String, onYes: () -> Unit, onNo: () -> Unit) {
        // Not cancelable, so the back key or a touch outside can't close it; only SÍ or NO do, and
        // each runs its own callback.
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("SÍ") { _, _ -> onYes() }
            .setNegativeButton("NO") { _, _ -> onNo() }
            .show()
    }

    /**
     * Llama a la API sin bloquear el hilo que la llama: un body vacío es un GET, otro un POST de
     * ese JSON. Guarda lo que leen después las vistas y ejecuta onOk, o onError si falla.
     */
    fun getAPI(ctx: Context, endpoint: String, body: String, onOk: () -> Unit, onError: () -> Unit) {
        // The URL is plain concatenation, so the base ends in "/" and endpoints such as
        // "batch/sync/" start without one.
        val request = Request.Builder().url(urlApi + endpoint)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Token " + getPref(ctx, "token"))
        // The builder defaults to GET, so only a non-empty body turns the call into a JSON POST.
        if (body != "") request.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))

        // enqueue returns at once and OkHttp calls back on its own threads, so onOk and onError
        // run off the main thread and a caller that touches views has to switch threads itself.
        client.newCall(request.build()).enqueue(object : Callback {
            // A connection that fails outright ends here: nothing is stored and onError runs.
            override fun onFailure(call: Call, e: IOException) {
                println("Failure $endpoint: ${e.message}")
                onError()
            }

            override fun onResponse(call: Call, response: Response) {
                // stored is true only when a 2xx reply was read and stored; a non-2xx code, a
                // missing body or JSON that saveResponse can't parse all end in the catch.
                val stored = try {
                    // use closes the response on every path, including the throws inside it.
                    response.use {
                        if (!it.isSuccessful) throw IOException("Unexpected code $it")
                        saveResponse(ctx, endpoint, it.body!!.string())
                    }
                    true
                } catch (e: Exception) {
                    println(e.message)
                    false
                }
                // The callbacks run outside the try, so an exception thrown by onOk is not caught
                // and turned into a call to onError.
                if (stored) onOk() else onError()
            }
        })
    }

    /**
     * The endpoint picks the preference keys; any other endpoint stores nothing yet still counts
     * as stored, so getAPI runs onOk.
     */
    private fun saveResponse(ctx: Context, endpoint: String, data: String) {
        val gson = Gson()
        when (endpoint) {
            "batch/sync/" -> {
                // One sync reply is split into five keys, each re-serialised on its own, so
                // readers such as getBatchFromText parse only their part.
                val sync = gson.fromJson(data, SyncJSON::class.java)
                savePref(ctx, "batch", gson.toJson(sync.batch))
                savePref(ctx, "batch_locations", gson.toJson(sync.batch_locations))
                savePref(ctx, "customers", gson.toJson(sync.customers))
                savePref(ctx, "locations", gson.toJson(sync.locations))
                savePref(ctx, "logs", gson.toJson(sync.logs))
            }
            "logs/" -> savePref(ctx, "logs", data)
            "batch/refresh/" -> savePref(ctx, "move", data)
        }
    }

    //FILTRO DE VENCIMIENTOS
    fun filtraVencimientos(activity: Activity, fragmentManager: FragmentManager, onChange: () -> Unit) {
        // The index of the tapped option arrives as which, so this order has to match the branches
        // 0, 1 and 2.
        val options = arrayOf("Sin filtro", "Hasta una fecha", "Entre dos fechas")
        AlertDialog.Builder(activity).setTitle("VENCIMIENTOS").setItems(options) { _, which ->
            when (which) {
                0 -> {
                    dateExpiresStart = 0
                    dateExpiresEnd = 0
                    onChange()
                }
                // Opens on the current end, or on today when there is none; confirming zeroes the
                // start, which makes it an "up to" filter.
                1 -> MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Vencimiento hasta")
                    .setSelection(pickerDay(dateExpiresEnd))
                    .build().apply {
                        addOnPositiveButtonClickListener {
                            dateExpiresStart = 0
                            // The picker returns UTC midnight; localDay turns it into local
                            // midnight of the same date.
                            dateExpiresEnd = localDay(it)
                            onChange()
                        }
                    }.show(fragmentManager, "vencimientos")
                // With no filter set, both ends of the range open on today.
                2 -> MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Vencimiento entre")
                    .setSelection(androidx.core.util.Pair(pickerDay(dateExpiresStart), pickerDay(dateExpiresEnd)))
                    .build().apply {
                        addOnPositiveButtonClickListener {
                            dateExpiresStart = localDay(it.first!!)
                            dateExpiresEnd = localDay(it.second!!)
                            onChange()
                        }
                    }.show(fragmentManager, "vencimientos")
            }
        }.show()
    }

    fun getFiltroVencimientos(): String {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        return when {
            dateExpiresEnd == 0L -> "VENCIMIENTOS\n(sin filtro)"
            // For example, a start of 0 and an end set gives "VENCEN HASTA" with that day as
            // dd/MM/yyyy on a second line.
            dateExpiresStart == 0L -> "VENCEN HASTA\n" + format.format(Date(dateExpiresEnd))
            else -> "VENCEN ENTRE\n" + format.format(Date(dateExpiresStart)) + " Y " + format.format(Date(dateExpiresEnd))
        }
    }

    // El selector de fechas trabaja con la medianoche UTC; el filtro con la medianoche local
    private fun sameDay(time: Long, from: TimeZone, to: TimeZone): Long {
        // The time is written out as a date in the from zone and read back as that date's midnight
        // in the to zone; with a default zone one hour ahead of UTC, a UTC midnight becomes the
        // same date's local midnight, an instant one hour earlier, and going through the date
        // keeps zones behind UTC from landing on the previous day.
        val fromFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = from }
        val toFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = to }
        return toFormat.parse(fromFormat.format(Date(time)))!!.time
    }

    private fun localDay(utcDay: Long) = sameDay(utcDay, TimeZone.getTimeZone("UTC"), TimeZone.getDefault())

    /**
     * 0 means no bound, and the picker then opens on today instead of on the epoch.
     */
    private fun pickerDay(localDay: Long) =
        if (localDay == 0L) MaterialDatePicker.todayInUtcMilliseconds()
        else sameDay(localDay, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"))

    //IMÁGENES
    fun getProductDrawable(product: Int): Int = when (product) {
        // Codes 1 and 2 have their own drawables; any other code gets product_other.
        1 -> R.drawable.product_ham
        2 -> R.drawable.product_shoulder
        else -> R.drawable.product_other
    }

    /**
     * typeLog is compared as a string, so only exactly "4" or "3" match; anything else gets
     * log_other.
     */
    fun getPicLog(typeLog: String): Int = when (typeLog) {
        "4" -> R.drawable.log_embolado
        "3" -> R.drawable.log_oil
        else -> R.drawable.log_other
    }
}
