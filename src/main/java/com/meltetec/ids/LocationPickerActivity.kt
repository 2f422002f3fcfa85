/*
 * Shows a searchable list of stored locations, optionally narrowed to those holding batches whose
 * slot date limit falls within the expiry bounds kept in func. onCreate wires the toolbar and runs
 * loadLocations on an IO coroutine; loadLocations attaches the search and swipe listeners and
 * builds the adapter, and later reloads go through refreshLocations, which reuses that adapter.
 * Both read the list through locationWhere and post view changes with runOnUiThread because they
 * run off the main thread. loadingState switches the progress bar, swipe layout and search view
 * together, set true before each load and false in each load's finally.
 */
package com.meltetec.ids

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meltetec.ids.adapters.LocationAdapter
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.BatchLocationJSON
import com.meltetec.ids.data.LocationJSON
import com.meltetec.ids.functions.func
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationPickerActivity : AppCompatActivity() {
    /**
     * These three are assigned only inside the UI-thread block of loadLocations; refreshLocations
     * checks viewAdapter before touching it.
     */
    private lateinit var recyclerView : RecyclerView
    private lateinit var viewAdapter: LocationAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_location_picker)

        findViewById<MaterialToolbar>(R.id.topAppBarLocation).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.expires_location -> {
                    // The callback handed to func.filtraVencimientos reloads on an IO coroutine,
                    // so locationWhere reads the values of func.dateExpiresStart and
                    // dateExpiresEnd current at that moment.
                    func.filtraVencimientos(this, supportFragmentManager) {
                        loadingState(true)
                        lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                refreshLocations()
                            } catch (e: Exception) {
                            }
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
            }
            // Returning false leaves menu items other than expires_location unhandled.
            return@setOnMenuItemClickListener false
        }

        findViewById<MaterialToolbar>(R.id.topAppBarLocation).setNavigationOnClickListener {
            try{
                this.onBackPressed()
            }catch (e: Exception){

            }
        }

        // The progress bar shows from here until the finally in loadLocations hides it.
        loadingState(true)
        lifecycleScope.launch(Dispatchers.IO){
            try{
                loadLocations()
            }catch (e: Exception){

            }
        }
    }

    /**
     * Called on an IO thread. Blocks given to runOnUiThread from here are queued in order, so the
     * loadingState(false) in finally takes effect after the adapter block.
     */
    private fun loadLocations(){
        try {
            runOnUiThread {
                findViewById<MaterialToolbar>(R.id.topAppBarLocation).menu.findItem(R.id.expires_location).setIcon(func.iconVencimientos)
            }
            findViewById<SearchView>(R.id.searchLocationText).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Scrolling to the top first keeps the view from staying at an offset past the
                    // end of a shorter filtered list.
                    recyclerView.scrollToPosition(0);
                    // The text is trimmed, so typing " a " filters the same as "a".
                    viewAdapter.getFilter().filter(newText.trim())
                    return false
                }
            })
            findViewById<SwipeRefreshLayout>(R.id.swipeLocations).setOnRefreshListener {
                // A swipe asks for confirmation first. On yes, both callbacks given to func.getAPI
                // call refreshLocations, so the list reloads and loading ends whichever one runs.
                func.msjYesNo(this, "SINCRONIZACIÓN", "¿Desea sincronizar?", {
                    loadingState(true)
                    lifecycleScope.launch(Dispatchers.IO){
                        func.getAPI(applicationContext, "batch/sync/", "", {
                            refreshLocations()
                        }, {
                            refreshLocations()
                        })
                    }
                }, {
                    // On no, nothing will call loadingState(false), so the spinner started by the
                    // swipe is cleared here.
                    findViewById<SwipeRefreshLayout>(R.id.swipeLocations).isRefreshing = false
                })
            }
            val locations: Array<LocationJSON> = locationWhere()
            // The title counts the filtered list, e.g. 12 matching locations give "UBICACIONES
            // (12)".
            changeTitle("UBICACIONES (${locations.size})")
            try {
                runOnUiThread {
                    viewManager = LinearLayoutManager(this@LocationPickerActivity)
                    viewAdapter = LocationAdapter(locations.toCollection(ArrayList()), this@LocationPickerActivity)
                    recyclerView =
                        findViewById<RecyclerView>(R.id.selectorLocations).apply {
                            setHasFixedSize(false)
                            addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
                            layoutManager = viewManager
                            adapter = viewAdapter
                        }
                }
            }catch (e: Exception){
                // Errors while building the list are only printed; the list stays empty.
                System.out.println(e.message)
            }
        }catch (e: Exception){

        }
        finally {
            // Runs whether or not loading threw, so the progress bar never stays up.
            loadingState(false)
        }
    }

    /**
     * Called from IO coroutines after a filter change or a sync; re-reads storage through
     * locationWhere.
     */
    internal fun refreshLocations() {
        // If loadLocations could not build the list, this builds it now.
        if (!::viewAdapter.isInitialized) return loadLocations()
        runOnUiThread {
            findViewById<MaterialToolbar>(R.id.topAppBarLocation).menu.findItem(R.id.expires_location).setIcon(func.iconVencimientos)
        }
        try {
            val locations: Array<LocationJSON> = locationWhere()
            changeTitle("UBICACIONES (${locations.size})")
            runOnUiThread {
                // The adapter built in loadLocations is kept and its data replaced in place. A full
                // notify follows because every row may have changed.
                viewAdapter.dataSet.clear()
                viewAdapter.dataSet.addAll(locations.toCollection(ArrayList()))
                viewAdapter.notifyDataSetChanged()
            }
        }catch (e: Exception){

        }
        finally {
            // Hides loading even when reading or parsing the stored data throws.
            loadingState(false)
        }
    }

    // Keeps only the locations holding batches whose slot date limit lies in the selected expiry range
    private fun locationWhere():Array<LocationJSON>{
        // The full list comes from the JSON stored under the "locations" preference key.
        var filterLocations  = Gson().fromJson(func.getPref(this, "locations"), Array<LocationJSON>::class.java)

        // A value of 0L marks a bound as unset. With both set the range is inclusive at each end:
        // with start 1000 and end 5000 ms, a date parsing to 3000 stays and one parsing to 6000 is
        // dropped.
        if(func.dateExpiresStart != 0L && func.dateExpiresEnd != 0L){
            var batchs  = Gson().fromJson(func.getPref(this, "batch"), Array<BatchJSON>::class.java)
            var batchsLocation  = Gson().fromJson(func.getPref(this, "batch_locations"), Array<BatchLocationJSON>::class.java)

            var batchVencimientos = batchs.filter { i -> i.slot_date_limit != null }
            // Dates are parsed as midnight in the device's default time zone before being compared
            // with the millisecond bounds.
            batchVencimientos = batchVencimientos.filter { i -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(i.slot_date_limit!!).time >= func.dateExpiresStart }
            batchVencimientos = batchVencimientos.filter { i -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(i.slot_date_limit!!).time <= func.dateExpiresEnd }
            val batchs_ids = batchVencimientos.map { i -> i.batch }.toIntArray()
            // batch_locations rows link a batch to a location; a location linked to several
            // expiring batches appears more than once in locations_ids, which contains()
            // tolerates.
            val locationsVencimiento = batchsLocation.filter { i -> batchs_ids.contains(i.batch) }
            val locations_ids = locationsVencimiento.map { i -> i.location }.toIntArray()

            return filterLocations.filter { i -> locations_ids.contains(i.location) }.toTypedArray()
        } else{
            // With only an end bound, every batch up to that end is kept, with no lower limit.
            if(func.dateExpiresEnd != 0L){
                var batchs  = Gson().fromJson(func.getPref(this, "batch"), Array<BatchJSON>::class.java)
                var batchsLocation  = Gson().fromJson(func.getPref(this, "batch_locations"), Array<BatchLocationJSON>::class.java)

                var batchVencimientos = batchs.filter { i -> i.slot_date_limit != null }
                batchVencimientos = batchVencimientos.filter { i -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(i.slot_date_limit!!).time <= func.dateExpiresEnd }
                val batchs_ids = batchVencimientos.map { i -> i.batch }.toIntArray()
                val locationsVencimiento = batchsLocation.filter { i -> batchs_ids.contains(i.batch) }
                val locations_ids = locationsVencimiento.map { i -> i.location }.toIntArray()

                return filterLocations.filter { i -> locations_ids.contains(i.location) }.toTypedArray()
            }
            else{
                // With no end bound the list is returned unfiltered, even when a start bound is
                // set.
                return filterLocations
            }
        }
    }

    /**
     * Opens the search field by clearing its iconified state.
     */
    public fun onSearchLocationClick(view: View) {
        try {
            runOnUiThread {
                findViewById<SearchView>(R.id.searchLocationText).isIconified = false
            }
        }catch(e: Exception){
            System.out.println(e.message)
        }
    }

    /**
     * Posts to the UI thread, so IO coroutines can call it directly.
     */
    internal fun loadingState(active: Boolean){
        try {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.loadingLocationPicker).visibility = if (active) View.VISIBLE else View.INVISIBLE
                // The swipe layout and the progress bar are shown alternately, never both at once.
                findViewById<SwipeRefreshLayout>(R.id.swipeLocations).visibility = if (active) View.INVISIBLE else View.VISIBLE
                findViewById<SwipeRefreshLayout>(R.id.swipeLocations).isRefreshing = active

                if (!active) {
                    try {
                        // Setting an empty query fires onQueryTextChange, which clears any adapter
                        // filter so a finished load shows every row.
                        findViewById<SearchView>(R.id.searchLocationText).setQuery("", true);
                        findViewById<SearchView>(R.id.searchLocationText).isIconified = true;
                        findViewById<SearchView>(R.id.searchLocationText).visibility = View.VISIBLE
                    }catch (e: Exception){
                        System.out.println("ERROOOOOOOR " + e.message);
                    }
                }
                else{
                    // The search view is hidden while loading so no query is typed mid-load.
                    findViewById<SearchView>(R.id.searchLocationText).visibility = View.INVISIBLE
                }
            }
        }catch(e: Exception){
            System.out.println(e.message)
        }
    }

    /**
     * Posts to the UI thread so the title can be set from the IO coroutines above.
     */
    fun changeTitle(title: String){
        try{
            runOnUiThread {
                findViewById<MaterialToolbar>(R.id.topAppBarLocation).title = title
            }
        }catch (e: Exception){
            System.out.println(e.message)
        }
    }
}
