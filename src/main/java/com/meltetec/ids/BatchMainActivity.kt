/*
 * Shows one batch on a two-tab screen (batch details and activity log) and handles its toolbar
 * actions. The batch text comes from the "batch" intent extra and is kept in the top-level
 * batchExtra, which the menu handlers and checkCredentials read later. Advancing the state runs as
 * a chain: a yes/no dialog, disableOptions, a POST to "batch/state/next/", then on success a
 * "batch/sync/" call and a reload of the first page's BatchFragment. Every outcome of that chain
 * ends in checkCredentials, the only place that re-enables menu items, based on permissions and
 * the batch's last_state and status. The other actions open FormLogFragment or FormMoveFragment
 * dialogs keyed by the batch text.
 */
package com.meltetec.ids

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.meltetec.ids.adapters.BatchPagerAdapter
import com.meltetec.ids.data.POSTstateJSON
import com.meltetec.ids.functions.func
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Top-level and mutable, so it is shared by every BatchMainActivity instance; a newer instance
 * overwrites it, and if the extra is missing it keeps its earlier value.
 */
var batchExtra = ""
private lateinit var customAlertDialogView: View
private lateinit var materialAlertDialogBuilder: MaterialAlertDialogBuilder

class BatchMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_main)
        // The default action bar is hidden because the layout's MaterialToolbar with id
        // topAppBarBatchMain serves as the app bar.
        supportActionBar!!.hide()
        // Any exception in the setup below skips the rest of it silently, but the finally block
        // still schedules checkCredentials.
        try {
            // The !! throws when the extra is absent, which jumps straight to the catch, so no
            // menu listener, title or pager gets set up.
            batchExtra = intent.getStringExtra("batch")!!
            val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBarBatchMain)
            topAppBar.setOnMenuItemClickListener { menuItem ->
                // Handle menu item selected
                when (menuItem.itemId) {
                    //AVANZAR ESTADO DEL LOTE
                    R.id.newStatus -> {
                        // The batch is looked up again on every click rather than once in
                        // onCreate, so the dialog and the request use whatever func returns at
                        // that moment.
                        val batch = func.getBatchFromText(applicationContext, batchExtra)
                        //ELIMINO LOS PERMISOS DE USUARIO
                        this.disableOptions()
                        var status = batch.state.toUpperCase()
                        // The dialog is asynchronous. Menu items stay disabled until the yes or no
                        // callback ends in checkCredentials.
                        func.msjYesNo(
                            this,
                            "AVANZAR ESTADO",
                            "¿Desea FINALIZAR ${status} del lote ${batch.batch_text}?",
                            {
                                //EJECUTAR SI
                                //VERIFICAMOS LA CARGA DE LOTE
                                val fragment: BatchFragment =
                                    (findViewById<ViewPager2>(R.id.viewPagerBatchMain).adapter as BatchPagerAdapter).getItem(0) as (BatchFragment)
                                // Page 0 of the pager is assumed to hold a BatchFragment; the cast
                                // throws if the adapter returns anything else.
                                fragment.loadingState(true)
                                //ENVIAR A SIGUIENTE ESTADO
                                val dataBody = POSTstateJSON(batch.manufacturing_order)
                                // The request body is the JSON form of POSTstateJSON built only
                                // from the batch's manufacturing order.
                                val body = Gson().toJson(dataBody)
                                func.getAPI(
                                    applicationContext,
                                    "batch/state/next/",
                                    body,
                                    {
                                        //EJECUTAR SI
                                        //MOSTRAMOS VENTANA QUE YA SE HA REALIZADO EL CAMBIO
                                        runOnUiThread {
                                            // The Toast goes through runOnUiThread because the
                                            // callback's thread isn't assumed to be the main
                                            // thread.
                                            Toast.makeText(
                                                applicationContext,
                                                "Proceso CORRECTO\nSincronizando...\nEspere por favor",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        //IMPLEMENTAR CAMBIOS EN REGISTROS LOCALES (BASE DE DATOS)
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            // The sync runs on the IO dispatcher inside
                                            // lifecycleScope, so it is cancelled if the activity
                                            // is destroyed. It sends an empty body.
                                            func.getAPI(
                                                applicationContext,
                                                "batch/sync/",
                                                "",
                                                {           //SI ESTA OK
                                                    // Re-checking after the sync lets the menu reflect
                                                    // the batch's new state; checkCredentials posts its
                                                    // own UI work.
                                                    checkCredentials()
                                                    runOnUiThread {
                                                        //verificamos la carga de lote
                                                        val fragment: BatchFragment =
                                                            (findViewById<ViewPager2>(R.id.viewPagerBatchMain).adapter as BatchPagerAdapter).getItem(
                                                                0
                                                            ) as (BatchFragment)
                                                        //iniciar carga de lote
                                                        fragment.loadBatch()
                                                        // The completion Toast is shown only after loadBatch
                                                        // has been started on the first page.
                                                        Toast.makeText(
                                                            applicationContext,
                                                            "Sincronización completa",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                },
                                                {           //SI ERROR
                                                    //verificamos la carga de lote
                                                    val fragment: BatchFragment =
                                                        (findViewById<ViewPager2>(R.id.viewPagerBatchMain).adapter as BatchPagerAdapter).getItem(
                                                            0
                                                        ) as (BatchFragment)
                                                    // On a failed sync the state change has already been
                                                    // sent. This branch only clears the loading
                                                    // indicator and restores the menu.
                                                    fragment.loadingState(false)
                                                    checkCredentials()
                                                    runOnUiThread {
                                                        Toast.makeText(
                                                            applicationContext,
                                                            "Error al sincronizar cambios\nVuelva a Sincronizar",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                    }
                                                })
                                        }
                                    },
                                    { //EJECUTAR ERROR
                                        //verificamos la carga de lote
                                        val fragment: BatchFragment =
                                            (findViewById<ViewPager2>(R.id.viewPagerBatchMain).adapter as BatchPagerAdapter).getItem(0) as (BatchFragment)
                                        // When the state change itself fails, the sync is never
                                        // attempted. The loading indicator is cleared and the menu
                                        // is re-evaluated.
                                        fragment.loadingState(false)
                                        checkCredentials()
                                        runOnUiThread {
                                            Toast.makeText(
                                                applicationContext,
                                                "Error al cambiar de estado",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                )
                            },
                            {
                                //EJECUTAR NO
                                checkCredentials()
                            })
                        // Returning true marks the click as handled. This happens right away,
                        // before the user answers the dialog.
                        true
                    }
                    // EMBOLADO - INTERRUPCION
                    R.id.newLogEmbolado -> {
                        //cambio a la pestaña de actividad
                        this.goToTabLog()
                        // The view first switches to the activity tab, then opens the form with
                        // type "embolado" under the tag "FormLog".
                        val popup = FormLogFragment.newInstance(batchExtra, "embolado")
                        popup.show(supportFragmentManager, "FormLog")
                        true
                    }
                    // CAMBIO DE ACEITE
                    R.id.newLogOil -> {
                        //cambio a la pestaña de actividad
                        this.goToTabLog()
                        // Same flow as the embolado entry, with type "oil".
                        val popup = FormLogFragment.newInstance(batchExtra, "oil")
                        popup.show(supportFragmentManager, "FormLog")
                        true
                    }
                    // CAMBIO DE MAQUINA/TRASPASO
                    R.id.newMove -> {
                        // Unlike the log forms, the move form does not switch tabs before opening.
                        val popup = FormMoveFragment.newInstance(batchExtra,"move")
                        popup.show(supportFragmentManager,"FormMove")
                        true
                    }
                    else -> false
                }
            }
            //LOTE PARAMETRO ENVIADO
            topAppBar.title = batchExtra
            //ITEM BOTON ATRAS ACTIVIDAD PRINCIPAL
            topAppBar.setNavigationOnClickListener {
                // Failures while starting MainActivity are swallowed, so a failed navigation just
                // leaves the user on this screen.
                try {
                    //IR A MAIN ACTIVITY
                    val intent = Intent(this, MainActivity::class.java)
                    // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the back stack,
                    // the activities above it, including this one, are finished instead of a new
                    // copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } catch (e: Exception) { }
            }
            //PAGINADOR
            val viewPager = findViewById<ViewPager2>(R.id.viewPagerBatchMain)
            //TOMA LA ORDEN DE MANUFACTURA DEL LOTE
            var manufacturingOrder = func.getManufacturingOrder(this, batchExtra)
            // The page count of 2 matches the two tabs configured below. The batch text and
            // manufacturing order are handed to the adapter for its pages.
            viewPager.adapter = BatchPagerAdapter(
                this.supportFragmentManager,
                this.lifecycle,
                2,
                batchExtra,
                manufacturingOrder
            )
            //BLOQUE PERMITIR SWIPE ENTRE LAS TABS
            viewPager.isUserInputEnabled = true
            //CONFIGURACION DE LAS TABS
            TabLayoutMediator(
                findViewById<TabLayout>(R.id.tabBatchMain),
                findViewById<ViewPager2>(R.id.viewPagerBatchMain)
            ) { tab, position ->
                if (position == 0) {
                    // Position 0 is the batch tab, the page the getItem(0) casts above expect to
                    // be a BatchFragment.
                    tab.text = "LOTE"
                    tab.setIcon(R.drawable.ic_boton_de_informacion_red)
                } else if (position == 1) {
                    // Position 1 is the activity tab that goToTabLog switches to.
                    tab.text = "ACTIVIDAD"
                    tab.setIcon(R.drawable.ic_analytics_red)
                }
            }.attach()
        } catch (e: Exception) {
        } finally {
            //HILO PARA ENCENDER EL MODO DE TRABAJO DE LOS BOTONES DEL MENU
            lifecycleScope.launch(Dispatchers.IO) {
                // This runs even when setup failed. checkCredentials does its UI work through
                // runOnUiThread, so launching it on the IO dispatcher only moves the call off the
                // main thread.
                checkCredentials()
            }
        }
    }
    //FUNCIONES PERSONALIZADAS
    fun goToTabLog() {
        val viewPager = findViewById<ViewPager2>(R.id.viewPagerBatchMain)
        // Index 1 is the activity tab; true animates the scroll to it.
        viewPager.setCurrentItem(1, true)
    }
    //Verificacion de permisos de acuerdo al estado del lote seleccionado
    private fun checkCredentials() {
        // This try only covers posting the runnable. Exceptions thrown inside it later on the UI
        // thread, such as a missing view or menu item, are not caught here.
        try {
            runOnUiThread {
                //SETTING TOOLBAR (BARRA SUPERIOR)
                val topAppBar = this.findViewById<MaterialToolbar>(R.id.topAppBarBatchMain)

                //ELIMINO LOS PERMISOS Y LOS VUELVO A ACTIVAR
                topAppBar.menu.findItem(R.id.newLogOil).setEnabled(false)
                // All four items are disabled first and then re-enabled one by one, so no item
                // stays enabled from an earlier state whose check no longer passes.
                topAppBar.menu.findItem(R.id.newLogEmbolado).setEnabled(false)
                topAppBar.menu.findItem(R.id.newMove).setEnabled(false)
                topAppBar.menu.findItem(R.id.newStatus).setEnabled(false)

                // Oil logging needs last_state to be true, while embolado and next-state need it
                // false, so oil is never enabled together with those two. For example, with all
                // permissions, last_state false and status "2", embolado, move and next state are
                // enabled and oil is disabled.
                if ((func.getPerm(this, "api_add_log_oil")) && (func.getBatchFromText(
                        this,
                        batchExtra
                    ).last_state)
                ) {
                    topAppBar.menu.findItem(R.id.newLogOil).setEnabled(true)
                }
                if ((func.getPerm(this, "api_add_log_embolado")) && (!func.getBatchFromText(
                        this,
                        batchExtra
                    ).last_state)
                ) {
                    topAppBar.menu.findItem(R.id.newLogEmbolado).setEnabled(true)
                }
                // Moving requires the status string to equal exactly "2"; any other value,
                // including numeric-looking variants, keeps it disabled.
                if ((func.getPerm(this, "api_move")) && (func.getBatchFromText(
                        this,
                        batchExtra
                    ).status == "2")
                ) {
                    topAppBar.menu.findItem(R.id.newMove).setEnabled(true)
                }
                // Advancing the state is offered only while last_state is false, so a batch with
                // last_state true cannot be advanced from this menu.
                if ((func.getPerm(this, "api_next_state")) && (!func.getBatchFromText(
                        this,
                        batchExtra
                    ).last_state)
                ) {
                    topAppBar.menu.findItem(R.id.newStatus).setEnabled(true)
                }
            }
        } catch (e: Exception) { }
    }
    //DESHABILITA LAS OPCIONES DEL MENU
    private fun disableOptions() {
        // This matches the first half of checkCredentials; each answer re-checks the menu.
        try {
            // Unlike checkCredentials, this never re-enables anything. It is called before the
            // confirmation dialog so no other action can start while the state change is pending.
            runOnUiThread {
                //SETTING TOOLBAR (BARRA SUPERIOR)
                val topAppBar = this.findViewById<MaterialToolbar>(R.id.topAppBarBatchMain)
                //ELIMINO LOS PERMISOS
                topAppBar.menu.findItem(R.id.newLogOil).setEnabled(false)
                topAppBar.menu.findItem(R.id.newLogEmbolado).setEnabled(false)
                topAppBar.menu.findItem(R.id.newMove).setEnabled(false)
                topAppBar.menu.findItem(R.id.newStatus).setEnabled(false)
            }
        } catch (e: Exception) { }
    }
}
