package com.meltetec.ids.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltetec.ids.R
import com.meltetec.ids.data.LogJSON
import com.meltetec.ids.functions.func

class LogAdapter(val dataSet: ArrayList<LogJSON>, context: Context) : RecyclerView.Adapter<LogAdapter.ViewHolder>(),
    Filterable {
    var contextm: Context = context
    /**
     * Starts as the same list as dataSet. Filtering only reassigns this reference, on the UI
     * thread in publishResults, so dataSet keeps every row.
     */
    var logFilterList: ArrayList<LogJSON> = dataSet




    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val picLog: ImageView = v.findViewById(R.id.picLog)
        val tvLogDate: TextView = v.findViewById(R.id.logDate)
        val tvLogType: TextView = v.findViewById(R.id.logType)
        val tvLogUnits: TextView = v.findViewById(R.id.logUnits)
        val tvLogText: TextView = v.findViewById(R.id.logText)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_log, viewGroup, false)

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Any exception while binding is ignored, and the row keeps whatever fields were set
        // before it.
        try {
            println("$TAG Element $position set.")

            // Get element from the dataSet at this position and replace the
            // contents of the view with that element

            // setImageResource takes a resource id, so getPicLog must return one for type_log.
            viewHolder.picLog.setImageResource(func.getPicLog(logFilterList[position].type_log))
            viewHolder.tvLogDate.text = logFilterList[position].issue_date
            viewHolder.tvLogType.text = logFilterList[position].type_log_display
            // units is truncated toward zero and grouped with the default locale's separator:
            // 12345.7 gives "12,345 ud" in an English locale.
            viewHolder.tvLogUnits.text = String.format(
                "%,d",
                logFilterList[position].units.toInt()
            ) + " ud"
            viewHolder.tvLogText.text = logFilterList[position].text

            viewHolder.itemView.setOnClickListener {
            }
        } catch (_: Exception) {
        }
    }

    // Return the size of your dataSet (invoked by the layout manager)
    override fun getItemCount() = logFilterList.size


    companion object {
        private const val TAG = "CustomAdapter"
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val searchInput = constraint.toString()
                // Empty input restores the full dataSet. Any other input builds a new list. This
                // runs on a worker thread, so the shown list is left to publishResults.
                val filtered = if (searchInput.isEmpty()) {
                    dataSet
                } else {
                    val resultList = ArrayList<LogJSON>()
                    val search = searchInput.lowercase().replace("á", "a")
                        .replace("é", "e")
                        .replace("í", "i")
                        .replace("ó", "o")
                        .replace("ú", "u")
                    for (log in dataSet) {
                        // match the lowercased, accent-free log type against the search input
                        var type = log.type_log_display.lowercase().replace("á", "a")
                            .replace("é", "e")
                            .replace("í", "i")
                            .replace("ó", "o")
                            .replace("ú", "u")

                        if (type.contains(search)) resultList.add(log)
                    }

                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // performFiltering always puts an ArrayList<LogJSON> in values, so this cast holds
                // for results from this filter.
                logFilterList = results?.values as ArrayList<LogJSON>
                // A full refresh, because the whole list reference changed.
                notifyDataSetChanged()
            }
        }
    }
}
