package com.meltetec.ids

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.functions.func
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class BatchTest : AppTest() {
    /**
     * Kept in insertion order, so enabled() lists item names in this order and the tests can
     * compare whole lists.
     */
    private val menuIds = linkedMapOf(
        R.id.newStatus to "newStatus", R.id.newLogEmbolado to "newLogEmbolado",
        R.id.newLogOil to "newLogOil", R.id.newMove to "newMove")

    /**
     * Opens the batch screen with the Intent BatchAdapter builds, [turned] as after a turn of the device (its pages come
     * back from the saved state); waits for the data and the menu rule.
     */
    private fun openBatch(text: String, turned: Boolean = false): BatchMainActivity {
        val intent = Intent(context, BatchMainActivity::class.java).putExtra("batch", text)
        // recreate() after setup rebuilds the activity from its saved state, as a turn of the
        // device does.
        val a = Robolectric.buildActivity(BatchMainActivity::class.java, intent).setup().apply { if (turned) recreate() }.get()
        // The product name fills in only once the stored batch has been read.
        waitFor("batch $text shown") { a.view<TextView>(R.id.productName).text.isNotEmpty() }
        // the XML enables every item; every seeded case leaves at least one disabled once the rule ran
        waitFor("the menu rule") { menuIds.keys.any { !menu(a).findItem(it).isEnabled } }
        return a
    }

    private fun menu(a: Activity) = a.view<MaterialToolbar>(R.id.topAppBarBatchMain).menu
    private fun enabled(a: Activity) = menuIds.filterKeys { menu(a).findItem(it).isEnabled }.values.toList()
    /**
     * performIdentifierAction reports false for a missing or disabled item, so a click on such an
     * item fails the test.
     */
    private fun click(a: Activity, id: Int) = assertTrue(menu(a).performIdentifierAction(id, 0))
    private fun text(a: Activity, id: Int) = a.view<TextView>(id).text.toString()

    /** Shows the ACTIVIDAD page and returns its rows' texts once [n] are listed. */
    private fun logTexts(a: Activity, n: Int): List<String> {
        // Page 1 of the pager is the ACTIVIDAD tab with the log list.
        a.view<ViewPager2>(R.id.viewPagerBatchMain).currentItem = 1
        var rows = listOf<String>()
        waitFor("$n log rows") {
            val rv = a.view<RecyclerView>(R.id.selectorLog)
            // Without a layout pass the RecyclerView creates no rows; a fixed 1000 by 5000 box
            // lets every row of these short lists be bound at once.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1000, 5000)
            rows = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.logText).text.toString() }
            // Waits for exactly n rows, so n = 0 also checks that the list is empty.
            rows.size == n
        }
        return rows
    }

    /** 0 and max + 1 units are refused with a toast and no confirm dialog. */
    private fun refusesUnitsOutside1To(max: Int, units: TextView, accept: View) {
        // With max 100 the inputs are "0" and "101", each paired with the toast it has to raise.
        for ((n, msg) in listOf("0" to "Mínimo nº de unidades: 1", "${max + 1}" to "Máximo nº de unidades: $max")) {
            units.text = n
            accept.performClick()
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
            // Also passes when no dialog was ever shown, since null is not true.
            assertTrue((ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing != true)
        }
    }

    private fun toast(expected: String) = waitFor("toast '$expected'") { ShadowToast.getTextOfLatestToast() == expected }

    private fun form(a: BatchMainActivity, tag: String): DialogFragment {
        var f: DialogFragment? = null
        // The cast throws while no fragment has the tag, and waitFor counts a throw as not yet;
        // the view is set only once the form is built.
        waitFor("form $tag") { f = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment; f!!.view != null }
        return f!!
    }

    private fun standInBatch(text: String) = api.sync().batch.first { it.batch_text == text }

    private fun storeBatch(text: String, change: (BatchJSON) -> Unit) = store("batch", Array<BatchJSON>::class.java) { change(it.first { b -> b.batch_text == text }) }

    @Test
    fun batchTabShowsTheBatchItsExpiryShareAndDaysLeft() {
        login()
        val a = openBatch("J26-0101")
        assertEquals("J26-0101", a.view<MaterialToolbar>(R.id.topAppBarBatchMain).title)
        // 10.00 kg/ud agrees with the 1,000.00 kg over 100 units checked below.
        assertEquals("Jamón\n(10.00 kg/ud)", text(a, R.id.productName))
        assertEquals("100", text(a, R.id.ud))
        assertEquals("1,000.00", text(a, R.id.kg))
        assertEquals("Entrada\n2026-09-01", text(a, R.id.entry_date))
        assertEquals("Vencimiento\n2027-03-31", text(a, R.id.slot_date_limit))
        assertEquals("SECADERO", text(a, R.id.state))
        assertEquals("Jamones Ibéricos Sánchez S.L.", text(a, R.id.customer))
        assertEquals("Mataderos del Sur S.A.", text(a, R.id.supplier))
        assertEquals("NAVE 1/SALA A/RACK 1, NAVE 2/SALA C/RACK 1", text(a, R.id.locations))
        assertEquals("Secado lento", text(a, R.id.notes))
        val zone = ZoneId.systemDefault()
        val entry = LocalDate.parse("2026-09-01").atStartOfDay(zone).toInstant().toEpochMilli()
        val limit = LocalDate.parse("2027-03-31").atStartOfDay(zone).toInstant().toEpochMilli()
        // The share of the span already passed: with 211 days from entry to limit and 91 of them
        // gone, about 43.13 %.
        val share = (System.currentTimeMillis() - entry) * 100.0 / (limit - entry)
        val shown = text(a, R.id.space)
        assertTrue(shown, shown.endsWith(" %"))
        // The delta covers the time between the screen's reading of the clock and this one, plus
        // rounding to two decimals.
        assertEquals(share, shown.removeSuffix(" %").toDouble(), 0.02)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the bar's animation
        // The bar shows the share truncated to a whole percent.
        assertEquals(share.toInt(), a.view<ProgressBar>(R.id.progressBar).progress)
        // Days are counted between local dates, so the result does not depend on the hour the test
        // runs.
        val days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-03-31"))
        assertEquals("(quedan $days días)", text(a, R.id.space2))

        val noLimit = openBatch("P26-0102")
        // Without a limit date there is no span, so the share shows as zero.
        assertEquals("Sin vencimiento", text(noLimit, R.id.slot_date_limit))
        assertEquals("0.00 %", text(noLimit, R.id.space))
        assertEquals("RECEPCIÓN", text(noLimit, R.id.state))

        // an entry date that can't be read: the spinner ends
        storeBatch("J26-0101") { it.entry_date = "" }
        // Built directly because openBatch waits for a product name and a menu rule, and this
        // batch can't be read in full.
        val a2 = Robolectric.buildActivity(BatchMainActivity::class.java,
            Intent(context, BatchMainActivity::class.java).putExtra("batch", "J26-0101")).setup().get()
        waitFor("the spinner gone") { a2.view<View>(R.id.loadingFragmentBatch).visibility == View.GONE }
        // The content shows once the spinner has gone.
        assertEquals(View.VISIBLE, a2.view<View>(R.id.batchScroll).visibility)
    }

    @Test
    fun menuFollowsPermsLastStateAndStatus() {
        login()
        // For the default user J26-0101 allows a state change, embolado and move, but not oil.
        assertEquals(listOf("newStatus", "newLogEmbolado", "newMove"), enabled(openBatch("J26-0101")))
        assertEquals(listOf("newLogOil", "newMove"), enabled(openBatch("J26-0103")))   // last state
        assertEquals(listOf("newStatus", "newLogEmbolado"), enabled(openBatch("P26-0102"))) // status "1"
        // Logging in again stores the other user's token and permissions.
        login("consulta", "consulta123")
        // With no permission every item stays disabled, which also meets openBatch's wait for at
        // least one disabled item.
        assertEquals(listOf<String>(), enabled(openBatch("J26-0101")))
    }

    @Test
    fun activityTabListsTheOrdersLogsSearchesAndRefreshesFromLogs() {
        login()
        val a = openBatch("J26-0101")
        // The two stored logs of this batch, in the order the list shows them.
        assertEquals(listOf("Segundo embolado", "Embolado completo"), logTexts(a, 2))

        // a log added in the stand-in meanwhile, as another device would
        post("batch/log/add/", """{"manufacturing_order":5101,"issue_date":"2026-12-01","type_log":"3","text":"Aceite nuevo","units":10}""")
        // Pull-to-refresh asks first; only a SÍ answer runs the sync that brings in the new log.
        pullToRefresh(a.view(R.id.swipeLog))
        assertEquals("¿Desea sincronizar?", yes())
        // The new log is listed first.
        assertEquals(listOf("Aceite nuevo", "Segundo embolado", "Embolado completo"), logTexts(a, 3))

        val search = a.view<SearchView>(R.id.searchLogText)
        search.setQuery("ACEITE", false) // type "Cambio de aceite"
        // Case is ignored, and one of the three rows is left.
        assertEquals(listOf("Aceite nuevo"), logTexts(a, 1))
        search.setQuery("", false)
        // An empty query shows all three rows again.
        assertEquals(3, logTexts(a, 3).size)

        // no logs stored: the empty page fills in on pull-to-refresh
        func.removePref(context, "logs")
        // With no "logs" key stored, the ACTIVIDAD page opens empty.
        val empty = openBatch("J26-0101")
        assertEquals(0, logTexts(empty, 0).size)
        pullToRefresh(empty.view(R.id.swipeLog))
        assertEquals("¿Desea sincronizar?", yes())
        // The sync stores the logs again and the page fills with all three.
        assertEquals(3, logTexts(empty, 3).size)
    }

    @Test
    fun advanceStateSendsNextStateSyncsAndShowsTheNewState() {
        login()
        val a = openBatch("J26-0101")
        // NO leaves the state and puts the menu back as it was before the question
        click(a, R.id.newStatus)
        // While the question is open, every item is disabled.
        assertEquals(listOf<String>(), enabled(a))
        assertEquals("¿Desea FINALIZAR SECADERO del lote J26-0101?", answer(DialogInterface.BUTTON_NEGATIVE))
        waitFor("the menu put back") { enabled(a) == listOf("newStatus", "newLogEmbolado", "newMove") }
        assertEquals("SECADERO", standInBatch("J26-0101").state)
        click(a, R.id.newStatus)
        assertEquals("¿Desea FINALIZAR SECADERO del lote J26-0101?", yes())
        waitFor("the new state shown") { text(a, R.id.state) == "BODEGA" }
        assertEquals("BODEGA", standInBatch("J26-0101").state)
        // now the last state: only oil (and move) stay enabled
        waitFor("the menu re-checked") { enabled(a) == listOf("newLogOil", "newMove") }

        // after a turn of the device the restored page shows the new state too
        val turned = openBatch("P26-0102", turned = true)
        // This screen was rebuilt from saved state, so the check covers a restored page.
        click(turned, R.id.newStatus)
        assertEquals("¿Desea FINALIZAR RECEPCIÓN del lote P26-0102?", yes())
        waitFor("the new state shown") { text(turned, R.id.state) == "SALADO" }
    }

    @Test
    fun emboladoFormChecksUnitsSendsTheLogAndRefreshesTheList() {
        login()
        val a = openBatch("J26-0101")
        // Counted first, so that drop(before) below leaves only the log this form adds.
        val before = api.sync().logs.size
        click(a, R.id.newLogEmbolado)
        val f = form(a, "FormLog")
        // Opening the form switches the pager to ACTIVIDAD.
        assertEquals(1, a.view<ViewPager2>(R.id.viewPagerBatchMain).currentItem) // ACTIVIDAD shown
        assertEquals(2, logTexts(a, 2).size)
        val v = f.requireView()
        val units = v.findViewById<TextView>(R.id.udLog)
        // The form starts with all 100 units of the batch.
        assertEquals("100", units.text.toString())
        refusesUnitsOutside1To(100, units, v.findViewById(R.id.aceptFormLog))

        v.findViewById<Slider>(R.id.sliderLog).value = 30f
        // Moving the slider writes the same whole number into the units field.
        assertEquals("30", units.text.toString())
        v.findViewById<TextView>(R.id.logText).text = "Tercer embolado"
        v.findViewById<View>(R.id.aceptFormLog).performClick()
        // The message names the units and the batch and warns that the step can't be undone.
        assertEquals("¿Está seguro de embolar 30 unidades del lote J26-0101?\n\nEsta operación tiene efecto inmediato y NO SE PUEDE DESHACER", yes())
        waitFor("the form closed") { f.dialog?.isShowing != true }
        val added = api.sync().logs.drop(before)
        assertEquals(1, added.size)
        assertEquals(listOf(5101, "4", 30.0, "Tercer embolado"),
            added[0].let { listOf(it.manufacturing_order, it.type_log, it.units, it.text) })
        // The list refreshes on its own, with the new log first.
        assertEquals(listOf("Tercer embolado", "Segundo embolado", "Embolado completo"), logTexts(a, 3))
    }

    @Test
    fun oilFormWhenTheApiFailsToastsAndKeepsWholeUnits() {
        login()
        val a = openBatch("J26-0103")
        // the log is saved but logs/ fails: a toast, and the form closes
        val count = api.sync().logs.size
        // The key is the request path with its leading slash, unlike the endpoints given to
        // func.getAPI.
        api.broken["/logs/"] = 503
        click(a, R.id.newLogOil)
        val saved = form(a, "FormLog")
        saved.requireView().findViewById<View>(R.id.aceptFormLog).performClick()
        yes()
        toast("Error al sincronizar cambios\nVuelva a sincronizar")
        waitFor("the form closed") { saved.dialog?.isShowing != true }
        assertEquals(count + 1, api.sync().logs.size)

        // the API down: a toast, and the form shows again
        val before = api.sync().logs.toList()
        click(a, R.id.newLogOil)
        val f = form(a, "FormLog")
        api.stop()
        f.requireView().findViewById<View>(R.id.aceptFormLog).performClick()
        // The oil form starts with 50 units for J26-0103.
        assertTrue(yes().startsWith("¿Está seguro de aplicar aceite a 50 unidades del lote J26-0103?"))
        toast("ERROR en el proceso\nInténtelo más tarde")
        waitFor("the form shown again") { f.requireView().findViewById<View>(R.id.formLogLayout).visibility == View.VISIBLE }
        assertTrue(f.dialog!!.isShowing)
        assertEquals(before, api.sync().logs.toList())
        // Cancel closes the form before the next case.
        f.requireView().findViewById<View>(R.id.cancelFormLog).performClick()

        // a batch with a part unit: the form offers whole units only
        storeBatch("J26-0103") { it.units_real = 12.5 }
        click(a, R.id.newLogOil)
        val part = form(a, "FormLog").requireView()
        val slider = part.findViewById<Slider>(R.id.sliderLog)
        // A drawing pass makes the slider check its value against its range and step and throw on
        // a value they don't allow; 12.5 units leave 12 whole ones.
        slider.draw(Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)))
        assertEquals(12f, slider.value)
        assertEquals("12", part.findViewById<TextView>(R.id.udLog).text.toString())
    }

    @Test
    fun moveFormFillsPlacesChecksUnitsMovesAndShowsTheNewPlace() {
        login()
        val a = openBatch("J26-0101")
        val before = api.sync().batch_locations.toList()
        click(a, R.id.newMove)
        val f = form(a, "FormMove")
        val v = f.requireView()
        val origin = v.findViewById<Spinner>(R.id.originMoveSelector)
        val dest = v.findViewById<Spinner>(R.id.destinationMoveSelector)
        // J26-0101 lies in two places, so it has two origins.
        waitFor("origins") { origin.adapter?.count == 2 }
        // Each origin shows the units held there.
        assertEquals("NAVE 2/SALA C/RACK 1 (40.0 ud.)", origin.adapter.getItem(1))
        origin.setSelection(1, false)
        val units = v.findViewById<TextView>(R.id.udMove)
        // Choosing an origin sets the units to what it holds, here 40.
        waitFor("origin 2 selected") { units.text.toString() == "40" }
        // Of the four racks only the chosen origin is left out; the other place that already holds
        // the batch stays a destination.
        waitFor("destinations") { dest.adapter?.count == 3 }
        assertEquals(listOf("NAVE 1/SALA A/RACK 1", "NAVE 1/SALA A/RACK 2", "NAVE 1/SALA B/RACK 1"),
            (0 until 3).map { dest.adapter.getItem(it) })
        dest.setSelection(2, false)
        // Read from the fragment, so the form itself has taken the choice.
        waitFor("destination 3 selected") { (f as FormMoveFragment).positionDestinationSelected == 2 }

        // no more than the origin holds, though the batch holds 100
        refusesUnitsOutside1To(40, units, v.findViewById(R.id.aceptFormMove))
        // A refused move sends nothing.
        assertEquals(before, api.sync().batch_locations.toList())

        units.text = "15"
        v.findViewById<View>(R.id.aceptFormMove).performClick()
        assertTrue(yes().startsWith("¿Está seguro de mover 15 unidades del lote J26-0101 a NAVE 1/SALA B/RACK 1?"))
        waitFor("the form closed") { f.dialog?.isShowing != true }
        // The origin drops from 40 to 25 and a new row holds 15; with 60 in the other place the
        // batch still totals 100.
        val held = api.sync().batch_locations.filter { it.batch == 101 }.map { it.location to it.units }
        assertEquals(listOf(3 to 60.0, 9 to 25.0, 6 to 15.0), held)
        // The new place is appended to the end of the places text.
        waitFor("the new place shown") {
            text(a, R.id.locations) == "NAVE 1/SALA A/RACK 1, NAVE 2/SALA C/RACK 1, NAVE 1/SALA B/RACK 1"
        }
    }

    @Test
    fun batchIntentOfTheManifestOpensTheSingleBatchScreen() {
        login()
        for (b in api.sync().batch.filter { it.batch_text in listOf("J26-0101", "P26-0102") }) {
            val batch = b.batch_text
            val intent = Intent("com.meltetec.ids.BATCH").putExtra("batch", batch)
            // The class is found through the package manager, so this follows what the manifest
            // declares for the action.
            val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            intent.setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<out Activity>
            val a = Robolectric.buildActivity(cls, intent).setup().get()
            // This screen has its own toolbar, whose title becomes the batch text once loaded.
            waitFor("$batch shown") { a.view<MaterialToolbar>(R.id.topAppBarBatchSingle).title == batch }
            assertEquals(listOf(b.state, b.customer_name, b.locations, b.notes),
                listOf(R.id.state, R.id.customer, R.id.locations, R.id.notes).map { text(a, it) })
            assertTrue(text(a, R.id.productName).startsWith(b.product_name + "\n("))
            // The days shown match the batch's expired_days field.
            assertEquals("(quedan ${b.expired_days} días)", text(a, R.id.space2))
        }
        // a batch that isn't stored: the spinner ends
        val intent = Intent("com.meltetec.ids.BATCH").setClass(context, BatchActivity::class.java).putExtra("batch", "X99-0000")
        val unknown = Robolectric.buildActivity(BatchActivity::class.java, intent).setup().get()
        // A text with no stored batch still ends the loading state.
        waitFor("the spinner gone") { unknown.view<View>(R.id.loadingBatch).visibility == View.GONE }
    }
}
