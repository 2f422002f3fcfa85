/*
 * Shows batches in a RecyclerView for BatchPickerActivity, fills each row with units, weight,
 * location or status and product, and opens BatchMainActivity with the row's batch text when it is
 * tapped. Rows are read from batchFilterList, which the text filter replaces. performFiltering
 * builds the matching list from dataSet, then passes a count to the activity's changeTitle.
 * publishResults swaps that list in and redraws. The picker's from value decides whether customer
 * names are shown or searched and whether the title gets a unit total.
 */
package com.meltetec.ids.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltetec.ids.BatchMainActivity
import com.meltetec.ids.BatchPickerActivity
import com.meltetec.ids.R
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.functions.func

import java.util.Locale

class BatchAdapter(val dataSet: ArrayList<BatchJSON>, context: Context) :
    RecyclerView.Adapter<BatchAdapter.ViewHolder>(), Filterable {
    /**
     * Starts as the same list object as dataSet, not a copy. The filter's results, published on
     * the UI thread, replace it with a new list or point it back at dataSet.
     */
    var batchFilterList: ArrayList<BatchJSON> = dataSet
    var contextm = context
    /**
     * The constructor needs a BatchPickerActivity as its context, because any other Context makes
     * this cast throw when the adapter is built.
     */
    val from = (contextm as BatchPickerActivity).from

    /**
     * Holds the seven views of one item_batch_picker row, looked up once per holder so that
     * binding does not search the layout again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
        val tvBatchName: TextView = v.findViewById(R.id.batchName)
        val tvBatchDetails1: TextView = v.findViewById(R.id.batchDetails1)
        val tvBatchDetails2: TextView = v.findViewById(R.id.batchDetails2)
        val tvBatchDetails3: TextView = v.findViewById(R.id.batchDetails3)
        val tvBatchDetails4: TextView = v.findViewById(R.id.batchDetails4)
        val tvBatchDetails5: TextView = v.findViewById(R.id.batchDetails5)
        val picProduct: ImageView = v.findViewById(R.id.picProduct)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_batch_picker, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Any exception in the steps below is caught at the end and ignored, and views set before
        // it keep their new values.
        try {
            println("LocationAdapter Element $position set.")
            viewHolder.tvBatchName.text = batchFilterList[position].batch_text
            // toInt drops the fraction and %,d groups digits by the default locale. For example,
            // units_real 1234.7 becomes 1234, which shows as "1,234 u." in an English locale.
            val units = String.format("%,d", batchFilterList[position].units_real.toInt()) + " u."
            // The N/C count appears only when it is nonzero. Otherwise the field is set to "", so
            // a recycled row does not keep an earlier value.
            val unitsNc = if (batchFilterList[position].units_nc_real != 0.0) "(" + String.format("%,d", batchFilterList[position].units_nc_real.toInt()) + " N/C)" else ""
            viewHolder.tvBatchDetails4.text = unitsNc
            viewHolder.tvBatchDetails5.text = String.format("%,.2f", batchFilterList[position].stock_real) + " kg"
            viewHolder.tvBatchDetails1.text = units
            // A row with location text shows it with its state. Without one, status picks the
            // line: "0" or "1" show status_display, "2" shows the in-shipment text, and any other
            // value shows the error text.
            if (batchFilterList[position].locations != "") {
                viewHolder.tvBatchDetails2.text = batchFilterList[position].locations + "\n(" + batchFilterList[position].state + ")"
            } else {
                when (batchFilterList[position].status) {
                    "0", "1" -> {
                        viewHolder.tvBatchDetails2.text = "LOTE " + batchFilterList[position].status_display + "\n(" + batchFilterList[position].state + ")"
                    }
                    "2" -> {
                        viewHolder.tvBatchDetails2.text = "*** En proceso de expedición ***"
                    }
                    else -> {
                        viewHolder.tvBatchDetails2.text = "ERROR: Lote no ubicable"
                    }
                }
            }
            // Weight per unit is stock_real / units_real when units_real truncates to nonzero, and
            // stock / units otherwise. For example, 250.0 / 100 gives "2.50". A thrown exception
            // yields "-", while a Double divided by an Int zero gives Infinity instead of
            // throwing.
            val kgunit = try {
                if (batchFilterList[position].units_real.toInt() == 0) {
                    String.format("%,.2f", batchFilterList[position].stock / batchFilterList[position].units.toInt())
                } else {
                    String.format("%,.2f", batchFilterList[position].stock_real / batchFilterList[position].units_real.toInt())
                }
            } catch (e: Exception) {
                "-"
            }
            val productText = batchFilterList[position].product_name + "\n(" + kgunit + " kg/ud)"
            // The customer name is added under the product in every case except when the picker
            // was opened from "customer".
            val productFinal = if (from != "customer"){
                productText + "\n" + batchFilterList[position].customer_name
            } else {
                productText
            }
            viewHolder.tvBatchDetails3.text = productFinal
            viewHolder.picProduct.setImageResource(func.getProductDrawable(batchFilterList[position].product))
            // On click, batch_text is read from batchFilterList at the position captured when this
            // row was bound, and passed as the "batch" extra.
            viewHolder.itemView.setOnClickListener {
                val intent = Intent(contextm, BatchMainActivity::class.java)
                intent.putExtra("batch", batchFilterList[position].batch_text)
                it.context.startActivity(intent)
            }
        }catch (e: Exception) {}
    }

    /**
     * The count follows the filtered list, so adapter positions index batchFilterList and not
     * dataSet.
     */
    override fun getItemCount() = batchFilterList.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(p0: CharSequence?): FilterResults {
                val charSearch = p0.toString()
                val sortedList = ArrayList<BatchJSON>()
                var totalUnits = 0
                // This runs on a worker thread, so batchFilterList is only replaced in
                // publishResults. An empty query restores the full dataSet, and totalUnits stays
                // 0, so the title shows no unit total.
                val filtered = if (charSearch.isEmpty()) {
                    dataSet
                } else {
                    // The query gets the same lowercasing and accent folding as each item's fields
                    // below.
                    val filterPattern = charSearch.lowercase(Locale.ROOT).replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u")
                    for (item in dataSet) {
                        // Item text and query are lowercased with á, é, í, ó and ú turned into
                        // plain vowels, so a query typed with or without accents matches.
                        val searchText = item.batch_text.lowercase(Locale.ROOT).replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u")
                        val searchText2 = item.product_name.lowercase(Locale.ROOT).replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u")
                        val searchText3 = item.customer_name.lowercase(Locale.ROOT).replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u")
                        val searchText4 = item.locations.lowercase(Locale.ROOT).replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u")
                        // Batch text, product name and locations are always searched, but customer
                        // name only when from is "location". So in the customer view, a query that
                        // matches only the customer name leaves the item out.
                        if (searchText.contains(filterPattern)
                                || searchText2.contains(filterPattern)
                                || searchText4.contains(filterPattern)
                                || (from == "location" && searchText3.contains(filterPattern))) {
                            if (from == "customer") {
                                // Units are summed only in the customer view, each truncated by
                                // toInt.
                                totalUnits += item.units_real.toInt()
                            }
                            sortedList.add(item)
                        }
                    }
                    sortedList
                }
                val filterResult = FilterResults()
                filterResult.values = filtered
                // For example, three matches totaling 450 units in the customer view give "LOTES
                // (3) (450 u.)". If the total is 0, only "LOTES (3)" is shown.
                if (contextm is BatchPickerActivity) {
                    val unidisp = if (totalUnits != 0 && from == "customer"){
                        " (" + totalUnits.toString() + " u.)"
                    } else {
                        ""
                    }
                    (contextm as BatchPickerActivity).changeTitle("LOTES (" + filtered.size.toString() + ")" + unidisp)
                }
                return filterResult
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(p0: CharSequence?, p1: FilterResults?) {
                // The whole list is replaced, and notifyDataSetChanged redraws every row, since no
                // per-item change is computed.
                batchFilterList = p1?.values as ArrayList<BatchJSON>
                notifyDataSetChanged()
            }

        }
    }

    companion object {
        private const val TAG = "LocationAdapter"
    }
}
