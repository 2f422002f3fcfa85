/*
 * Serves as the main menu shown after login, and either syncs batches or revalidates the saved
 * session before showing the menu. When launched with the from_login extra, it calls the
 * batch/sync/ endpoint. Otherwise it sends the stored user and password to the login endpoint,
 * then saves the returned user, token and permissions. Both paths end in initialize(), which wires
 * the menu buttons, fills the user label and clears the loading view. The stored token and
 * password are shared through func preferences, and closeSession() removes them before returning
 * to LoginActivity.
 */
package com.meltetec.ids

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.meltetec.ids.data.UserJSON
import com.meltetec.ids.functions.func
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion throws if the activity's theme gives it no action bar.
        supportActionBar!!.hide()
        setContentView(R.layout.activity_main)
        // The check only shows a warning, and startup continues whether or not the permission is
        // granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                applicationContext,
                "La aplicación necesita PERMISO para acceder a INTERNET",
                Toast.LENGTH_LONG
            ).show()
        }

        // With from_login set, the credentials are not rechecked. Both the success and the failure
        // callback of the sync call lead to initialize(), so the menu appears even if the sync
        // fails.
        if(intent.getBooleanExtra("from_login", false)) {
            loadingState(true)
            lifecycleScope.launch(Dispatchers.IO) {
                func.getAPI(applicationContext, "batch/sync/", "",
                    {
                        // initialize() touches views, so it is posted to the UI thread whatever
                        // thread the callback runs on.
                        runOnUiThread() {
                            initialize()
                        }
                    }, {
                        runOnUiThread() {
                            initialize()
                        }
                    })
            }
        } else {
            // The spinner stays up until checkUserAPI's response calls initialize() or a failure
            // sends the user to login.
            loadingState(true)

            lifecycleScope.launch(Dispatchers.IO) {
                checkSessionStart()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the expiry button's label and icon each time the screen returns to the
        // foreground.
        actualizaBotonVencimientos()
    }

    private fun checkSessionStart(){
        try {
            // An empty token means no session is saved. A saved one is revalidated with the stored
            // user and password, which also fetches a fresh token.
            if(func.getPref(this, "token") != ""){
                // Ya hay usuario previamente incertado
                // validamos el usuario actualizando el token de autenticación
                checkUserAPI(func.getPref(this, "user"),func.getPref(this, "pass")) // Validamos si el usuario y le devuelve el token nuevo
            }else{
                // Si no hay usuario guardado entonces
                // eliminamos usuario y regresamos a login
                closeSession()
            }
        }catch (e: Exception){

        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Follows the same logo rule that loadingState applies: hidden in landscape, visible in
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.imageViewLogo).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imageViewLogo).visibility = View.VISIBLE
        }
    }

    /**
     * Can run more than once, because each startup path calls it. Each call replaces the previous
     * click listeners instead of adding more.
     */
    fun initialize(){

        findViewById<Button>(R.id.close_session).setOnClickListener {
            loadingState(true)
            lifecycleScope.launch(Dispatchers.IO) {
                closeSession()
            }
        }

        findViewById<Button>(R.id.readQR).setOnClickListener {
            qrScan()
        }

        findViewById<Button>(R.id.ubicaciones).setOnClickListener {
            val locationIntent = Intent(this, LocationPickerActivity::class.java)
            startActivity(locationIntent)
        }

        findViewById<Button>(R.id.clientes).setOnClickListener {
            val customerIntent = Intent(this, CustomerPickerActivity::class.java)
            startActivity(customerIntent)
        }

        findViewById<Button>(R.id.sync).setOnClickListener {
            loadingState(true)
            lifecycleScope.launch(Dispatchers.IO) {
                // loadingState posts its own view changes to the UI thread, so these callbacks can
                // call it directly from any thread.
                func.getAPI(applicationContext, "batch/sync/", "",
                    {
                        loadingState(false)
                    }, {
                        loadingState(false)
                    })
            }
        }

        findViewById<Button>(R.id.searchbatch).setOnClickListener {
            val batchIntent = Intent(this, BatchPickerActivity::class.java)
            batchIntent.putExtra("from", "all")
            startActivity(batchIntent)
        }

        findViewById<Button>(R.id.expires).setOnClickListener {
            // The callback refreshes the expiry button after the filter dialog changes the filter.
            func.filtraVencimientos(this, supportFragmentManager,
                {
                    // Actualizar si es posible el botón de vencimientos
                    actualizaBotonVencimientos()
                })
        }

        val pInfo: PackageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        // The label shows the saved user name on one line and the installed version name on the
        // next.
        findViewById<TextView>(R.id.textViewUser).setText(func.getPref(this, "user") + "\nversión: " + pInfo.versionName)
        actualizaBotonVencimientos()
        // Runs last, so the menu is revealed only after its listeners and labels are set.
        loadingState(false)
    }

    /**
     * Removes only the token and the password and leaves the user entry in place. On the next
     * launch checkSessionStart finds an empty token and comes back here. finish() drops this
     * screen, so Back from login does not return to it.
     */
    fun closeSession(){
        try {
            func.removePref(this, "token")
            func.removePref(this, "pass")
            val activityIntent = Intent(this, LoginActivity::class.java)
            startActivity(activityIntent)
            finish()
        }catch (e: Exception){

        }
    }

    /**
     * A true state shows the spinner and hides the user label, the close button and the table. A
     * false state does the reverse. The label and the button become INVISIBLE and keep their
     * space, while the table becomes GONE and collapses.
     */
    fun loadingState(state: Boolean){
        try {
            runOnUiThread {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById<ImageView>(R.id.imageViewLogo).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.imageViewLogo).visibility = View.VISIBLE
                }
                findViewById<ProgressBar>(R.id.loadingMain).visibility = if (state) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.textViewUser).visibility = if (!state) View.VISIBLE else View.INVISIBLE
                findViewById<Button>(R.id.close_session).visibility = if (!state) View.VISIBLE else View.INVISIBLE
                findViewById<TableLayout>(R.id.tableLayout).visibility = if (!state) View.VISIBLE else View.GONE
            }
        }catch (e: Exception){
            println(e.message)
        }
    }

    fun actualizaBotonVencimientos(){
        runOnUiThread {
            // The icon goes in the top position, the second argument, and uses a resource id held
            // by func.
            findViewById<Button>(R.id.expires).setText(func.getFiltroVencimientos())
            findViewById<Button>(R.id.expires).setCompoundDrawablesWithIntrinsicBounds(
                0,
                func.iconVencimientos,
                0,
                0
            );
        }
    }

    // Validates the stored credentials against the login API and refreshes the token
    private fun checkUserAPI(user: String, pass: String){
        try {
            println("checkUserAPI user: $user")
            // Builds an HTTP Basic credential. For user u and password p, "u:p" encodes to "dTpw".
            // NO_WRAP keeps the header value on one line.
            val credentials = "$user:$pass"
            val base64credentials = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

            println(func.urlApi + "login/")
            val request: Request =
                Request.Builder().url(func.urlApi + "login/")
                    .header(
                        "User-Agent",
                        "OkHttp Headers.java"
                    )
                    .addHeader("Accept", "application/json")
                    .addHeader("ContentType", "application/json")
                    .addHeader("Authorization", "Basic $base64credentials")
                    .build()


            // enqueue returns at once, and OkHttp calls the callback later on a background thread.
            // That is why the view work below goes through runOnUiThread.
            client.newCall(request)
                .enqueue(object : Callback { // Send asynchronous requests.
                    // A network failure ends the session and sends the user back to login.
                    override fun onFailure(call: Call, e: IOException) {
                        println("Failure")
                        e.printStackTrace()
                        runOnUiThread(){
                            closeSession()
                        }
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Read data in the worker thread
                        println("Response: $response")
                        response.use {
                            // A non-success HTTP status ends the session, and the body is not
                            // read.
                            if (!response.isSuccessful) {
                                closeSession()
                                throw IOException("Unexpected code $response")
                            }

                            // Read data from the network
                            val body = response.body
                            val data = body!!.string()

                            val gson = Gson()
                            val userJson = gson.fromJson<UserJSON>(data, UserJSON::class.java)

                            // With an empty token nothing is saved, but initialize() still runs
                            // below. The password saved is the one that was sent, since the
                            // response does not supply one.
                            if(userJson.token != ""){
                                func.savePref(
                                    applicationContext,
                                    "user",
                                    userJson.user
                                )
                                func.savePref(
                                    applicationContext,
                                    "pass",
                                    pass
                                )
                                func.savePref(
                                    applicationContext,
                                    "token",
                                    userJson.token
                                )

                                // User Permisos
                                func.savePref(
                                    applicationContext,
                                    "perms",
                                    userJson.perms.joinToString(",")
                                )
                            }

                            // The qualifier is needed because this code runs inside the anonymous
                            // Callback object.
                            this@MainActivity.runOnUiThread()
                            {

                                initialize()
                            }
                        }
                    }
                })
        }catch (e: Exception){
            println(e.message)
        }
    }

    // Starts a QR code scan
    private fun qrScan() {
        try {
            // Limits the scan to QR codes on camera 0, with a beep, a saved barcode image and a
            // free orientation. The result comes back through onActivityResult.
            val scanner = IntentIntegrator(this)
            scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            scanner.setPrompt("ESCANEE UN CÓDIGO")
            scanner.setCameraId(0)
            scanner.setBeepEnabled(true)
            scanner.setBarcodeImageEnabled(true)
            scanner.setOrientationLocked(false)
            scanner.initiateScan()
        }catch (e: Exception){

        }
    }

    // After scan code batch method
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled. Any other result code skips everything, including
        // the super call.
        if(resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            // Parsed before the branch, but only the else branch, which receives the scanner's own
            // request code, uses it.
            val result: IntentResult? =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            when (requestCode) {
                1 -> {

                }
                2 -> {
                    // If the locationReturn extra is absent, toString() on null yields "null" in
                    // the toast.
                    val location: Any? = data?.extras?.get("locationReturn")
                    val id = location.toString()
                    Toast.makeText(this, "Ubicación seleccionada ID: $id", Toast.LENGTH_LONG).show()
                }
                else -> {
                    // Null contents means no code was read. Otherwise the scanned text is passed
                    // as the batch extra to BatchMainActivity.
                    if(result!!.contents==null) {
                        Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show()
                    } else {
                        val batchIntent = Intent(this, BatchMainActivity::class.java)
                        batchIntent.putExtra("batch", result.contents.toString())
                        startActivity(batchIntent)
                    }
                }
            }

        }
    }
}
