/*
 * Shows a list of warehouse locations in a RecyclerView, gives each row a look based on its place
 * in the location tree, and filters the list by path. The adapter keeps two lists. dataSet is the
 * full list and is never changed, and locationFilterList is the subset that is currently shown.
 * The filter builds a new subset from dataSet and swaps it in on publish, so binding and the item
 * count always read locationFilterList. func.dateExpiresEnd switches rows between a compact mode
 * (path only) and a detailed mode with unit, batch and customer counts. Tapping a row opens
 * BatchPickerActivity for that location.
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
import com.meltetec.ids.LocationPickerActivity
import com.meltetec.ids.R
import com.meltetec.ids.data.LocationJSON
import com.meltetec.ids.functions.func

import java.util.ArrayList
import java.util.Locale

/**
 * The adapter also serves as the Filterable source, so a search box can call getFilter() and
 * narrow the rows without touching dataSet.
 */
class LocationAdapter(val dataSet:ArrayList<LocationJSON>, context: Context) : RecyclerView.Adapter<LocationAdapter.ViewHolder>() , Filterable{


    /**
     * At first this holds the same list object as dataSet, and an empty search sets it back to
     * that object rather than to a copy.
     */
    var locationFilterList = dataSet

    //Creamos el objeto de contexto
    var contextm: Context = context

    class ViewHolder(v:View) : RecyclerView.ViewHolder(v){

        /**
         * view holder para cada elemento del RecView
         */
        val marginLeft: TextView = v.findViewById(R.id.marginLeft)
        val picLocation: ImageView = v.findViewById(R.id.picLocation)
        val tvLocationName: TextView = v.findViewById(R.id.locationName)
        /**
         * layLocJampal and layLocRight are always shown or hidden together in onBindViewHolder,
         * depending on func.dateExpiresEnd.
         */
        val layLocJampal: LinearLayout = v.findViewById(R.id.layLocJampal)
        val tvLocationDetails1: TextView = v.findViewById(R.id.locationDetails1)
        val tvLocationDetails2: TextView = v.findViewById(R.id.locationDetails2)
        val layLocRight: LinearLayout = v.findViewById(R.id.layLocRight)
        val tvLocationDetails3: TextView = v.findViewById(R.id.locationDetails3)
        val tvLocationDetails4: TextView = v.findViewById(R.id.locationDetails4)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {/** recive el viewGroup
     * al cual se le instancia un LayoutInflater con la vista del elemento
     * la cual va a ser utilizada por el ViewHolder**/

        // Create a new view.

        val view =  LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_location_picker, viewGroup, false)

        return ViewHolder(view)

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        /**
         * recive los datos el cual le asigna a cada ViewHolder su correspondiente valor
         */

        try {
            // Get element from your dataset at this position and replace the
            // contents of the view with that element.

            println("LocationAdapter Element $position set.")

            // Exactly one of the three branches runs for each row: a root (father 0), a non-root
            // whose children string differs from its own location id, or a non-root whose children
            // equals that id.
            if (locationFilterList[position].father == 0) {
                viewHolder.itemView.setBackgroundColor(contextm.getColor(R.color.colorMainLocationBack))
                viewHolder.marginLeft.setTextColor(contextm.getColor(R.color.colorMainLocation))
                viewHolder.picLocation.setImageResource(R.drawable.icon079_warehouse)
                viewHolder.tvLocationName.text = locationFilterList[position].path
            }
            else if (locationFilterList[position].father != 0 && locationFilterList[position].children != locationFilterList[position].location.toString()) {
                viewHolder.itemView.setBackgroundColor(contextm.getColor(R.color.colorMainLocationBack))
                viewHolder.marginLeft.setTextColor(contextm.getColor(R.color.colorMainLocation))
                viewHolder.picLocation.setImageResource(R.drawable.icon070_warehouse)
                viewHolder.tvLocationName.text = locationFilterList[position].path
            }
            else if (locationFilterList[position].children == locationFilterList[position].location.toString()) {
                // Rows whose children field equals their own location id get the lighter colours
                // and a different icon.
                viewHolder.itemView.setBackgroundColor(contextm.getColor(R.color.colorLocationBack))
                viewHolder.marginLeft.setTextColor(contextm.getColor(R.color.colorLocation))
                viewHolder.picLocation.setImageResource(R.drawable.icon002_warehouse)
                viewHolder.tvLocationName.text =

                if (func.dateExpiresEnd != 0L)
                    locationFilterList[position].path
                else {
                    locationFilterList[position].name
                }

            }


            // Sangría según la profundidad de la ruta (número de "/")
            when(locationFilterList[position].father){
                // Roots get no indent, and the text is cleared so a recycled view does not keep an
                // old indent.
                0 -> viewHolder.marginLeft.text = ""
                else -> viewHolder.marginLeft.text = buildString {
                    append("└")
                    val separator = "/"
                    var i = 0
                    // The indent is built from the number of "/" in the path. For example, "A/B/C"
                    // has 2, which gives "└─", and "A/B" has 1, which gives just "└". So repeat
                    // needs at least one "/" in a non-root path.
                    locationFilterList[position].path.forEach {
                        if (separator.contains(it))
                            i++
                    }
                    append("─".repeat(i -1))
                }
            }


            // Compact mode hides both detail panels, so their texts are only set when they will be
            // visible.
            if (func.dateExpiresEnd != 0L){
                viewHolder.layLocJampal.visibility = View.GONE
                viewHolder.layLocRight.visibility = View.GONE
            }
            else {
                viewHolder.layLocJampal.visibility = View.VISIBLE
                viewHolder.layLocRight.visibility = View.VISIBLE
                // The unit values are turned into Int, and "%,d" groups the thousands using the
                // default locale. For example, 12345 ham units show as "12,345" or "12.345".
                viewHolder.tvLocationDetails1.text = StringBuilder("Jamones: ").append(String.format("%,d", locationFilterList[position].units_j.toInt())).append("\nPaletas: ").append(String.format("%,d", locationFilterList[position].units_p.toInt())).toString()
                viewHolder.tvLocationDetails2.text = StringBuilder("TOTAL: ").append(String.format("%,d", (locationFilterList[position].units_j.toInt() + locationFilterList[position].units_p.toInt()))).toString()

                viewHolder.tvLocationDetails3.text = buildString {
                    append(" ")
                    // The "s" is added only when the count is greater than 1. For example, 3 gives
                    // " 3 lotes" and 1 gives " 1 lote".
                    append(String.format("%,d", locationFilterList[position].batch_count))
                    append(" lote")
                    if (locationFilterList[position].batch_count > 1) append("s")
                }
                viewHolder.tvLocationDetails4.text = buildString {
                    append(" ")
                    append(String.format("%,d", locationFilterList[position].customer_count))
                    append(" cliente")
                    if (locationFilterList[position].customer_count > 1) append("s")
                }
            }
            // A new listener replaces the old one on every bind. It uses the position and the
            // filtered list as they are when the listener runs, and passes the path, the source
            // "location" and the children string as extras.
            viewHolder.itemView.setOnClickListener {v: View ->
                val i = Intent(contextm, BatchPickerActivity::class.java)
                i.putExtra("header",locationFilterList[position].path)
                i.putExtra("from","location")
                i.putExtra("in",locationFilterList[position].children)
                v.context.startActivity(i)
            }
        }catch (e:Exception){

        }

    }

    /**
     * This counts the filtered rows, so after a search the RecyclerView only asks for positions
     * inside locationFilterList.
     */
    override fun getItemCount() = locationFilterList.size

    override fun getFilter(): Filter {
        return object : Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSequence = constraint.toString()
                // This runs on a worker thread, so locationFilterList is only replaced in
                // publishResults, on the UI thread.
                val filtered = if (charSequence.isEmpty())
                    // An empty search brings back the whole dataSet, so every location shows
                    // again.
                    dataSet
                else {
                    val list = ArrayList<LocationJSON>()
                    // Lowercasing comes first, so "Á" becomes "á" and then "a". This way "Cámara"
                    // and "camara" both become "camara". Only the five acute vowels are folded,
                    // and letters like "ñ" or "ü" stay as they are.
                    val search = charSequence.lowercase(Locale.ROOT)
                        .replace("á", "a")
                        .replace("é", "e")
                        .replace("í", "i")
                        .replace("ó", "o")
                        .replace("ú", "u")
                    for (location in dataSet) {
                        // Compara en minúsculas y sin tildes
                        val path = location.path.lowercase(Locale.ROOT)
                            .replace("á", "a")
                            .replace("é", "e")
                            .replace("í", "i")
                            .replace("ó", "o")
                            .replace("ú", "u")
                        // This is a substring match anywhere in the folded path, so "b/c" matches
                        // "A/B/C".
                        if (path.contains(search))
                            list.add(location)
                    }
                    list
                }
                val filterResult = FilterResults()
                filterResult.values = filtered

                // The title count uses the size of the new subset, before publishResults has
                // swapped it in.
                if (contextm is LocationPickerActivity)
                    (contextm as LocationPickerActivity).changeTitle("UBICACIONES (${filtered.size})")

                return filterResult
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The results always hold an ArrayList from performFiltering. After swapping it
                // in, notifyDataSetChanged rebinds every visible row against the new list.
                locationFilterList = results?.values as ArrayList<LocationJSON>
                notifyDataSetChanged()
            }

        }
    }

    companion object {
        private const val TAG = "LocationAdapter"
    }
}
