/*
 * Shows the detail screen for one stored batch. onCreate shows a spinner and starts loadBatch on
 * an IO coroutine. loadBatch reads the batch list saved as JSON in preferences, picks the first
 * entry whose batch_text equals the "batch" intent extra, and works out how far the current time
 * lies between that batch's entry date and slot date limit, as a percentage. drawBatch then runs
 * on the UI thread to fill the views, animate the progress bar and build two tabs. Every failure
 * path logs the message and hides the spinner.
 */
package com.meltetec.ids

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.meltetec.ids.BatchFragment.ProgressBarAnimation
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.functions.func
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BatchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch)
        // The non-null assertion throws if the current theme provides no action bar.
        supportActionBar!!.hide()
        loadingState(true)

        // loadBatch runs off the main thread, so it reaches the views only by posting through
        // runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            loadBatch()
        }
    }

    private fun loadBatch() {
        try {
            val batchText = intent.getStringExtra("batch")
            val batchsLocal = Gson().fromJson(
                func.getPref(this, "batch"),
                Array<BatchJSON>::class.java
            )

            val batchs = ArrayList<BatchJSON>()
            // An absent or unparsable preference fails either in fromJson or when iterating here,
            // and the outer catch handles it.
            for (stored in batchsLocal) {
                if (stored.batch_text == batchText) {
                    batchs.add(stored)
                }
            }
            // With no match the list is empty and this index throws, so the screen stays unfilled
            // and only the spinner is hidden; with duplicates the first stored entry wins.
            val b = batchs[0]
            var result : Float
            try {
                val fin = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(b.slot_date_limit)
                val inicio =
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(b.entry_date)
                val actualTime: Long = System.currentTimeMillis()
                // Elapsed share of the entry-to-limit span, for example 10 days after entry with a
                // limit 30 days after entry gives 33.33. The result is not clamped, so it goes
                // above 100 past the limit and below 0 before entry.
                result = ((actualTime.toFloat()
                        - inicio.time
                        ) / (fin.time.toFloat()
                        - inicio.time
                        )
                        ) * 100
            }catch (e:Exception){
                // A parse failure leaves 0 so the batch is still drawn.
                result = 0f
            }


            runOnUiThread {
                drawBatch(b, result)
            }
        }catch (e:Exception){
            println(e.message)
            loadingState(false)
        }
    }

    private fun drawBatch(b: BatchJSON, p: Float) {
        try {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            // The bar gets the truncated value, and ProgressBar clamps it to its own range.
            progressBar.progress = p.toInt()

            // Weight per unit, falling back to "-" when it can't be computed
            val unit = try {
                // For example, stock_real 250 over units_real 100 gives "2.50"; any exception
                // while computing or formatting falls back to "-".
                if (b.units_real.toInt() == 0) {
                    "%,.2f".format(b.stock / b.units.toInt())
                } else {
                    "%,.2f".format(b.stock_real / b.units_real.toInt())
                }
            } catch (e: Exception) {
                "-"
            }

            //Top App Bar
            val topAppBarBatch = findViewById<MaterialToolbar>(R.id.topAppBarBatchSingle)
            topAppBarBatch.title = b.batch_text

            //General
            val productName = findViewById<TextView>(R.id.productName)
            productName.text = b.product_name + "\n(" + unit + " kg/ud)"

            //Imagen
            val imageProduct = findViewById<ImageView>(R.id.imageProduct)
            imageProduct.setImageResource(func.getProductDrawable(b.product))

            //NC
            val nc = findViewById<TextView>(R.id.nc)
            nc.text = "%,d".format(b.units_nc_real.toInt())

            //Barras
            val ud = findViewById<TextView>(R.id.ud)
            ud.text = "%,d".format(b.units_real.toInt())
            val kg = findViewById<TextView>(R.id.kg)
            kg.text = "%,.2f".format(b.stock_real)
            val entry_date = findViewById<TextView>(R.id.entry_date)
            entry_date.text = "Entrada\n" + b.entry_date
            val space = findViewById<TextView>(R.id.space)
            // The text shows the unclamped percentage with two decimals, so it can differ from the
            // bar.
            space.text = "%.2f %%".format(p)
            val space2 = findViewById<TextView>(R.id.space2)
            space2.text = "(quedan " + b.expired_days + " días)"
            val slot_date_limit = findViewById<TextView>(R.id.slot_date_limit)
            slot_date_limit.text = "Vencimiento\n" + b.slot_date_limit

            //Tallas
            val state = findViewById<TextView>(R.id.state)
            state.text = b.state

            //Datos
            val customer = findViewById<TextView>(R.id.customer)
            customer.text = b.customer_name
            val supplier = findViewById<TextView>(R.id.supplier)
            supplier.text = b.supplier_name
            val salt_entry_date = findViewById<TextView>(R.id.salt_entry_date)
            salt_entry_date.text = b.salt_entry_date
            val slaughter_batches = findViewById<TextView>(R.id.slaughter_batches)
            slaughter_batches.text = b.slaughter_batches
            val locations = findViewById<TextView>(R.id.locations)
            locations.text = b.locations
            val last_expedition = findViewById<TextView>(R.id.last_expedition)
            last_expedition.text = b.last_expedition
            val notes = findViewById<TextView>(R.id.notes)
            notes.text = b.notes
            // The spinner is hidden once the fields are filled, before the animation and tabs are
            // set up.
            loadingState(false)

            //Progress Bar animation
            val pbAnimation = ProgressBarAnimation(
                findViewById<ProgressBar>(R.id.progressBar),
                0f,
                findViewById<ProgressBar>(R.id.progressBar).progress.toFloat()
            )
            // The animation is built from 0 to the progress value read back from the bar, which is
            // the clamped value set at the top of this method.
            pbAnimation.setDuration(1500)
            findViewById<ProgressBar>(R.id.progressBar).startAnimation(pbAnimation)

            //Tabs
            var tabHost = findViewById<TabHost>(R.id.tabBatch)
            // setup() must run before addTab on a TabHost obtained by id.
            tabHost.setup()
            var tab1 = tabHost.newTabSpec("tag1")
            tab1.setContent(R.id.tab1)
            tab1.setIndicator("First")
            tabHost.addTab(tab1)
            var tab2 = tabHost.newTabSpec("tag2")
            tab2.setContent(R.id.tab2)
            tab2.setIndicator("second")
            tabHost.addTab(tab2)

        }catch (e:Exception){
            println(e.message)
            loadingState(false)
        }
    }

    /**
     * Posting to the UI thread lets this be called from the IO coroutine as well as from the main
     * thread.
     */
    private fun loadingState(state: Boolean) {
        try {
            runOnUiThread {
                val loading = findViewById<ProgressBar>(R.id.loadingBatch)
                loading.visibility = if (state) View.VISIBLE else View.GONE
            }
        }catch (e:Exception){
            println(e.message)
        }
    }
}
