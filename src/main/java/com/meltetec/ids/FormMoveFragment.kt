/*
 * Shows a dialog that moves some units of one batch from one location to another, and the user
 * cannot dismiss it by back press or an outside tap. Once the view exists, a background coroutine
 * resolves the batch from its text, asks the server to refresh it, and only on success fills the
 * origin spinner from JSON read back under the "move" preference; on failure the dialog closes.
 * Choosing an origin rebuilds the destination list and resets the units, which the text field and
 * slider keep in step through the shared unitsEdit string. Accepting validates, confirms, posts
 * the move, then syncs, reloads the batch page behind the dialog and closes.
 */
@file:JvmName("FormMoveFragmentKt")

package com.meltetec.ids

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.meltetec.ids.adapters.BatchPagerAdapter
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.data.MoveJSON
import com.meltetec.ids.data.POSTmoveJSON
import com.meltetec.ids.data.POSTrefreshJSON
import com.meltetec.ids.functions.func
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Same bundle keys and warning text as in FormLogFragment.kt, each private to its own file.
 */
private const val ARG_PARAM1 = "batchExtra"
private const val ARG_PARAM2 = "proceso"
private const val textMsj = "Esta operación tiene efecto inmediato y NO SE PUEDE DESHACER"

class FormMoveFragment : DialogFragment() {
    private var batchExtra :String? = null
    private var proceso :String? = null
    private var batch :BatchJSON? = null



    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2 :String) =
            FormMoveFragment().also {
                // With cancelable off, back presses and outside taps do nothing, so the dialog
                // closes only through the cancel button, errorAndClose or a completed sync.
                it.isCancelable = false
                it.arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * DialogFragment builds its dialog before onCreateView and onViewCreated run, so batchExtra
     * and proceso are already read from the arguments by the time onViewCreated uses batchExtra.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.also {
            batchExtra = it.getString(ARG_PARAM1)
            proceso = it.getString(ARG_PARAM2)
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The form stays hidden behind the progress bar until loadData's finally block or a failed
        // move shows it again.
        loadingState(true)

        lifecycleScope.launch(Dispatchers.IO) {
            // batchExtra must be non-null here; newInstance always stores a non-null String under
            // this key.
            batch = func.getBatchFromText(requireActivity().applicationContext,batchExtra!!)

            val postrefresh = POSTrefreshJSON(batch!!.manufacturing_order)
            // The first callback fills the form from the refreshed data and the second closes the
            // dialog with a message, so a failed refresh never leaves a half-filled form.
            func.getAPI(requireDialog().context, "batch/refresh/", Gson().toJson(postrefresh), {
                loadData(view)
            }, {
                errorAndClose("Error en la comunicación")
            })
        }

    }

    /**
     * Holds the origin spinner position, not a database id; it indexes batchLocationOrigin when
     * the move is posted.
     */
    var idBatchLocationOriginSelected :Int = 0
    var positionOriginSelected :Int = 0
    var positionDestinationSelected :Int = 0
    /**
     * Only quoted in the "minimum units" message; the check itself compares against zero.
     */
    var minUnits: Int = 1
    /**
     * Shared between the text field, the slider and the accept button, always as a decimal string;
     * it is reset to "0" rather than left empty.
     */
    var unitsEdit :String = ""

    /**
     * The four origin lists are built from the same batch_locations in the same order, so one
     * spinner position indexes all of them. batchLocationOrigin holds batch-location ids and
     * idOriginLocations holds location ids.
     */
    var batchLocationOrigin :List<String> = listOf()
    var idOriginLocations :List<String> = listOf()
    var nameOriginLocations :List<String> = listOf()
    var udsOriginLocations: List<Int> = listOf()

    /**
     * Built with the same filter and sort, so the destination position picks matching id and name.
     */
    var idDestinationLocations :List<String> = listOf()
    var nameDestinationLocations :List<String> = listOf()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(R.layout.form_move, container)

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        requireDialog().window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // Any exception while wiring the controls is only printed, and the view is still returned.
        try {

            val cancel = view.findViewById<MaterialButton>(R.id.cancelFormMove)
            val acept = view.findViewById<MaterialButton>(R.id.aceptFormMove)
            val editUnits = view.findViewById<TextView>(R.id.udMove)
            val slider = view.findViewById<Slider>(R.id.sliderMove)

            unitsEdit = "0"
            editUnits.text = unitsEdit

            // Clearing the field writes "0" back, which re-enters onTextChanged with "0" and takes
            // the else branch, so the reset does not loop.
            editUnits.addTextChangedListener(object: TextWatcher{
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.toString().isEmpty()) {
                        unitsEdit = "0"
                        editUnits.text = unitsEdit
                    }
                    else {
                        unitsEdit = s.toString()
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable) {

                }
            })

            // Typed units reach the slider only when the field loses focus, capped at the slider
            // maximum. For example, typing 25 with valueTo 10 sets the slider to 10, and its
            // change listener then rewrites the field to "10"; typing 7 sets it to 7.
            editUnits.setOnFocusChangeListener(object: View.OnFocusChangeListener{
                override fun onFocusChange(focusedView: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        if (unitsEdit.toInt()>slider.valueTo) {
                            slider.value = slider.valueTo
                        }
                        else {
                            slider.value = unitsEdit.toFloat()
                        }
                    }
                }

            })

            // A step of 1 keeps the slider on whole units, so value.toInt() drops nothing.
            slider.stepSize = 1f
            slider.addOnChangeListener(object: Slider.OnChangeListener{
                override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                    unitsEdit = value.toInt().toString()
                    editUnits.text = unitsEdit
                }

            })

            // Because the dialog is not cancelable, this button is the user's only way out before
            // a move.
            cancel.setOnClickListener(object: View.OnClickListener{
                override fun onClick(clickedView: View?) {
                    requireDialog().dismiss()
                }
            })

            acept.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    //Cerramos teclado
                    val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is closed before any toast or confirmation appears, using the
                    // fragment view's window token.
                    imm.hideSoftInputFromWindow(requireView().windowToken, 0)

                    // Zero is rejected here. The message quotes minUnits, which is 1. The most is
                    // what the chosen origin holds (0 when the batch is held nowhere).
                    val maxUnits = udsOriginLocations.getOrElse(positionOriginSelected) { 0 }
                    // For example, with the chosen origin holding 10 units, "0" shows the minimum
                    // message, "12" shows "Máximo nº de unidades: 10", and "4" goes on to the
                    // destination check.
                    if (unitsEdit.toInt() == 0) {
                        Toast.makeText(requireDialog().context,"Mínimo nº de unidades: $minUnits",Toast.LENGTH_SHORT).show()
                        editUnits.requestFocus()
                    }
                    else if (unitsEdit.toInt() > maxUnits) {
                        Toast.makeText(requireDialog().context,"Máximo nº de unidades: $maxUnits",Toast.LENGTH_SHORT).show()
                        editUnits.requestFocus()
                    }
                    else {
                        // The destination list is empty when the only stored location is the
                        // origin itself, because loadDestinations filters the origin out.
                        if (idDestinationLocations.isEmpty()) {
                            Toast.makeText(requireDialog().context,"No es posible mover este lote a ese destino",Toast.LENGTH_SHORT).show()
                        }
                        else {
                            // The move is built and sent only from the confirm lambda; the empty
                            // second lambda leaves the form as it is.
                            func.msjYesNo(requireDialog().context,"MOVER","¿Está seguro de mover ${unitsEdit} unidades del lote $batchExtra a ${nameDestinationLocations.get(positionDestinationSelected)}?\n\n$textMsj",{
                                loadingState(true)
                                // The request carries the manufacturing order, the origin
                                // batch-location id (not the location id), the unit count and the
                                // destination location id.
                                val postmove = POSTmoveJSON(
                                    batch!!.manufacturing_order,
                                    batchLocationOrigin.get(idBatchLocationOriginSelected)
                                        .toInt(),
                                    unitsEdit.toInt(),
                                    idDestinationLocations.get(positionDestinationSelected)
                                        .toInt()
                                )

                                var data = Gson().toJson(postmove)

                                // Both outcomes go through sended, which either syncs and closes
                                // the dialog or shows the form again for another try.
                                func.getAPI(requireDialog().context,
                                    "batch/move/",
                                    data,
                                    {
                                        sended(true)
                                    },
                                    {
                                        sended(false)
                                    })
                            }, {   })}

                        }
                }


            })
        }
        catch (ex :Exception) {
            println(ex.message)
        }

        return view
    }

    /**
     * Posts to the UI thread so it can be called from the IO coroutine. The progress bar and the
     * form layout are always shown opposite to each other; lookups that fail, such as when the
     * view is gone, are only printed.
     */
    fun loadingState(on : Boolean) {
        requireActivity().runOnUiThread {
            try {
                val loading = requireView().findViewById<ProgressBar>(R.id.loadingFragmentFormMove)
                loading.visibility = if (on) View.VISIBLE else View.GONE

                val linearLayout = requireView().findViewById<LinearLayout>(R.id.formMoveLayout)
                linearLayout.visibility = if (on) View.GONE else View.VISIBLE


            }
            catch (ex :Exception) {
                println(ex.message)
            }
        }
    }

    /**
     * Runs as the success callback of the refresh. It reads the stored "move" JSON, fills the
     * origin lists and spinner, and wires both spinners. Its finally block reveals the form even
     * when parsing or wiring fails.
     */
    fun loadData(view :View) {
        try {
            val editUnits = view.findViewById<TextView>(R.id.udMove)
            val slider = view.findViewById<Slider>(R.id.sliderMove)

            val db = Gson().fromJson(func.getPref(requireDialog().context, "move"),
                MoveJSON::class.java)

            batchLocationOrigin = db.batch_locations.map{it.id.toString()}
            idOriginLocations = db.batch_locations.map{it.location.id.toString()}
            // Each label shows the stored units, for example a tree_name "A/B" holding 12 units
            // becomes "A/B (12 ud.)".
            nameOriginLocations = db.batch_locations.map{it.location.tree_name + " (" + it.units.toString() + " ud.)"}
            udsOriginLocations =db.batch_locations.map{it.units.toInt()}

            val aaOrigin = ArrayAdapter(requireDialog().context, R.layout.item_multiline,
                nameOriginLocations)
            aaOrigin.setDropDownViewResource(R.layout.item_multiline)

            // The adapter is attached on the UI thread; the origin listener is then set directly
            // on the same spinner.
            requireActivity().runOnUiThread(object: Runnable{
                override fun run() {
                    val originSpinner = requireView().findViewById<Spinner>(R.id.originMoveSelector)
                    originSpinner.adapter = aaOrigin
                }
            })
            val originSpinner = requireView().findViewById<Spinner>(R.id.originMoveSelector)
            // A Spinner given a non-empty adapter selects position 0 and reports it. That lets
            // this listener fill the destinations and units for the first origin without any user
            // action.
            originSpinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    println("Origen selected:false")
                    // Both fields track the same position; one drives the lookups and the other
                    // indexes batchLocationOrigin for the move request.
                    positionOriginSelected = position
                    idBatchLocationOriginSelected = position
                    // Destinations are rebuilt first so the destination spinner never offers the
                    // newly chosen origin.
                    loadDestinations()
                    editUnits.text = udsOriginLocations.get(position).toString()
                    // valueTo is set before value, so the new value stays within the slider's
                    // range even when the new origin holds more units than the old maximum.
                    slider.valueTo = udsOriginLocations.get(position).toFloat()
                    slider.value = udsOriginLocations.get(position).toFloat()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            })

            val destinationSpinner = requireView().findViewById<Spinner>(R.id.destinationMoveSelector)
            destinationSpinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    println("Destino selected:false")
                    // Indexes both destination lists, which share one order.
                    positionDestinationSelected = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            })


        }
        catch (ex :Exception) {
            println(ex.message)
        }
        finally {
            loadingState(false)
        }
    }

    /**
     * Re-parses the stored "move" JSON on each origin change. For example, with locations 3 "B", 5
     * "A" and 8 "C" and the origin at location 5, the ids become ["3","8"] and the names
     * ["B","C"].
     */
    private fun loadDestinations() {
        try {
            val db = Gson().fromJson(func.getPref(requireDialog().context, "move"),
                MoveJSON::class.java)

            idDestinationLocations = db.locations
                .filter{it.id !=

                        idOriginLocations.get(positionOriginSelected)
                            .toInt()}
                .sortedBy { it.tree_name }
                .map{it.id.toString()}


            nameDestinationLocations = db.locations
                .filter{it.id !=

                        idOriginLocations.get(positionOriginSelected)
                            .toInt()}
                .sortedBy { it.tree_name }
                .map{it.tree_name}


            val aaDestination = ArrayAdapter(requireDialog().context, R.layout.item_multiline,
                nameDestinationLocations)
            aaDestination.setDropDownViewResource(R.layout.item_multiline)
            requireActivity().runOnUiThread(object: Runnable{
                override fun run() {
                    val destinationSpinner = requireView().findViewById<Spinner>(R.id.destinationMoveSelector)
                    destinationSpinner.adapter = aaDestination
                }
            })

        }
        catch (ex :Exception) {
            println("Error en loadDestinations ${ex.message}")
        }
    }

    private fun refreshDestinations(spinnerDestinations :Spinner) {
    }

    /**
     * Runs on the UI thread because it is called from background callbacks. The toast uses the
     * application context so it still shows after the dialog is dismissed.
     */
    fun errorAndClose(msj :String) {
        requireActivity().runOnUiThread(object: Runnable{
            override fun run() {
                try {
                    Toast.makeText(requireActivity().applicationContext,msj, Toast.LENGTH_SHORT).show()
                    requireDialog().dismiss()
                }
                catch (ex :Exception ){println(ex.message)}

            }

        })
    }

    /**
     * On success it shows a wait message and starts a sync with an empty body. When the sync
     * succeeds it reloads the batch page and closes; when it fails it closes with a message. On
     * failure the form is shown again with its values kept.
     */
    fun sended(ok :Boolean) {
        if (ok) {
            requireActivity().runOnUiThread(object: Runnable{
                override fun run() {
                    Toast.makeText(requireDialog().context,"Proceso CORRECTO\nSincronizando...\nEspere por favor",Toast.LENGTH_LONG).show()
                }

            })
            lifecycleScope.launch(Dispatchers.IO) {
                // The application context is used because the dialog closes during this chain.
                func.getAPI(requireActivity().applicationContext,"batch/sync/","",{
                    requireActivity().runOnUiThread(object: Runnable{
                        override fun run() {
                            val viewPager = requireActivity().findViewById<ViewPager2>(R.id.viewPagerBatchMain)


                            // Assumes the host is BatchMainActivity and that pager page 0 is a
                            // BatchFragment. Otherwise this throws.
                            val frag_Batch = ((viewPager.adapter as BatchPagerAdapter).getItem(0) as BatchFragment)
                            // Reloading the batch page lets the list behind the dialog show the
                            // moved units before the dialog closes.
                            frag_Batch.loadBatch()
                            println("Mensaje correcto")
                            Toast.makeText(requireActivity().applicationContext,"Sincronización completa",Toast.LENGTH_SHORT).show()
                            println("cierro dialogo")
                            // Dismissal comes last, after the reload and the toast, because
                            // requireActivity and requireDialog are still needed until this point.
                            requireDialog().dismiss()
                        }

                    })

                },{errorAndClose("Error al sincronizar cambios\nVuelva a sincronizar")})
            }
        }
        else {
            requireActivity().runOnUiThread(object: Runnable{
                override fun run() {
                    Toast.makeText(requireDialog().context,"ERROR en el proceso.\nInténtelo más tarde",Toast.LENGTH_LONG).show()
                }

            })
            // The form reappears with the same origin, destination and units, so the user can
            // retry.
            loadingState(false)
        }
    }

}
