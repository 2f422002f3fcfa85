/*
 * Shows a searchable list of batches parsed from JSON kept in preferences, narrowed by the "from"
 * and "in" extras of the starting intent and, optionally, by an expiry-date range held in func.
 * onCreate shows the loading state and runs loadBatchs on an IO coroutine. loadBatchs wires the
 * search and swipe listeners, gets its rows from batchWhere and builds the adapter on the UI
 * thread. Later reloads go through refreshBatchs, which replaces the adapter's list. All view
 * changes are posted with runOnUiThread, and loadingState hides the list and search field while a
 * load runs.
 */
package com.meltetec.ids

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.meltetec.ids.adapters.BatchAdapter
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.BatchLocationJSON
import com.meltetec.ids.data.LocationJSON
import com.meltetec.ids.functions.func
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BatchPickerActivity : AppCompatActivity() {

    /**
     * These three are assigned together inside a UI-thread post in loadBatchs, and refreshBatchs
     * checks viewAdapter to tell whether the list was ever built.
     */
    private lateinit var viewAdapter: BatchAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout's MaterialToolbar takes the place of the default action bar, which is hidden.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_batch_picker)

        findViewById<MaterialToolbar>(R.id.topAppBarBatch).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.expires_batch -> {
                    // The lambda given to func.filtraVencimientos reloads through refreshBatchs on
                    // an IO coroutine, so batchWhere reads the current func.dateExpiresStart and
                    // dateExpiresEnd.
                    func.filtraVencimientos(this, supportFragmentManager)
                    {
                        loadingState(true)
                        lifecycleScope.launch(Dispatchers.IO) {
                            try{ refreshBatchs() }catch (_: Exception){}
                        }
                    }
                    true
                }
                else -> {
                    false
                }
            }
        }

        findViewById<MaterialToolbar>(R.id.topAppBarBatch).setNavigationOnClickListener {
            try
            {
                // CLEAR_TOP returns to an existing MainActivity in the back stack and finishes the
                // activities above it, including this one.
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } catch (_:Exception){ }
        }

        loadingState(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try{ loadBatchs() }catch (_:Exception){}
        }

    }

    private fun loadBatchs()
    {
        try {
            // The menu icon is read from func.iconVencimientos on every load, so it follows
            // whatever func holds at that moment.
            runOnUiThread{findViewById<MaterialToolbar>(R.id.topAppBarBatch).menu.findItem(R.id.expires_batch).setIcon(func.iconVencimientos)}
            val title = intent.getStringExtra("header")

            findViewById<SearchView>(R.id.searchBatchText).setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    // Scrolling to the top first keeps the first match in view as the filter
                    // shrinks the list. Trimming means leading or trailing spaces do not affect
                    // matching.
                    recyclerView.scrollToPosition(0)
                    viewAdapter.filter.filter(newText.trim())
                    return false
                }
            })

            findViewById<SwipeRefreshLayout>(R.id.swipeBatchs).setOnRefreshListener {
                // Yes shows the loading state and calls batch/sync/. Both callbacks given to
                // func.getAPI call refreshBatchs, so the list reloads whichever one runs. No only
                // stops the pull-to-refresh spinner.
                func.msjYesNo(this, "SINCRONIZACIÓN", "¿Desea sincronizar?",
                    {
                        loadingState(true)
                        lifecycleScope.launch(Dispatchers.IO) {
                            func.getAPI(applicationContext ,"batch/sync/","", {refreshBatchs()}, {refreshBatchs()})
                        }
                    }, {  findViewById<SwipeRefreshLayout>(R.id.swipeBatchs).isRefreshing = false  })
            }

            val batchsdata = batchWhere()
            runOnUiThread{
                findViewById<TextView>(R.id.headerText).text = title
                findViewById<MaterialToolbar>(R.id.topAppBarBatch).title = "LOTES (${batchsdata.size})"
            }
            try {
                runOnUiThread{
                    // These assignments run inside the post, so viewAdapter is initialized only
                    // once the UI thread runs this block.
                    viewManager = LinearLayoutManager(this)
                    viewAdapter = BatchAdapter(batchsdata, this)
                    recyclerView = findViewById<RecyclerView>(R.id.selectorBatchs).apply {
                        // use this setting to improve performance if you know that changes
                        // in content do not change the layout size of the RecyclerView
                        setHasFixedSize(false)

                        addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
                        // use a linear layout manager
                        layoutManager = viewManager
                        // specify an viewAdapter
                        adapter = viewAdapter
                    }
                }

            } catch (e: Exception){
                println(e.message)
            }
        }catch (_:Exception){}finally { loadingState(false) }
    }

    fun refreshBatchs()
    {
        // If loadBatchs could not build the list, this builds it now.
        if (!::viewAdapter.isInitialized) return loadBatchs()
        runOnUiThread{findViewById<MaterialToolbar>(R.id.topAppBarBatch).menu.findItem(R.id.expires_batch).setIcon(func.iconVencimientos)}
        try
        {
            val batchsdata = batchWhere()
            // The count in the title is taken after all filters and before any search text narrows
            // the list.
            changeTitle("LOTES (${batchsdata.size})")
            runOnUiThread{
                // The adapter's list is replaced in place on the UI thread.
                viewAdapter.dataSet.clear()
                viewAdapter.dataSet.addAll(batchsdata.toCollection(ArrayList()))
                // Any row may have changed, so every row is rebound instead of reporting single
                // inserts or removals.
                viewAdapter.notifyDataSetChanged()
            }
        }catch (_:Exception){} finally { loadingState(false) }
    }

    /**
     * Holds the "from" extra read by the most recent batchWhere call.
     */
    var from = ""
    private fun batchWhere(): ArrayList<BatchJSON> {
        var batchData = ArrayList<BatchJSON>()
        // The "from" extra is required. The !! throws before the try, so batchWhere ends with an
        // exception that its callers' catch blocks absorb.
        from = intent.getStringExtra("from")!!
        try
        {
            when (from) {
                "customer" -> {
                    val batchs = func.getPref(this, "batch")
                    val batchJSON = Gson().fromJson(batchs, Array<BatchJSON>::class.java)
                    batchData = ArrayList<BatchJSON>()
                    for (v in batchJSON) {
                        val customer = v.customer
                        val customerIn = intent.getStringExtra("in")
                        // Only batches whose customer equals the numeric "in" extra are kept. With
                        // no "in" the list stays empty, and a non-numeric "in" throws, is caught
                        // below and also leaves it empty.
                        if (customerIn != null && customer == customerIn.toInt()) batchData.add(v)
                    }
                    // Both sorts are stable, so the second one sets the order: batch_text
                    // descending, with batch_year descending only breaking ties. For example,
                    // texts B, A, B with years 1, 2, 3 end as B(3), B(1), A(2).
                    batchData = batchData.sortedByDescending { it.batch_year }.sortedByDescending { it.batch_text } .toCollection(ArrayList())
                }
                "location" -> {
                    val locations = func.getPref(this, "locations")
                    val locationsData = Gson().fromJson(locations, Array<LocationJSON>::class.java)
                    val locationIds = ArrayList<Int>()
                    for (loc in locationsData) locationIds.add(loc.location)
                    // For example, "in" of "3, 5,8" with stored locations 3 and 8 gives
                    // locationSelected [3, 8]. A non-numeric entry throws and leaves the list
                    // empty.
                    val inLocations = intent.getStringExtra("in")!!.split(",")
                    val locationSelected = ArrayList<Int>()
                    inLocations.forEach { if (locationIds.contains(it.trim().toInt())) locationSelected.add(it.trim().toInt()) }

                    val batchsPref = func.getPref(this, "batch")
                    val batchdata = Gson().fromJson(batchsPref, Array<BatchJSON>::class.java)

                    val batchLocationsPref = func.getPref(this, "batch_locations")
                    val batch_locations = Gson().fromJson(batchLocationsPref, Array<BatchLocationJSON>::class.java)

                    val batch_id_filtered = ArrayList<Int>()
                    val batch_id_filtered2 = ArrayList<Int>()
                    // Collects the batch id of every batch_locations row in a selected location,
                    // so a batch in several selected locations is added more than once. The
                    // membership tests below are unaffected by the repeats.
                    batch_locations.toCollection(ArrayList<BatchLocationJSON>()).asSequence()
                        .filter { locationSelected.contains(it.location) }.toCollection(ArrayList<BatchLocationJSON>())
                        .forEach{ batch_id_filtered.add(it.batch) }
                    batchdata.toCollection(ArrayList<BatchJSON>()).forEach{ if (batch_id_filtered.contains(it.batch)) batch_id_filtered2.add(it.batch) }
                    batchData = batchdata.filter { it.batch in batch_id_filtered2 }.sortedByDescending { it.batch_year }.sortedByDescending { it.batch_text }.toCollection(ArrayList<BatchJSON>())

                }
                else -> {
                    // When "from" matches neither case, the header is hidden and every stored
                    // batch is listed.
                    runOnUiThread{findViewById<TextView>(R.id.headerText).visibility = View.GONE}
                    val batchs = func.getPref(this, "batch")
                    val batchJSON = Gson().fromJson(batchs, Array<BatchJSON>::class.java)
                    batchData = ArrayList<BatchJSON>()
                    batchJSON.forEach { batchData.add(it) }
                    batchData = batchData.sortedByDescending { it.batch_year }.sortedByDescending { it.batch_text } .toCollection(ArrayList())
                }
            }
        }catch (_:Exception){}


        // Expiry filtering runs when both bounds are set or only the end is; a start without an
        // end skips it. Rows are matched by manufacturing order: with A (order 7, in range), B
        // (order 7, no limit) and C (order 9, out of range), both A and B stay and C is dropped.
        if (func.dateExpiresStart != 0L && func.dateExpiresEnd != 0L) {
            val allBatchs = func.getPref(this@BatchPickerActivity, "batch")
            val allBatchsData = Gson().fromJson(allBatchs, Array<BatchJSON>::class.java)
            // The range test covers every stored batch, not just batchData, so an in-range batch
            // outside the current selection still keeps selected batches that share its order.
            val withLimit = allBatchsData.filter { it.slot_date_limit != null }.toCollection(ArrayList())
            val filtered1 = withLimit.filter {
                // slot_date_limit is parsed as yyyy-MM-dd at local midnight and compared with the
                // start in epoch milliseconds. The bound is inclusive.
                Date(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time) >= Date(func.dateExpiresStart) }.toCollection(ArrayList())
            val filtered2 = filtered1.filter {
                Date(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time) <= Date(func.dateExpiresEnd) }.toCollection(ArrayList())
            val orders_ids = filtered2.map{it.manufacturing_order}.toIntArray()
            batchData = batchData.filter { it.manufacturing_order in orders_ids }.toCollection(ArrayList())
        }
        else if (func.dateExpiresEnd != 0L) {
            val allBatchs = func.getPref(this@BatchPickerActivity, "batch")
            val allBatchsData = Gson().fromJson(allBatchs, Array<BatchJSON>::class.java)
            val withLimit = allBatchsData.filter { it.slot_date_limit != null }.toCollection(ArrayList())
            val filtered2 = withLimit.filter {
                Date(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time) <= Date(func.dateExpiresEnd) }.toCollection(ArrayList())
            val orders_ids = filtered2.map{it.manufacturing_order}.toIntArray()
            batchData = batchData.filter { it.manufacturing_order in orders_ids }.toCollection(ArrayList())
        }

        return batchData
    }

    fun onSearchBatchClick(view: View){
        try
        {
            // Expands the search field so it is open for typing.
            runOnUiThread{findViewById<SearchView>(R.id.searchBatchText).isIconified = false}
        }catch (e:Exception){
            println(e.message)
        }
    }
    fun loadingState(active: Boolean){
        try {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.loadingBatchPicker).visibility = if(active) View.VISIBLE else View.INVISIBLE
                findViewById<SwipeRefreshLayout>(R.id.swipeBatchs).visibility = if(active) View.INVISIBLE else View.VISIBLE
                // The pull-to-refresh spinner is stopped in both states.
                findViewById<SwipeRefreshLayout>(R.id.swipeBatchs).isRefreshing = false
                if(!active){
                    try {
                        // When text was present, clearing it reaches onQueryTextChange from
                        // loadBatchs, which resets the adapter filter to show the whole list.
                        findViewById<SearchView>(R.id.searchBatchText).setQuery("", true)
                        findViewById<SearchView>(R.id.searchBatchText).isIconified = true
                        findViewById<SearchView>(R.id.searchBatchText).visibility = View.VISIBLE
                    } catch (e: Exception){ println("ERROOOOOOOR " + e.message) }
                }
                else findViewById<SearchView>(R.id.searchBatchText).visibility = View.INVISIBLE
            }
        }catch (e: Exception){println(e.message)}
    }

    fun changeTitle(title: String) {
        try
        {
            // Posted to the UI thread so refreshBatchs can call it from its IO coroutine.
            runOnUiThread{ (findViewById<MaterialToolbar>(R.id.topAppBarBatch).setTitle(title)) }
        }catch (e:Exception){println(e.message)}
    }
}
