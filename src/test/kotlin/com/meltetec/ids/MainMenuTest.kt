/*
 * Robolectric tests of the main menu. Each test signs in with the shared login() helper, presses
 * MainActivity's buttons, and checks the intents it starts, the preferences it writes through
 * func, and which views it shows. Sync tests change the server with post() first, so the stored
 * data has something to differ from, and they read expected values from api.sync() when they
 * assert. Dialogs and pickers are read only after the main looper is idled, so the work each click
 * posted has run.
 */
package com.meltetec.ids

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.Gson
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.LogJSON
import com.meltetec.ids.functions.func
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.TimeZone

class MainMenuTest : AppTest() {
    private fun pref(key: String) = func.getPref(context, key)

    /**
     * Runs the tasks waiting on the main looper, so a dialog or picker shown by posted work exists
     * before ShadowDialog or the fragment manager is asked for it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun menuButtonsOpenTheirScreensAndTheLogoHidesInLandscape() {
        val main = login()
        assertEquals(LocationPickerActivity::class.java.name, press(main, R.id.ubicaciones).component!!.className)
        assertEquals(CustomerPickerActivity::class.java.name, press(main, R.id.clientes).component!!.className)
        val batches = press(main, R.id.searchbatch)
        assertEquals(BatchPickerActivity::class.java.name, batches.component!!.className)
        assertEquals("all", batches.getStringExtra("from"))

        val controller = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup()
        val menu = controller.get()
        waitFor("the main menu") { menuShown(menu) }
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Getting the same instance back means the activity handles this configuration change
        // itself rather than being recreated. So the logo is hidden by the activity's own change
        // handling, not by a landscape layout.
        assertSame(menu, controller.get())
        assertEquals(View.GONE, menu.view<View>(R.id.imageViewLogo).visibility)
        // Going back to portrait must show the logo again, so that handling has to set both
        // states, not only hide the logo.
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertEquals(View.VISIBLE, menu.view<View>(R.id.imageViewLogo).visibility)
    }

    @Test
    fun syncStoresWhatChangedOnTheServer() {
        val main = login()
        // This is read before the server changes, so the final assertNotEquals shows that the sync
        // rewrote the stored batches.
        val before = pref("batch")
        post("batch/state/next/", """{"manufacturing_order":5101}""")
        post("batch/log/add/", """{"manufacturing_order":5101,"issue_date":"","type_log":"3","text":"aceite","units":2}""")
        main.view<Button>(R.id.sync).performClick()
        // Only the count is compared: the stored logs must be as many as the server now holds,
        // including the log just posted.
        waitFor("the new logs stored") { Gson().fromJson(pref("logs"), Array<LogJSON>::class.java).size == api.sync().logs.size }
        waitFor("the main menu again") { menuShown(main) }
        val stored = Gson().fromJson(pref("batch"), Array<BatchJSON>::class.java).first { it.batch_text == "J26-0101" }
        assertEquals(api.sync().batch.first { it.batch_text == "J26-0101" }.state, stored.state)
        assertNotEquals(before, pref("batch"))
    }

    @Test
    fun failedSyncStoresNothingAndGivesTheMenuBack() {
        val main = login()
        post("batch/state/next/", """{"manufacturing_order":5101}""")
        // This is read after the server change, so a sync that did get through would leave the
        // stored batches different.
        val before = pref("batch")
        fun syncFails() {
            main.view<Button>(R.id.sync).performClick()
            // This is checked straight after the click, without waiting, so the table is hidden
            // within the click handler itself.
            assertEquals(View.GONE, main.view<View>(R.id.tableLayout).visibility)
            waitFor("the main menu again") { menuShown(main) }
            assertEquals(before, pref("batch"))
        }
        // The server never issued this token, so it answers 401 (ApiStub.tokenUser finds no
        // entry). This is the first failure path.
        func.savePref(context, "token", "expired") // 401
        syncFails()
        // With the server stopped, the request gets no answer at all. This is the second failure
        // path, where the token no longer matters.
        api.stop() // no server
        syncFails()
    }

    @Test
    fun closeSessionForgetsTokenAndPasswordAndOpensLogin() {
        val main = login()
        // Both must be cleared because MainActivity can sign in again from the stored password
        // (see SessionTest), so a cleared password is what keeps a later start from resuming.
        assertEquals(LoginActivity::class.java.name, press(main, R.id.close_session).component!!.className)
        assertEquals("", pref("token"))
        assertEquals("", pref("pass"))
    }

    @Test
    fun expiryFilterSetsAndClearsTheDateShownOnTheButtonAndLists() {
        val main = login()
        val button = main.view<Button>(R.id.expires)
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is the icon above the
        // text, and its resource id tells which icon is shown.
        fun topIcon() = shadowOf(button.compoundDrawables[1]).createdFromResId
        fun choose(item: Int) {
            button.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val list = dialog.listView
            assertEquals(listOf("Sin filtro", "Hasta una fecha", "Entre dos fechas"),
                (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
            list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
            idle()
        }
        assertEquals(R.drawable.ic_calendar_today_white, topIcon())

        choose(1)
        @Suppress("UNCHECKED_CAST")
        val picker = main.supportFragmentManager.findFragmentByTag("vencimientos") as MaterialDatePicker<Long>
        val today = MaterialDatePicker.todayInUtcMilliseconds()
        assertEquals(today, picker.selection)
        picker.dialog!!.findViewById<Button>(com.google.android.material.R.id.confirm_button).performClick()
        idle()
        // The date is formatted in UTC because the selection is midnight UTC. In a zone behind UTC
        // that same instant is the previous evening and would print the day before.
        val day = SimpleDateFormat("dd/MM/yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(today)
        assertEquals("VENCEN HASTA\n$day", button.text.toString())
        assertEquals(R.drawable.ic_date_range_white, topIcon())
        assertNotEquals(0L, func.dateExpiresEnd)

        // A batch picker opened after the filter was set must show the range icon on its toolbar
        // item, so the filter outlives the dialog that set it.
        val batches = Robolectric.buildActivity(BatchPickerActivity::class.java, press(main, R.id.searchbatch)).setup().get()
        waitFor("the list's filter icon") {
            shadowOf(batches.view<MaterialToolbar>(R.id.topAppBarBatch).menu.findItem(R.id.expires_batch).icon)
                .createdFromResId == R.drawable.ic_date_range_white
        }

        choose(2)
        @Suppress("UNCHECKED_CAST")
        val range = main.supportFragmentManager.findFragmentByTag("vencimientos") as MaterialDatePicker<androidx.core.util.Pair<Long, Long>>
        assertEquals(androidx.core.util.Pair(today, today), range.selection)
        range.dialog!!.findViewById<Button>(com.google.android.material.R.id.confirm_button).performClick()
        idle()
        assertEquals("VENCEN ENTRE\n$day Y $day", button.text.toString())

        choose(0)
        assertEquals(0L, func.dateExpiresEnd)
        assertEquals("VENCIMIENTOS\n(sin filtro)", button.text.toString())
        assertEquals(R.drawable.ic_calendar_today_white, topIcon())
    }

    @Test
    fun scannedQrCodeOpensThatBatch() {
        val main = login()
        main.view<Button>(R.id.readQR).performClick()
        // The scanner is started for a result, so it is taken from that queue and answered through
        // receiveResult with the same intent.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component!!.className)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "J26-0101"))
        val batch = nextActivity(main)
        assertEquals(BatchMainActivity::class.java.name, batch.component!!.className)
        assertEquals("J26-0101", batch.getStringExtra("batch"))
    }
}
