/*
 * Shows a searchable, pull-to-refresh list of customers read from JSON stored in preferences,
 * optionally narrowed by an expiry window held in func.dateExpiresStart and func.dateExpiresEnd.
 * onCreate starts loadCustomers on an IO coroutine; it wires the search and swipe listeners, runs
 * customerWhere and builds the adapter on the UI thread. Later reloads go through
 * refreshCustomers, which refills that same adapter. Each path ends with loadingState(false),
 * which swaps the spinner back to the list and clears the search. View work from background
 * threads is posted through runOnUiThread.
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
import com.meltetec.ids.adapters.CustomerAdapter
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.CustomerJSON
import com.meltetec.ids.functions.func
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomerPickerActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned inside a posted UI runnable in loadCustomers, so it may still be uninitialized
     * right after that call returns; refreshCustomers checks for this.
     */
    private lateinit var viewAdapter: CustomerAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout supplies its own MaterialToolbar, so the default action bar is hidden.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_customer_picker)

        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBarCustomer)
        topAppBar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.expires_customer -> {
                    // The lambda passed here shows the spinner and reloads on an IO coroutine, so
                    // customerWhere re-reads the expiry window held in func.
                    func.filtraVencimientos(this, supportFragmentManager) {
                        loadingState(true)
                        // Exceptions are swallowed, so a failed refresh leaves the previous list
                        // on screen.
                        lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                refreshCustomers()
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // Returning true marks the menu click as handled; other item ids return false.
                    true
                }
                else -> {
                    false
                }
            }
        }

        topAppBar.setNavigationOnClickListener {
            try {
                super.onBackPressed()
            } catch (e: Exception) {
            }
        }

        loadingState(true)
        // The first load reads preferences and parses JSON, so it runs off the main thread while
        // the spinner is shown.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                loadCustomers()
            } catch (e: Exception) {
            }
        }
    }

    private fun loadCustomers() {
        try {
            runOnUiThread {
                val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBarCustomer)
                val iconVencItem = topAppBar.menu.findItem(R.id.expires_customer)
                iconVencItem.setIcon(func.iconVencimientos)
            }

            val searchCustomerText = findViewById<SearchView>(R.id.searchCustomerText)
            searchCustomerText.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    recyclerView.scrollToPosition(0)
                    // The text is trimmed before filtering, so surrounding spaces do not change
                    // the match.
                    viewAdapter.filter.filter(newText.trim())
                    // Returning false leaves the SearchView's default handling in place.
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }
            })

            val swipeCustomers = findViewById<SwipeRefreshLayout>(R.id.swipeCustomers)
            swipeCustomers.setOnRefreshListener {
                // The first lambda starts a sync; the second lambda only stops the swipe spinner.
                func.msjYesNo(
                    this, "SINCRONIZACIÓN", "¿Desea sincronizar?",
                    {
                        loadingState(true)
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Both callbacks passed to getAPI call refreshCustomers, so the list
                            // is rebuilt from preferences whichever callback getAPI invokes.
                            func.getAPI(applicationContext, "batch/sync/", "", {
                                refreshCustomers()
                            }, {
                                refreshCustomers()
                            })
                        }
                    }, {
                        findViewById<SwipeRefreshLayout>(R.id.swipeCustomers).isRefreshing = false
                    })
            }

            // The filtering is done on the calling thread, before anything is posted to the UI.
            val customers: Array<CustomerJSON> = customerWhere()

            changeTitle("CLIENTES (" + customers.size + ")")

            try {
                runOnUiThread {
                    viewManager = LinearLayoutManager(this)

                    // The adapter is given a mutable ArrayList copy, which refreshCustomers later
                    // clears and refills in place.
                    viewAdapter = CustomerAdapter(
                        customers.toCollection(ArrayList()),
                        this
                    )

                    recyclerView = findViewById<RecyclerView>(R.id.selectorCustomers).apply {
                        setHasFixedSize(false)
                        val mDividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                        addItemDecoration(mDividerItemDecoration)
                        layoutManager = viewManager
                        adapter = viewAdapter
                    }
                }
            } catch (e: Exception) {
                println(e.message)
            }
        } catch (e: Exception) {
        } finally {
            // Runs even when loading throws, so the spinner never stays up; its runnable is posted
            // after the adapter runnable and so runs after it.
            loadingState(false)
        }
    }

    /**
     * The adapter's existing list is refilled in place instead of being replaced by a new adapter.
     * If loadCustomers could not build it, this builds it now.
     */
    internal fun refreshCustomers() {
        if (!::viewAdapter.isInitialized) return loadCustomers()
        runOnUiThread {
            val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBarCustomer)
            val iconVencItem = topAppBar.menu.findItem(R.id.expires_customer)
            iconVencItem.setIcon(func.iconVencimientos)
        }
        try {
            val customers: Array<CustomerJSON> = customerWhere()

            changeTitle("CLIENTES (" + customers.size + ")")

            runOnUiThread {
                // Clearing and refilling the adapter's own list keeps the current adapter and
                // layout manager attached; notifyDataSetChanged then redraws every row.
                viewAdapter.dataSet.clear()
                viewAdapter.dataSet.addAll(customers.toCollection(ArrayList()))
                viewAdapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {}
        finally {
            loadingState(false)
        }
    }

    // Keeps only customers that have batches whose limit date falls in the selected expiry range
    @Throws(ParseException::class)
    private fun customerWhere(): Array<CustomerJSON> {
        // Both customers and batches come from JSON strings kept under preference keys and are
        // parsed with Gson.
        var customerJsonIN = func.getPref(this, "customers")
        var customers: Array<CustomerJSON> = Gson().fromJson(customerJsonIN, Array<CustomerJSON>::class.java)

        // Three cases: both bounds set keeps batches between start and end inclusive; only the end
        // set keeps batches up to the end; an end of 0 returns every customer unfiltered, even
        // when a start is set.
        if (func.dateExpiresStart != 0L && func.dateExpiresEnd != 0L) {
            var batchJsonIN = func.getPref(this, "batch")
            var batches: Array<BatchJSON> = Gson().fromJson(batchJsonIN, Array<BatchJSON>::class.java)

            val batchesFiltered1 = batches.filter {
                it.slot_date_limit != null
            }

            val batchesFiltered2 = batchesFiltered1.filter {
                // parse gives the local-midnight millis of the day, so a batch dated on the end
                // day passes the end check whenever dateExpiresEnd is that midnight or later.
                val batchDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time

                ((batchDate >= func.dateExpiresStart))
            }

            val batchesFiltered3 = batchesFiltered2.filter {
                val batchDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time

                ((batchDate <= func.dateExpiresEnd))
            }

            // Each customer id is kept once, however many of that customer's batches matched.
            val batchesFiltered =
                batchesFiltered3.distinctBy { it.customer }

            var customerIds = ArrayList<Int>(batchesFiltered.size)
            batchesFiltered.forEach {
                customerIds.add(it.customer)
            }

            // Customers with no matching batch are dropped; the result keeps the stored customer
            // order.
            customers = customers.filter {
                customerIds.contains(it.customer)
            }.toTypedArray()
        } else if (func.dateExpiresEnd != 0L) {
            var batchJsonIN = func.getPref(this, "batch")
            var batches: Array<BatchJSON> = Gson().fromJson(batchJsonIN, Array<BatchJSON>::class.java)

            val batchesFiltered1 = batches.filter {
                it.slot_date_limit != null
            }

            val batchesFiltered2 = batchesFiltered1.filter {
                val batchDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it.slot_date_limit).time

                ((batchDate <= func.dateExpiresEnd))
            }

            val batchesFiltered =
                batchesFiltered2.distinctBy { it.customer }

            var customerIds = ArrayList<Int>(batchesFiltered.size)
            batchesFiltered.forEach {
                customerIds.add(it.customer)
            }

            customers = customers.filter {
                customerIds.contains(it.customer)
            }.toTypedArray()
        }

        return customers
    }

    /**
     * Takes a View argument, as click handlers do; clearing isIconified expands the search field
     * so the user can type at once.
     */
    fun onSearchCustomerClick(view: View) {
        try {
            runOnUiThread {
                val searchCustomerText = findViewById<SearchView>(R.id.searchCustomerText)
                searchCustomerText.isIconified = false
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * true shows the progress bar and hides the list and search field; false does the reverse and
     * resets the search.
     */
    internal fun loadingState(state: Boolean) {
        try {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.loadingCustomerPicker).visibility = if (state) View.VISIBLE else View.INVISIBLE
                findViewById<SwipeRefreshLayout>(R.id.swipeCustomers).visibility = if (state) View.INVISIBLE else View.VISIBLE
                // Stops any swipe spinner in both states, so a pull-to-refresh never stays
                // spinning after a reload.
                findViewById<SwipeRefreshLayout>(R.id.swipeCustomers).isRefreshing = false

                if (!state) {
                    try {
                        // Setting an empty query fires the listener's onQueryTextChange with empty
                        // text, which clears the adapter filter once that listener is set.
                        findViewById<SearchView>(R.id.searchCustomerText).setQuery("", true)
                        findViewById<SearchView>(R.id.searchCustomerText).isIconified = true
                        findViewById<SearchView>(R.id.searchCustomerText).visibility = View.VISIBLE
                    } catch (e: Exception) {
                        println("ERROOOOOOOR " + e.message)
                    }
                } else {
                    findViewById<SearchView>(R.id.searchCustomerText).visibility = View.INVISIBLE
                }
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Posts to the UI thread, so loadCustomers and refreshCustomers can call it from their IO
     * coroutines.
     */
    fun changeTitle(title: String) {
        try {
            runOnUiThread {
                findViewById<MaterialToolbar>(R.id.topAppBarCustomer).title = title
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }
}
