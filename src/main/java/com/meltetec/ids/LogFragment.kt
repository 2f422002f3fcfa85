/*
 * Shows the log entries for one manufacturing order in a searchable, swipe-to-refresh list.
 * newInstance stores the order number in the fragment arguments, onCreate reads it back, and
 * onActivityCreated shows the loading state and runs loadLogs on the IO dispatcher. loadLogs wires
 * the search box and the refresh gesture, then builds the adapter and RecyclerView on the UI
 * thread from logWhere, which parses the JSON kept under the "logs" preference, keeps this order's
 * entries and sorts them. A confirmed refresh calls the API and then refreshLogs, which swaps the
 * adapter's data in place, or calls loadLogs if no adapter exists yet.
 */
package com.meltetec.ids

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meltetec.ids.adapters.LogAdapter
import com.meltetec.ids.data.LogJSON
import com.meltetec.ids.functions.func
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle key that newInstance writes and onCreate reads, so both sides must use this same
 * constant.
 */
private const val ARG_PARAM1 = "manufacturingOrderExtra"

class LogFragment : Fragment() {
    private lateinit var viewAdapter: LogAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    /**
     * Order number that logWhere matches entries against; it stays 0 when no arguments were
     * supplied.
     */
    private var manufacturingOrder: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            manufacturingOrder = it.getInt(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_log, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingState(true)
        // loadLogs runs off the main thread, and the parts of it that build the adapter and list
        // are posted back with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            loadLogs()
        }
    }

    private fun loadLogs() {
        try {
            view?.findViewById<SearchView>(R.id.searchLogText)!!
                .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String): Boolean {
                        // Jumps to the top so the first filtered match is visible instead of
                        // keeping an old scroll offset.
                        recyclerView.scrollToPosition(0)
                        // Filters on the trimmed text, so leading or trailing spaces do not change
                        // the result; returning false keeps the SearchView's default handling.
                        viewAdapter.filter.filter(newText.trim())
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }
                })
            view?.findViewById<SearchView>(R.id.searchLogText)!!.setOnClickListener { onSearchLogClick() }
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLog)!!.setOnRefreshListener {
                // The first callback runs the sync and the second only stops the refresh spinner,
                // so declining leaves the list unchanged.
                func.msjYesNo(
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeLog)!!.context,
                    "SINCRONIZACIÓN", "¿Desea sincronizar?",
                    {
                        activity!!.runOnUiThread {
                            loadingState(true)
                            lifecycleScope.launch(Dispatchers.IO) {
                                // Both callbacks passed here call refreshLogs, so the list is
                                // re-read from the stored preference whichever one getAPI invokes.
                                func.getAPI(
                                    activity!!.applicationContext, "logs/",
                                    "", { refreshLogs() }, { refreshLogs() }
                                )
                            }
                        }
                    },
                    {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLog).isRefreshing =
                            false
                    })
            }

            // If reading or parsing fails here, the outer catch skips the list setup and the
            // finally block still ends the loading state.
            val logsArray = logWhere()
            try {
                activity!!.runOnUiThread {
                    viewManager = LinearLayoutManager(activity!!.applicationContext)
                    viewAdapter = LogAdapter(
                        logsArray.toCollection(ArrayList()),
                        activity!!.applicationContext
                    )

                    // The list is looked up through the activity, not through the fragment's own
                    // view.
                    recyclerView = activity!!.findViewById<RecyclerView>(R.id.selectorLog).apply {
                        setHasFixedSize(false)
                        addItemDecoration(
                            DividerItemDecoration(
                                context,
                                DividerItemDecoration.VERTICAL
                            ).apply {
                                setDrawable(context.getDrawable(R.drawable.divider_item_decoration_white)!!)
                            })
                        layoutManager = viewManager
                        adapter = viewAdapter
                    }
                }
            } catch (ex: Exception) {
                println(ex.message)
            }

        } catch (e: Exception) { }
        finally {
            // Runs on success and on failure, so the progress bar never stays up after a load
            // attempt.
            loadingState(false)
        }
    }

    fun refreshLogs() {
        // If loadLogs could not build the list, this builds it now.
        if (!::viewAdapter.isInitialized) return loadLogs()
        loadingState(true)
        try {
            val logsArray = logWhere()
            activity!!.runOnUiThread {
                // Clears and refills the same list instance, so the adapter and the RecyclerView
                // bound to it stay connected.
                viewAdapter.dataSet.clear()
                viewAdapter.dataSet.addAll(logsArray.toCollection(ArrayList()))
                viewAdapter.notifyDataSetChanged()
            }
        } catch (e: Exception){}
        finally {
            loadingState(false)
        }
    }

    /**
     * Parses the whole stored array and keeps only matching entries; with manufacturingOrder 5 and
     * entries for orders 5, 7 and 5, the two order-5 entries are returned.
     */
    private fun logWhere(): Array<LogJSON> {
        val gson = Gson()
        val logsArray = gson.fromJson(
            func.getPref(
                activity!!.applicationContext,
                "logs"
            ), Array<LogJSON>::class.java
        )
        val logsFilter = ArrayList<LogJSON>()

        logsArray.forEach {
            if (it.manufacturing_order == manufacturingOrder)
                logsFilter.add(
                    it
                )
        }

        // Newest issue date first
        return logsFilter.sortedWith(object : Comparator<LogJSON> {
            override fun compare(o: LogJSON, o1: LogJSON): Int {
                // The arguments are swapped to give descending order: for dates 1 and 3,
                // compareValues(3, 1) is positive, so 3 sorts first; a null date counts as
                // smallest and lands last.
                return compareValues(o1.issue_date,o.issue_date)
            }
        }).toTypedArray()
    }
    fun onSearchLogClick() {
        try {
            activity!!.runOnUiThread {
                // Expands the collapsed SearchView so that a tap anywhere on it opens the text
                // field.
                view!!.findViewById<SearchView>(R.id.searchLogText).isIconified = false
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    /**
     * Shows either the progress bar or the swipe layout, never both, and keeps the refresh spinner
     * in step with the active flag.
     */
    fun loadingState(active: Boolean) {
        try {
            activity!!.runOnUiThread {
                println("swipeLog.isRefreshing ${view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLog).isRefreshing}")
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLog).visibility =
                    if (active) View.GONE else View.VISIBLE
                view!!.findViewById<ProgressBar>(R.id.loadingFragmentLog).visibility =
                    if (active) View.VISIBLE else View.GONE
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeLog).isRefreshing =
                    active
            }
        } catch (ex: Exception) {
            println(ex.message)
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: Int) =
            LogFragment().apply {
                // Passing the value through arguments lets it be restored when the system
                // recreates the fragment.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
