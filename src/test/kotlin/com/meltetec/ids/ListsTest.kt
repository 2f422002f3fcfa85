/*
 * Opens each list through the Intent that MainActivity or a tapped row starts, as Android would,
 * and reads the rows by laying the RecyclerView out by hand. The Ids table lets the same helpers
 * (open, names, search, tap) serve all three picker activities, and settle waits and then asserts,
 * so a failure shows the last value reached. The expiry tests set func.dateExpiresStart and
 * dateExpiresEnd directly before opening a list; AppTest zeroes them before each test.
 */
package com.meltetec.ids

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.meltetec.ids.data.CustomerJSON
import com.meltetec.ids.functions.func
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

/** The customer, location and batch lists, their pull-to-refresh and the expiry filter on them. */
class ListsTest : AppTest() {
    /**
     * The view ids that each picker uses for the same roles.
     */
    private class Ids(val list: Int, val loading: Int, val toolbar: Int, val search: Int, val expires: Int)

    private val ids: Map<Class<*>, Ids> = mapOf(
        CustomerPickerActivity::class.java to Ids(R.id.selectorCustomers, R.id.loadingCustomerPicker, R.id.topAppBarCustomer, R.id.searchCustomerText, R.id.expires_customer),
        LocationPickerActivity::class.java to Ids(R.id.selectorLocations, R.id.loadingLocationPicker, R.id.topAppBarLocation, R.id.searchLocationText, R.id.expires_location),
        BatchPickerActivity::class.java to Ids(R.id.selectorBatchs, R.id.loadingBatchPicker, R.id.topAppBarBatch, R.id.searchBatchText, R.id.expires_batch))

    /**
     * getValue throws for any other activity, so these helpers serve the three pickers only.
     */
    private val Activity.ids get() = this@ListsTest.ids.getValue(javaClass)
    private val Activity.list get() = view<RecyclerView>(ids.list)
    private val Activity.toolbar get() = view<MaterialToolbar>(ids.toolbar)
    private val Activity.barTitle get() = toolbar.title.toString()

    /** Waits until [actual] gives [expected], then asserts it (so a failure shows what it gave). */
    private fun <T> settle(expected: T, actual: () -> T) {
        /**
         * A timeout is swallowed so the assertEquals below reports the value actually reached.
         */
        try { waitFor("$expected") { actual() == expected } } catch (_: AssertionError) {}
        assertEquals(expected, actual())
    }

    /** Starts the activity the intent names, as Android would, and waits for its list to load ([listed]: and be built). */
    @Suppress("UNCHECKED_CAST")
    private fun <A : Activity> open(intent: Intent, listed: Boolean = true): A {
        // The class comes from the Intent's component, which the Intents from press and tap carry.
        val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup().get()
        waitFor("the list of ${a.javaClass.simpleName}") {
            // Loaded means the spinner is INVISIBLE, not GONE; listed = false also accepts a list
            // with no adapter, as when nothing is stored.
            a.view<View>(a.ids.loading).visibility == View.INVISIBLE && (a.list.adapter != null || !listed)
        }
        return a
    }

    private fun RecyclerView.row(i: Int): View {
        // The 40000-pixel height gets every row of these lists bound, so
        // findViewHolderForAdapterPosition finds any index.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 40000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id that the ImageView's drawable was created from.
     */
    private fun View.pic(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Lays the list out once per row, which is acceptable for these short lists.
     */
    private fun RecyclerView.column(id: Int) = (0 until adapter!!.itemCount).map { row(it).text(id) }
    /**
     * Each picker has its own name view.
     */
    private fun Activity.names() = list.column(mapOf<Class<*>, Int>(CustomerPickerActivity::class.java to R.id.customerName,
        LocationPickerActivity::class.java to R.id.locationName, BatchPickerActivity::class.java to R.id.batchName).getValue(javaClass))

    /** Types into the list's search box, then waits for the filtered rows and the title. */
    private fun Activity.search(query: String, names: List<String>, title: String) {
        view<SearchView>(ids.search).setQuery(query, false)
        // Rows and title are compared as one pair, so both have to settle.
        settle(names to title) { names() to this.barTitle }
    }

    private fun tap(a: Activity, row: Int): Intent {
        a.list.row(row).performClick()
        return nextActivity(a)
    }

    /**
     * Local midnight of the date, the same form that func keeps its bounds in.
     */
    private fun day(date: String) = LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private val jamones = "Jamones Ibéricos Sánchez S.L."
    private val embutidos = "Embutidos La Sierra S.A."
    private val carnicas = "Cárnicas Hermanos Martín S.L."
    /**
     * Tree order: each place is followed by the places under it, so RACK 1 appears three times
     * under different parents.
     */
    private val allLocations = listOf("NAVE 1", "NAVE 1/SALA A", "RACK 1", "RACK 2", "NAVE 1/SALA B", "RACK 1", "NAVE 2", "NAVE 2/SALA C", "RACK 1")
    /**
     * The order in which the unfiltered batch list shows them.
     */
    private val allBatches = listOf("P26-0104", "P26-0102", "O26-0105", "J26-0103", "J26-0101", "J25-0106")

    @Test
    fun customersShowCountsUnitsAndPicturesSearchByNameAndOpenTheirBatchesWithTheUnitTotal() {
        val main = login()
        val list = open<CustomerPickerActivity>(press(main, R.id.clientes))
        assertEquals(listOf(jamones, embutidos, carnicas) to "CLIENTES (3)", list.names() to list.barTitle)
        val details = listOf(R.id.customerDetails1, R.id.customerDetails2, R.id.customerDetails3, R.id.customerDetails4)
        val first = list.list.row(0)
        // Three places give the plural; the third row's single place gives "ubicación". The
        // leading spaces are part of the text.
        assertEquals(listOf("Jamones: 100", "Paletas: 80", " 2 lotes", " 3 ubicaciones"), details.map { first.text(it) })
        assertEquals(listOf(R.drawable.product_ham, R.drawable.product_shoulder), listOf(R.id.picProd1, R.id.picProd2).map { first.pic(it) })
        // A customer with two products leaves the third picture hidden.
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.picProd3).visibility)
        val third = list.list.row(2)
        assertEquals(listOf("Jamones: 0", "Paletas: 0", " 2 lotes", " 1 ubicación"), details.map { third.text(it) })
        assertEquals(listOf(R.drawable.product_ham, R.drawable.product_other), listOf(R.id.picProd1, R.id.picProd2).map { third.pic(it) })

        // The search ignores case: "IBÉRICOS" and "sierra" both match.
        list.search("IBÉRICOS", listOf(jamones), "CLIENTES (1)")
        list.search("", listOf(jamones, embutidos, carnicas), "CLIENTES (3)")
        list.search("sierra", listOf(embutidos), "CLIENTES (1)")

        // Row 0 of the filtered list is the one customer left, so the Intent carries its name and
        // its "in" value.
        val intent = tap(list, 0)
        assertEquals(listOf(BatchPickerActivity::class.java.name, "customer", "2", embutidos),
            listOf(intent.component!!.className, intent.getStringExtra("from"), intent.getStringExtra("in"), intent.getStringExtra("header")))
        val batches = open<BatchPickerActivity>(intent)
        assertEquals(listOf("P26-0104", "J26-0103") to "LOTES (2)", batches.names() to batches.barTitle)
        assertEquals(embutidos, batches.view<TextView>(R.id.headerText).text.toString())
        // From a customer the row leaves out the customer's name.
        assertEquals("Paleta\n(5.50 kg/ud)", batches.list.row(0).text(R.id.batchDetails3))
        // A search from a customer adds the unit total of the rows left, here 50 u. for P26-0104;
        // the unfiltered title has none.
        batches.search("p26", listOf("P26-0104"), "LOTES (1) (50 u.)")
        batches.search("", listOf("P26-0104", "J26-0103"), "LOTES (2)")

        // A customer with no products (all its batches gone) shows no pictures and still opens its batches.
        store("customers", Array<CustomerJSON>::class.java) { it[2].products = "" }
        val again = open<CustomerPickerActivity>(press(main, R.id.clientes))
        assertEquals(View.INVISIBLE, again.list.row(2).findViewById<View>(R.id.picProd1).visibility)
        // The batches still open, with this customer's "in" value.
        assertEquals("3", tap(again, 2).getStringExtra("in"))
    }

    @Test
    fun locationsShowTheTreeWithCountsSearchByPathAndOpenTheBatchesInAndUnderTheLocation() {
        val list = open<LocationPickerActivity>(press(login(), R.id.ubicaciones))
        assertEquals(allLocations to "UBICACIONES (9)", list.names() to list.barTitle)
        // Depth markers: none at the top level, a corner for the second level, a corner and a dash
        // for a rack.
        assertEquals(listOf("", "└", "└─", "└─", "└", "└─", "", "└", "└─"), list.list.column(R.id.marginLeft))
        // One picture per level, in the same order.
        val (nave, sala, rack) = listOf(R.drawable.icon079_warehouse, R.drawable.icon070_warehouse, R.drawable.icon002_warehouse)
        assertEquals(listOf(nave, sala, rack, rack, sala, rack, nave, sala, rack),
            (0 until 9).map { list.list.row(it).pic(R.id.picLocation) })
        val details = listOf(R.id.locationDetails1, R.id.locationDetails2, R.id.locationDetails3, R.id.locationDetails4)
        val nave1 = list.list.row(0)
        // 110 + 130 = 240, counted over the places under NAVE 1 too.
        assertEquals(listOf("Jamones: 110\nPaletas: 130", "TOTAL: 240", " 4 lotes", " 2 clientes"), details.map { nave1.text(it) })
        val rack2 = list.list.row(3)
        // A single batch and a single customer give the singular words.
        assertEquals(listOf("Jamones: 0\nPaletas: 80", "TOTAL: 80", " 1 lote", " 1 cliente"), details.map { rack2.text(it) })

        // The search matches the whole path, so both racks of SALA A are kept although their own
        // names don't contain it.
        list.search("sala a", listOf("NAVE 1/SALA A", "RACK 1", "RACK 2"), "UBICACIONES (3)")
        list.search("", allLocations, "UBICACIONES (9)")

        val intent = tap(list, 0)
        // Six ids: NAVE 1 and the five places listed under it.
        assertEquals(listOf(BatchPickerActivity::class.java.name, "location", "1,2,3,4,5,6", "NAVE 1"),
            listOf(intent.component!!.className, intent.getStringExtra("from"), intent.getStringExtra("in"), intent.getStringExtra("header")))
        val batches = open<BatchPickerActivity>(intent)
        // P26-0104 lies in two racks under NAVE 1 and is listed once; J26-0101 also lies in NAVE 2.
        assertEquals(listOf("P26-0104", "P26-0102", "J26-0103", "J26-0101") to "LOTES (4)", batches.names() to batches.barTitle)
        // From a location the search also looks at the customer's name, and the title has no unit total.
        batches.search("sierra", listOf("P26-0104", "J26-0103"), "LOTES (2)")
    }

    @Test
    fun allBatchesAreSortedSearchableAndATapOpensTheBatch() {
        val list = open<BatchPickerActivity>(press(login(), R.id.searchbatch))
        assertEquals(allBatches to "LOTES (6)", list.names() to list.barTitle)
        // There is no header when the list is opened from neither a customer nor a place.
        assertEquals(View.GONE, list.view<View>(R.id.headerText).visibility)
        val cols = listOf(R.id.batchDetails1, R.id.batchDetails2, R.id.batchDetails3, R.id.batchDetails5)
        val j0101 = list.list.row(4)
        assertEquals(listOf("100 u.", "NAVE 1/SALA A/RACK 1, NAVE 2/SALA C/RACK 1\n(SECADERO)", "Jamón\n(10.00 kg/ud)\n$jamones", "1,000.00 kg"),
            cols.map { j0101.text(it) })
        assertEquals(R.drawable.product_ham, j0101.pic(R.id.picProduct))
        // Row 5 shows this notice in place of its location.
        assertEquals("*** En proceso de expedición ***", list.list.row(5).text(R.id.batchDetails2))
        assertEquals("(2 N/C)", list.list.row(1).text(R.id.batchDetails4))

        // "jamón" matches the product name, with case ignored.
        list.search("jamón", listOf("J26-0103", "J26-0101", "J25-0106"), "LOTES (3)")
        list.search("", allBatches, "LOTES (6)")
        // "rack 2" matches the location text.
        list.search("rack 2", listOf("P26-0102"), "LOTES (1)")

        val intent = tap(list, 0)
        // A tapped batch opens BatchMainActivity with the batch text as its extra.
        assertEquals(BatchMainActivity::class.java.name to "P26-0102", intent.component!!.className to intent.getStringExtra("batch"))
    }

    @Test
    fun pullToRefreshAsksThenSyncsAndTheListShowsTheChange() {
        val list = open<BatchPickerActivity>(press(login(), R.id.searchbatch))
        assertEquals("NAVE 1/SALA A/RACK 2\n(RECEPCIÓN)", list.list.row(1).text(R.id.batchDetails2))

        post("batch/state/next/", """{"manufacturing_order":5102}""")
        pullToRefresh(list.view(R.id.swipeBatchs))
        assertEquals("¿Desea sincronizar?", yes())
        // settle is used because the sync ends on another thread after the answer.
        settle("NAVE 1/SALA A/RACK 2\n(SALADO)") { list.list.row(1).text(R.id.batchDetails2) }
        // The refresh keeps the order and the count.
        assertEquals(allBatches to "LOTES (6)", list.names() to list.barTitle)
    }

    @Test
    fun listsThatFoundNothingStoredFillInOnPullToRefresh() {
        api.broken["/batch/sync/"] = 503
        val main = login() // its first sync fails
        func.dateExpiresEnd = day("2026-12-10") // with a filter the batch list can't load either
        // Each list's rows and title under the filter once the refresh has stored data.
        for ((button, shown) in listOf(R.id.clientes to (listOf(embutidos, carnicas) to "CLIENTES (2)"),
                R.id.ubicaciones to (listOf("NAVE 1/SALA B/RACK 1") to "UBICACIONES (1)"),
                R.id.searchbatch to (listOf("J26-0103", "J25-0106") to "LOTES (2)"))) {
            val list = open<Activity>(press(main, button), listed = false)
            // With nothing stored, no adapter is set.
            assertEquals(null, list.list.adapter)
            // The list's parent is its SwipeRefreshLayout.
            pullToRefresh(list.list.parent as SwipeRefreshLayout)
            assertEquals("¿Desea sincronizar?", yes())
            settle(shown) { list.names() to list.barTitle }
            func.removePref(context, "batch") // nothing stored again for the next list
            func.removePref(context, "customers")
            func.removePref(context, "locations")
        }
    }

    @Test
    fun expiryFilterKeepsBatchesWithALimitInsideTheBoundsOnAllThreeLists() {
        val main = login()
        // The Intents are taken once and reused for every case.
        val customers = press(main, R.id.clientes)
        val locations = press(main, R.id.ubicaciones)
        val batches = press(main, R.id.searchbatch)
        val r1 = "NAVE 1/SALA A/RACK 1"; val rb = "NAVE 1/SALA B/RACK 1"; val rc = "NAVE 2/SALA C/RACK 1"

        fun case(start: String?, end: String?, cust: List<String>, locs: List<String>, bats: List<String>, icon: Int, firstCustomersBatches: List<String>) {
            // A null bound becomes 0, the value that means none.
            func.dateExpiresStart = start?.let(::day) ?: 0
            func.dateExpiresEnd = end?.let(::day) ?: 0
            val c = open<CustomerPickerActivity>(customers)
            val l = open<LocationPickerActivity>(locations)
            val b = open<BatchPickerActivity>(batches)
            // Names the case in each failure message.
            val what = "$start..$end"
            assertEquals(what, listOf(cust, locs, bats), listOf(c.names(), l.names(), b.names()))
            assertEquals(what, listOf("CLIENTES (${cust.size})", "UBICACIONES (${locs.size})", "LOTES (${bats.size})"), listOf(c.barTitle, l.barTitle, b.barTitle))
            // All three toolbars show the same filter icon.
            assertEquals(what, listOf(icon, icon, icon), listOf(c, l, b).map { shadowOf(it.toolbar.menu.findItem(it.ids.expires).icon).createdFromResId })
            // With an end date the rows keep only the name: no unit and count details.
            val shown = if (end == null) View.VISIBLE else View.GONE
            assertEquals(what, listOf(shown, shown), listOf(c.list.row(0).findViewById<View>(R.id.layCusJampal).visibility,
                l.list.row(0).findViewById<View>(R.id.layLocJampal).visibility))
            // The customer's batches follow the same filter.
            assertEquals(what, firstCustomersBatches, open<BatchPickerActivity>(tap(c, 0)).names())
        }

        // The icon shown while an end bound is set.
        val date = R.drawable.ic_date_range_white
        // Up to a date: earlier batches too, the end day itself included; no batch without a limit date
        // (P26-0102, the only one in RACK 2, and O26-0105).
        case(null, "2026-12-10", listOf(embutidos, carnicas), listOf(rb), listOf("J26-0103", "J25-0106"), date, listOf("J26-0103"))
        // Between two dates, both days included (J25-0106 on the first, J26-0101 on the last).
        case("2026-12-10", "2027-03-31", listOf(jamones, carnicas), listOf(r1, rc), listOf("J26-0101", "J25-0106"), date, listOf("J26-0101"))
        // A start alone is no filter.
        case("2027-01-01", null, listOf(jamones, embutidos, carnicas), allLocations, allBatches, R.drawable.ic_calendar_today_white, listOf("P26-0102", "J26-0101"))
    }

    @Test
    fun theToolbarExpiryItemClearsTheFilterAndTheListFollows() {
        // Set before the list opens, so the list loads already filtered.
        func.dateExpiresEnd = day("2026-12-10")
        val list = open<BatchPickerActivity>(press(login(), R.id.searchbatch))
        assertEquals(listOf("J26-0103", "J25-0106") to "LOTES (2)", list.names() to list.barTitle)

        list.toolbar.menu.performIdentifierAction(R.id.expires_batch, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first option, which clears the filter.
        shadowOf(dialog.listView).performItemClick(0)
        settle(allBatches to "LOTES (6)") { list.names() to list.barTitle }
        // The end bound is back to 0, so no filter remains.
        assertEquals(0L, func.dateExpiresEnd)
        // The no-filter icon shows again.
        assertEquals(R.drawable.ic_calendar_today_white, shadowOf(list.toolbar.menu.findItem(R.id.expires_batch).icon).createdFromResId)
    }
}
