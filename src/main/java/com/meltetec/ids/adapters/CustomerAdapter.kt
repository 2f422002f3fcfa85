/*
 * Shows a list of customers in a RecyclerView and lets the user narrow it by name. dataSet holds
 * every customer, while customerFilterList holds the rows actually shown. getItemCount and
 * onBindViewHolder both read customerFilterList, so a filter pass changes what is bound without
 * touching dataSet. How much of each row is shown depends on the shared value func.dateExpiresEnd.
 * Tapping a row opens BatchPickerActivity for that customer, and each filter pass retitles a
 * hosting CustomerPickerActivity with the match count.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meltetec.ids.BatchPickerActivity
import com.meltetec.ids.CustomerPickerActivity
import com.meltetec.ids.R
import com.meltetec.ids.data.CustomerJSON
import com.meltetec.ids.functions.func

import java.util.Locale

/**
 * dataSet stays the full unfiltered source, and every filter pass starts from it again.
 */
class CustomerAdapter(val dataSet: ArrayList<CustomerJSON>, context: Context) :
    RecyclerView.Adapter<CustomerAdapter.ViewHolder>(), Filterable {

    /**
     * Kept as a property so the click listener and the filter can reach it; the filter checks
     * whether it is a CustomerPickerActivity before updating the title.
     */
    var contextm: Context = context

    /**
     * This starts as the same list as dataSet and is replaced on the UI thread whenever a filter
     * publishes its results.
     */
    var customerFilterList = dataSet

    /**
     * Looks up every child view once per inflated row, so binding does not search the view tree
     * again; each id must exist in item_customer_picker.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvCustomerName: TextView = v.findViewById(R.id.customerName)
        val layCusJampal: LinearLayout = v.findViewById(R.id.layCusJampal)
        val tvCustomerDetails1: TextView = v.findViewById(R.id.customerDetails1)
        val tvCustomerDetails2: TextView = v.findViewById(R.id.customerDetails2)
        val layCusRight: LinearLayout = v.findViewById(R.id.layCusRight)
        val tvCustomerDetails3: TextView = v.findViewById(R.id.customerDetails3)
        val tvCustomerDetails4: TextView = v.findViewById(R.id.customerDetails4)
        val layCusPics: LinearLayout = v.findViewById(R.id.layCusPics)
        val picProd1: ImageView = v.findViewById(R.id.picProd1)
        val picProd2: ImageView = v.findViewById(R.id.picProd2)
        val picProd3: ImageView = v.findViewById(R.id.picProd3)
        val picProd4: ImageView = v.findViewById(R.id.picProd4)
        val picProd5: ImageView = v.findViewById(R.id.picProd5)
        val picProd6: ImageView = v.findViewById(R.id.picProd6)
        val picProd7: ImageView = v.findViewById(R.id.picProd7)
        val picProd8: ImageView = v.findViewById(R.id.picProd8)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_customer_picker, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * Indexes customerFilterList rather than dataSet, so position matches the filtered rows
     * counted by getItemCount.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // An exception anywhere in binding is caught. The row then keeps whatever was set before
        // the failure.
        try {
            // Logs with TAG as prefix on every bind.
            println("$TAG Element $position set.")
            viewHolder.tvCustomerName.setText(customerFilterList[position].corporate_name)
            // Details and product icons are only shown when no expiry end date is set
            if(func.dateExpiresEnd == 0L){
                viewHolder.layCusJampal.visibility = View.VISIBLE
                viewHolder.layCusRight.visibility = View.VISIBLE
                viewHolder.layCusPics.visibility = View.VISIBLE
                // toInt drops any fraction, and "%,d" groups thousands for the default locale; for
                // example 1234.0 becomes "1,234" under an English locale.
                viewHolder.tvCustomerDetails1.setText("Jamones: " + String.format("%,d", customerFilterList[position].units_j.toInt()))
                viewHolder.tvCustomerDetails2.setText("Paletas: " + String.format("%,d", customerFilterList[position].units_p.toInt()))
                // A count of 0 or 1 keeps the singular; for example 1 gives " 1 lote" and 3 gives
                // " 3 lotes".
                viewHolder.tvCustomerDetails3.setText(" " + String.format("%,d", customerFilterList[position].batch_count) + " lote" + if (customerFilterList[position].batch_count > 1) "s" else "")
                // Same plural rule as the line above: 1 gives " 1 ubicación" and 4 gives " 4
                // ubicaciones".
                viewHolder.tvCustomerDetails4.setText(" " + String.format("%,d", customerFilterList[position].location_count) + " ubicaci" + if (customerFilterList[position].location_count > 1) "ones" else "ón")

                // Product codes are comma-separated integers, and only the first eight get icons.
                // For "3,7", slots 1 and 2 show icons and slots 3 to 8 are hidden; an empty or
                // non-numeric code gets none.
                val allProducts = customerFilterList[position].products.split(",").mapNotNull { it.toIntOrNull() }
                // Every slot is set explicitly because holders are recycled, so a slot left alone
                // would keep the previous customer's icon. INVISIBLE keeps the slot's space,
                // unlike GONE.
                if (allProducts.isNotEmpty()) {
                    viewHolder.picProd1.setImageResource(func.getProductDrawable(allProducts[0]))
                    viewHolder.picProd1.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd1.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 2) {
                    viewHolder.picProd2.setImageResource(func.getProductDrawable(allProducts[1]))
                    viewHolder.picProd2.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd2.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 3) {
                    viewHolder.picProd3.setImageResource(func.getProductDrawable(allProducts[2]))
                    viewHolder.picProd3.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd3.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 4) {
                    viewHolder.picProd4.setImageResource(func.getProductDrawable(allProducts[3]))
                    viewHolder.picProd4.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd4.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 5) {
                    viewHolder.picProd5.setImageResource(func.getProductDrawable(allProducts[4]))
                    viewHolder.picProd5.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd5.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 6) {
                    viewHolder.picProd6.setImageResource(func.getProductDrawable(allProducts[5]))
                    viewHolder.picProd6.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd6.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 7) {
                    viewHolder.picProd7.setImageResource(func.getProductDrawable(allProducts[6]))
                    viewHolder.picProd7.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd7.visibility = View.INVISIBLE
                }
                if (allProducts.size >= 8) {
                    viewHolder.picProd8.setImageResource(func.getProductDrawable(allProducts[7]))
                    viewHolder.picProd8.visibility = View.VISIBLE
                } else {
                    viewHolder.picProd8.visibility = View.INVISIBLE
                }
            }else{
                // GONE removes the three blocks from layout entirely; the icons inside are left as
                // they were, but they are not shown while their parent is hidden.
                viewHolder.layCusJampal.visibility = View.GONE
                viewHolder.layCusRight.visibility = View.GONE
                viewHolder.layCusPics.visibility = View.GONE
            }

            // The listener is set again on every bind so that a recycled row opens the customer it
            // now shows.
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The intent is built from contextm, but it is started through the clicked
                    // view's context.
                    val intent = Intent(contextm, BatchPickerActivity::class.java)
                    intent.putExtra("header", customerFilterList[position].corporate_name)
                    intent.putExtra("from", "customer")
                    // Passed as a String, so the receiving activity reads "in" as text.
                    intent.putExtra("in", customerFilterList[position].customer.toString())
                    v!!.context.startActivity(intent)
                }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Counts the filtered list, which is the same list onBindViewHolder indexes.
     */
    override fun getItemCount() = customerFilterList.size

    override fun getFilter(): Filter {
        // A new Filter object is created on each call; it reads dataSet and writes
        // customerFilterList.
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // This runs on a worker thread, so the shown list is left alone here.
                // publishResults assigns the filtered list on the UI thread and notifies the
                // adapter.
                val filtered = if (charSearch.isEmpty()) {
                    // An empty search returns dataSet itself, so every customer is shown again.
                    dataSet
                } else {
                    val resultList = ArrayList<CustomerJSON>()
                    // Lowercases before stripping accents, so upper-case accented vowels are
                    // covered too: "Ávila" becomes "ávila" and then "avila". Other marks such as ñ
                    // or ü are kept.
                    val searched = charSearch.lowercase(Locale.ROOT).replace("á", "a").replace("é", "e")
                        .replace("í", "i").replace("ó", "o").replace("ú", "u")
                    for (row in dataSet) {
                        // Accent-insensitive comparison on the corporate name
                        val compare = row.corporate_name.lowercase(Locale.ROOT).replace("á", "a").replace("é", "e")
                            .replace("í", "i").replace("ó", "o").replace("ú", "u")
                        if(compare.contains(searched)) {
                            resultList.add(row)
                        }
                    }
                    resultList
                }
                // The list is passed in FilterResults.values, so publishResults has to cast it
                // back.
                val filterResults = FilterResults()
                filterResults.values = filtered

                // The title carries the number of matches, for example "CLIENTES (3)" when three
                // names match.
                if(contextm is CustomerPickerActivity) {
                    val customerPickerActivity = contextm as CustomerPickerActivity
                    customerPickerActivity.changeTitle("CLIENTES (" + filtered.size + ")")
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, result: FilterResults?) {
                // performFiltering always stores an ArrayList of CustomerJSON in values, which is
                // what this cast expects.
                customerFilterList = result?.values as ArrayList<CustomerJSON>
                // Rebinds every visible row, because the filtered list can differ from the old one
                // anywhere.
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Prefix for the bind log lines in onBindViewHolder.
         */
        private const val TAG = "CustomAdapter"
    }
}
