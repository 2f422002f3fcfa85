/*
 * Shows the details of one stored batch, chosen by the text passed in through newInstance. Loading
 * starts in onActivityCreated: a spinner is shown, then loadBatch runs on the IO dispatcher. It
 * parses the batch list kept under the preference key "batch", picks the matching batch and works
 * out the share of its storage time that has passed. It then hands the batch to drawBatch on the
 * main thread, which fills the views, animates the progress bar and builds two tabs. loadingState
 * switches between the spinner and the content, and any failure along the way ends the loading
 * state.
 */
package com.meltetec.ids

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TabHost
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.functions.func
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle key that newInstance writes and onCreate reads, so both must use the same constant.
 */
private const val ARG_PARAM1 = "batchExtra"

class BatchFragment : Fragment(){
    /**
     * The batch_text to look up. It stays null when no argument was given, and then only batches
     * whose batch_text is null match.
     */
    private var batchExtra : String? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            batchExtra = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_batch, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The spinner is shown before work starts and is hidden again by drawBatch or by the catch
        // blocks.
        loadingState(true)
        // The coroutine is tied to the fragment's lifecycle, so it is cancelled when the fragment
        // is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            loadBatch()
        }
    }

    fun loadBatch(){
        try {
            val gson = Gson()
            // Parses the JSON string that func.getPref returns for the key "batch" into an array
            // of BatchJSON.
            val batchs = gson.fromJson(func.getPref(activity!!.applicationContext, "batch"), Array<BatchJSON>::class.java)
            val resultado = batchs.filter { it.batch_text == batchExtra}
            // The first batch whose batch_text matches is used; an empty or missing list throws
            // here and the outer catch prints it and ends the loading state.
            val batch = resultado[0]
            // Stays 0 when the batch has no expiry date or when the calculation throws.
            var percent = 0f
            if (batch.slot_date_limit != null){
                val slotDate = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).parse(batch.slot_date_limit);
                val entryDate = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).parse(batch.entry_date);
                try {
                    // Elapsed share of the time between entry and expiry, in percent
                    val today = (System.currentTimeMillis()).toFloat()
                    // For example, with entry on day 0, expiry on day 10 and today on day 4, the
                    // result is 4 / 10 * 100 = 40. After expiry the value goes past 100, and
                    // before entry it is negative.
                    percent = ((today - entryDate.time) / ((slotDate.time).toFloat() - entryDate.time)) * 100;
                }catch (e : Exception){

                }
            }
            // View updates must run on the main thread, while loadBatch runs on an IO thread.
            activity!!.runOnUiThread {
                drawBatch(batch, percent)
            }
        }catch (e: Exception){
            println(e.message)
            loadingState(false)
        }
    }

    /**
     * Fills every view from the batch. Any exception, such as the view being gone when requireView
     * is called, is printed and ends the loading state.
     */
    private fun drawBatch(batch: BatchJSON, percent: Float){
        try {
            requireView().findViewById<ProgressBar>(R.id.progressBar).progress = percent.toInt()
            // Uses the real stock and unit count unless the real count is 0, then falls back to
            // the planned ones. For example, stock_real 250.0 with units_real 10 gives "25.00". If
            // a conversion or division throws, "-" is shown.
            val unitStock = try{
                if (batch.units_real.toInt() == 0){
                    String.format("%,.2f", batch.stock / batch.units.toInt())
                }else{
                    String.format("%,.2f", batch.stock_real / batch.units_real.toInt())
                }
            }catch (e: Exception){
                "-"
            }
            requireView().findViewById<TextView>(R.id.productName).text = batch.product_name + "\n(" + unitStock + " kg/ud)"
            requireView().findViewById<ImageView>(R.id.imageProduct).setImageResource(func.getProductDrawable(batch.product))
            requireView().findViewById<TextView>(R.id.nc).text = String.format("%,d", batch.units_nc_real.toInt())
            requireView().findViewById<TextView>(R.id.ud).text = String.format("%,d", batch.units_real.toInt())
            requireView().findViewById<TextView>(R.id.kg).text = String.format("%,.2f", batch.stock_real)
            requireView().findViewById<TextView>(R.id.entry_date).text = "Entrada\n" + batch.entry_date
            // Shows the unclamped percent with two decimals, while the bar above only received its
            // integer part.
            requireView().findViewById<TextView>(R.id.space).text = String.format("%.2f %%", percent)
            requireView().findViewById<TextView>(R.id.space2).text = "(quedan " + batch.expired_days + " días)"
            requireView().findViewById<TextView>(R.id.slot_date_limit).text = if (batch.slot_date_limit == null) "Sin vencimiento" else "Vencimiento\n" + batch.slot_date_limit
            requireView().findViewById<TextView>(R.id.state).text = batch.state
            requireView().findViewById<TextView>(R.id.customer).text = batch.customer_name
            requireView().findViewById<TextView>(R.id.supplier).text = batch.supplier_name
            requireView().findViewById<TextView>(R.id.salt_entry_date).text = batch.salt_entry_date
            requireView().findViewById<TextView>(R.id.slaughter_batches).text = batch.slaughter_batches
            requireView().findViewById<TextView>(R.id.locations).text = batch.locations
            requireView().findViewById<TextView>(R.id.last_expedition).text = batch.last_expedition
            requireView().findViewById<TextView>(R.id.notes).text = batch.notes
            loadingState(false)

            // Animates the bar from 0 up to the progress set earlier, so that earlier assignment
            // is what provides the target value.
            val anim = ProgressBarAnimation(requireView().findViewById(R.id.progressBar), 0f, requireView().findViewById<ProgressBar>(R.id.progressBar).progress.toFloat())
            anim.duration = 1500
            requireView().findViewById<ProgressBar>(R.id.progressBar).startAnimation(anim)

            // A TabHost found by id must be set up before tabs are added to it.
            requireView().findViewById<TabHost>(R.id.tabBatch).setup()

            var spec = requireView().findViewById<TabHost>(R.id.tabBatch).newTabSpec("tag1")
            spec.setContent(R.id.tab1)
            spec.setIndicator("First")
            requireView().findViewById<TabHost>(R.id.tabBatch).addTab(spec)

            spec = requireView().findViewById<TabHost>(R.id.tabBatch).newTabSpec("tag2")
            spec.setContent(R.id.tab2)
            spec.setIndicator("second")
            requireView().findViewById<TabHost>(R.id.tabBatch).addTab(spec)
        }catch (e: Exception){
            println(e.message)
            loadingState(false)
        }

    }

    /**
     * Hides the content and shows the spinner when active, and the reverse otherwise. It posts to
     * the main thread so it can be called from the IO coroutine. If the fragment is detached,
     * activity!! throws and the exception is only printed.
     */
    fun loadingState(active: Boolean){
        try {
            activity!!.runOnUiThread {
                requireView().findViewById<ScrollView>(R.id.batchScroll).visibility = if (active) View.GONE else View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.loadingFragmentBatch).visibility = if (active) View.VISIBLE else View.GONE
            }
        }catch (e: Exception){
            println(e.message)
        }
    }

    companion object {
        /**
         * The given text becomes batchExtra once onCreate runs.
         */
        @JvmStatic fun newInstance(param1: String) =
            BatchFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }

    class ProgressBarAnimation : Animation {
        private val progressBar: ProgressBar
        private val from: Float
        private val to: Float

        constructor(progressBar: ProgressBar, from: Float, to: Float) : super() {
            this.progressBar = progressBar
            this.from = from
            this.to = to
        }

        /**
         * Interpolates linearly. For example, with from 0, to 40 and interpolatedTime 0.5, the bar
         * is set to 20.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            val value = from + (to - from) * interpolatedTime
            progressBar.setProgress(value.toInt())
        }
    }
}
