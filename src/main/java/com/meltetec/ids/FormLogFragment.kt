/*
 * A dialog for choosing how many units of a batch to process and adding a note, then confirming
 * and logging either the "embolado" or "oil" process. newInstance stores the batch text and the
 * process name as arguments. onCreateDialog reads them and parses the batch, and onCreateView then
 * builds a form from that batch. The text field and slider share unitsEdit, and the note fills
 * textLog. On accept, the count is checked against its bounds and confirmed, then passed to
 * func.getAPI as JSON, with sended handling the result and loadingState switching between the
 * progress bar and the form.
 */
@file:JvmName("FormLogFragmentKt")

package com.meltetec.ids

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.meltetec.ids.adapters.BatchPagerAdapter
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.POSTlogJSON
import com.meltetec.ids.functions.func
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Bundle keys written by newInstance and read by onCreateDialog, and the warning that ends each
 * confirmation.
 */
private const val ARG_PARAM1 = "batchExtra"
private const val ARG_PARAM2 = "proceso"
private const val textMsj = "Esta operación tiene efecto inmediato y NO SE PUEDE DESHACER"

/**
 * A simple [Fragment] subclass.
 * Use the [FormLogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FormLogFragment : DialogFragment() {
    /**
     * Set in onCreateDialog, which DialogFragment calls before onCreateView, so the !!
     * dereferences in onCreateView find it parsed.
     */
    private var batch: BatchJSON? = null
    /**
     * Lower bound checked on accept; nothing here changes it.
     */
    var minUnits : Int = 1
    /**
     * The chosen count as text, written by both the field watcher and the slider listener, and
     * parsed with toInt on focus loss and on accept.
     */
    var unitsEdit : String = ""
    /**
     * The note, sent as the log entry's comment field.
     */
    var textLog : String = ""
    private var batchExtra : String? = null
    private var proceso : String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            batchExtra = it.getString(ARG_PARAM1)
            proceso = it.getString(ARG_PARAM2)
        }
        val ctx = activity!!.applicationContext
        // Throws if the fragment was built without a batch argument, e.g. not through newInstance.
        batch = func.getBatchFromText(ctx,batchExtra!!)
        // Only the default dialog is created here; its content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.form_log, container)

        val dlg = getDialog()!!

        val window = dlg.window
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val teUnits = view.findViewById<TextView>(R.id.udLog)
        val slUnits = view.findViewById<Slider>(R.id.sliderLog)
        val logText = view.findViewById<TextView>(R.id.logText)

        // The real unit count is truncated, e.g. 12.7 becomes "12", and the same truncation sets
        // the slider range and the accept maximum.
        unitsEdit = batch!!.units_real.toInt().toString()

        teUnits.text = unitsEdit
        teUnits.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An emptied field is rewritten to "0"; that assignment re-enters this callback
                // with "0", which then takes the else branch.
                if ( s.toString() == "" ) {
                    teUnits.text = "0"
                    unitsEdit = "0"
                }
                else {
                    unitsEdit = s.toString()
                }
            }
        })
        // When the field loses focus, the typed count is pushed into the slider and clamped to
        // valueTo. With valueTo 12, typing 20 sets the slider to 12, and the slider listener then
        // rewrites the field to "12".
        teUnits.setOnFocusChangeListener{ v, hasfocus ->
            if ( ! hasfocus ) {
                // Formateamos el número si se queda sucio
                if (unitsEdit.toInt() > slUnits.valueTo){
                    slUnits.value = slUnits.valueTo
                } else{
                    slUnits.value = unitsEdit.toFloat()
                }
            }
        }
        logText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                textLog = s.toString()
            }
        })

        // valueTo must be set before value, otherwise the initial value could fall outside the
        // range. Both are whole units, as the step of 1 needs.
        slUnits.valueTo = batch!!.units_real.toInt().toFloat()
        slUnits.stepSize = 1f
        slUnits.value = batch!!.units_real.toInt().toFloat()

        // Every slider move overwrites both unitsEdit and the field; setting the field text also
        // fires its watcher, which stores the same string again.
        slUnits.addOnChangeListener(object : Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                unitsEdit = value.toInt().toString()
                teUnits.text = unitsEdit
            }
        })

        val buttonCancel = view.findViewById<MaterialButton>(R.id.cancelFormLog)
        val buttonAcept = view.findViewById<MaterialButton>(R.id.aceptFormLog)

        buttonCancel.setOnClickListener(View.OnClickListener { v ->
            dlg.dismiss()
        })

        buttonAcept.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // The keyboard is hidden before validation so the toasts and the confirmation are
                // not covered.
                val imm =
                    (activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE)) as InputMethodManager
                imm.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                // The accepted range is minUnits up to the truncated real units. With units_real
                // 12.7, entering 13 shows the maximum toast of 12 and moves focus back to the
                // field.
                if (unitsEdit.toInt() < minUnits) {
                    Toast.makeText(dlg.context, "Mínimo nº de unidades: " + minUnits.toString(), Toast.LENGTH_SHORT).show()
                    teUnits.requestFocus()
                } else if (unitsEdit.toInt() > batch!!.units_real.toInt()) {
                    Toast.makeText(dlg.context, "Máximo nº de unidades: " + batch!!.units_real.toInt().toString(), Toast.LENGTH_SHORT).show()
                    teUnits.requestFocus()
                } else {

                    // The title and verb come from proceso, and any other value leaves both empty.
                    // Only the yes callback acts; the no callback does nothing, so the form stays
                    // as it was.
                    func.msjYesNo(
                        dlg.context,
                        when(proceso) {
                            "embolado" -> "EMBOLAR"
                            "oil" -> "APLICAR ACEITE"
                            else -> ""
                        }
                        ,
                        "¿Está seguro de " + when(proceso) {
                            "embolado" -> "embolar"
                            "oil" -> "aplicar aceite a"
                            else -> ""
                        } + " " + unitsEdit + " unidades del lote " + batchExtra + "?\n\n" + textMsj,
                        {
                            // The form is hidden behind the progress bar while the request runs.
                            loadingState(true)
                            // The entry carries the manufacturing order, today's date as
                            // yyyy-MM-dd, the process code ("4" for embolado, "3" for oil,
                            // otherwise empty), the note and the count.
                            val json_log = POSTlogJSON(
                                batch!!.manufacturing_order,
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().timeInMillis),
                                when(proceso) {
                                    "embolado" -> "4"
                                    "oil" -> "3"
                                    else -> ""
                                },
                                textLog,
                                unitsEdit.toInt()
                            )
                            // The request result is routed to sended: true from the first
                            // callback, false from the second.
                            func.getAPI(dlg.context,"batch/log/add/",
                                Gson().toJson(json_log),
                                {sended(true)},
                                {sended(false)})
                        }
                        ,
                        {

                        }
                    )
                }
            }
        })
        return view
    }

    /**
     * Runs on the UI thread because sended can call it from request callbacks. Any exception, for
     * example when the view is already gone, is caught and ignored.
     */
    fun loadingState(value: Boolean){
        activity!!.runOnUiThread {
            try {
                val loadingForm = view!!.findViewById<ProgressBar>(R.id.loadingFragmentFormLog)
                loadingForm.visibility = if (value) View.VISIBLE else View.GONE
                val layoutForm = view!!.findViewById<LinearLayout>(R.id.formLogLayout)
                layoutForm.visibility = if (value) View.GONE else View.VISIBLE
            }catch (e: Exception){}

        }
    }

    /**
     * On success, "logs/" is fetched before page 1 of the host pager is refreshed and the dialog
     * is closed; if that fetch fails, the dialog closes with a toast. This requires the host to be
     * BatchMainActivity, with a LogFragment at index 1.
     */
    fun sended(success:Boolean){
        if (success) {
            // A second request with an empty body; both of its callbacks hop to the UI thread
            // before touching views or the dialog.
            func.getAPI(activity!!.applicationContext,"logs/","",{
                activity!!.runOnUiThread(Runnable {
                    println("recargoLogs")
                    val viewPagerMain = activity!!.findViewById<ViewPager2>(R.id.viewPagerBatchMain)
                    val viewAdapter = viewPagerMain.adapter as BatchPagerAdapter

                    var frag : LogFragment = viewAdapter.getItem(1) as LogFragment

                    frag.refreshLogs()

                    println("Mensaje correcto")
                    Toast.makeText(
                        activity!!.applicationContext,
                        "Proceso informado CORRECTAMENTE",
                        Toast.LENGTH_LONG
                    ).show()
                    println("cierro dialogo")
                    // Closing here happens only after the log page has been refreshed and the
                    // success toast has been shown.
                    dialog!!.dismiss()
                })
            },{
                activity!!.runOnUiThread {
                    Toast.makeText(activity!!.applicationContext, "Error al sincronizar cambios\nVuelva a sincronizar", Toast.LENGTH_LONG).show()
                    dialog!!.dismiss()
                }
            })
        } else{
            // On failure, the dialog stays open and the form is shown again, so the user can retry
            // with the same values.
            activity!!.runOnUiThread { Toast.makeText(dialog!!.context,"ERROR en el proceso\nInténtelo más tarde",Toast.LENGTH_LONG).show() }
            loadingState(false)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FormLogFragment().apply {
                // Not cancelable, so back presses and outside taps do not close it; only the
                // cancel button or sended dismisses it.
                this.isCancelable = false
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
