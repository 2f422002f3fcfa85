/*
 * Shows a login form, sends the typed credentials as HTTP Basic authorization to the API's login
 * endpoint, and opens MainActivity when a token comes back. A button click reads both fields and
 * starts loginAPI on an IO coroutine. loginAPI enqueues an OkHttp request whose callback hands the
 * body to responseLogin. responseLogin parses it, stores user, password, token and permissions in
 * preferences, and calls checkSession, which navigates only if a stored token is non-empty.
 * showControls swaps the form for a progress bar during the request, and populateTXT refills the
 * username from preferences.
 */
package com.meltetec.ids

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.meltetec.ids.data.UserJSON
import com.meltetec.ids.functions.func
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * One client at file level, so every login call reuses the same OkHttp instance.
 */
internal val client = OkHttpClient()

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // When there is no action bar, `!!` throws, and the catch lets the screen load anyway.
            this.supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }
        setContentView(R.layout.activity_login)

        //INICIAMOS ELEMENTOS DE LA VISTA
        val button: Button = findViewById(R.id.login)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ocultamos el teclado si hay una vista con foco
                val focusedView: View? = this@LoginActivity.currentFocus
                focusedView?.let { v ->
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }

                // Both fields are read here on the main thread, before the coroutine starts, so
                // loginAPI only gets plain strings.
                var user: String = findViewById<TextInputEditText>(R.id.username).text.toString()
                var pass: String = findViewById<TextInputEditText>(R.id.password).text.toString()
                // loginAPI runs on the IO dispatcher, which is why every UI change it makes goes
                // through runOnUiThread.
                lifecycleScope.launch(Dispatchers.IO) {
                    loginAPI(user, pass)
                }
            }
        })


        button.isEnabled = true
        // Prefills the last saved username, so a returning user only has to type the password.
        populateTXT()

    }

    //FUNCIONES ACTIVITY LOGIN
    fun loginAPI(user: String, pass: String) {
        // Only a truly empty string is rejected; a value of spaces still goes to the server.
        if(user==""){
            runOnUiThread{Toast.makeText(applicationContext, "Debe introducir un usuario", Toast.LENGTH_SHORT).show()}
            return
        }
        if(pass=="") {
            runOnUiThread{Toast.makeText(applicationContext, "Debe introducir una contraseña", Toast.LENGTH_SHORT).show()}
            return
        }

        // Hides the form and shows the spinner; each failure path below calls showControls(true)
        // to bring the form back.
        showControls(false)
        println("checkUserAPI user: $user")
        val user_pass = "$user:$pass"
        // NO_WRAP stops a trailing newline from entering the header; for example "ana:1234"
        // becomes "YW5hOjEyMzQ=".
        val base64_user_pass: String = android.util.Base64.encodeToString(user_pass.toByteArray(), android.util.Base64.NO_WRAP)
        val request: Request = Request.Builder()
            .url(func.urlApi+"login/")
            .header("User-Agent", "OkHttp Headers.java")
            .addHeader("Accept", "application/json")
            .addHeader("ContentType", "application/json")
            .addHeader("Authorization", "Basic $base64_user_pass")
            .build()

        // enqueue returns at once, and the callbacks run on OkHttp's own threads, not the main
        // thread.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException){
                println("Failure")
                e.printStackTrace()
                runOnUiThread {
                    msj("Usuario o contraseña incorrecta")
                    showControls(true)
                }


            }
            override fun onResponse(call: Call, response: Response) {
                println("Response: $response")
                // use closes the response once the block ends, whichever way it ends.
                response.use {

                    // Any non-2xx status, such as 401, shows the same message as a network
                    // failure.
                    if (!response.isSuccessful){
                        runOnUiThread{
                            msj("Usuario o contraseña incorrecta")
                            showControls(true)
                            populateTXT()
                        }
                        throw IOException("Unexpected code $response")
                    }


                    // The body is read fully as text here, and parsing continues on this
                    // background thread.
                    val responseData = response.body!!.string()
                    responseLogin(responseData, pass)

                }

            }

        })
    }

    fun responseLogin(responseData: String, pass: String){
        try {
            if (responseData != "") {
                val gson = Gson()
                val obj: UserJSON = gson.fromJson(responseData, UserJSON::class.java)
                runOnUiThread {
                    // A non-empty token saves the session; permissions are joined, so
                    // ["read","write"] is stored as "read,write".
                    if (obj.token != "") {
                        func.savePref(this, "user", obj.user)
                        func.savePref(this, "pass", pass)
                        func.savePref(this, "token", obj.token)
                        var perms = obj.perms.joinToString(",")
                        func.savePref(this, "perms", perms)
                    } else {
                        showControls(true)
                    }

                    // The decision reads the token back from preferences, not from the parsed
                    // object.
                    checkSession()

                }
            }
        }catch (e: Exception){
            println(e.message)
            // Malformed JSON lands here and brings the form back.
            showControls(true)
        }
    }

    private fun checkSession() {
        try {

            // Any non-empty stored token counts as logged in.
            if (func.getPref(this, "token") != "") {
                //PASAMOS A LA SIGUIENTE VISTA -> MAIN
                println("Navegamos a Main")
                goToMain()
            } else {
                populateTXT()
            }
        } catch (e: Exception) {
        }
    }

    private fun goToMain() {
        // Start home activity
        val intent = Intent(this, MainActivity::class.java)
        // finish() removes the login screen from the back stack, so Back from Main does not return
        // here.
        intent.putExtra("from_login", true)
        startActivity(intent)
        finish()
    }

    // INVISIBLE keeps each view's layout space, so the form does not shift; the posted block makes
    // this callable from any thread.
    fun showControls(active: Boolean) {
        runOnUiThread {
            findViewById<TextInputEditText>(R.id.username).visibility = if(active) View.VISIBLE else View.INVISIBLE
            findViewById<TextInputEditText>(R.id.password).visibility = if(active) View.VISIBLE else View.INVISIBLE
            findViewById<Button>(R.id.login).visibility = if(active) View.VISIBLE else View.INVISIBLE
            findViewById<ProgressBar>(R.id.loadingLogin).visibility = if(active) View.INVISIBLE else View.VISIBLE
        }
    }

    fun populateTXT(){
        runOnUiThread {
            findViewById<TextInputEditText>(R.id.username).setText(func.getPref(this,"user"))
            // Focus goes to the first field that still needs typing.
            if(findViewById<TextInputEditText>(R.id.username).text.toString()=="") findViewById<TextInputEditText>(R.id.username).requestFocus()
            else findViewById<TextInputEditText>(R.id.password).requestFocus()
        }
    }

    // Builds a dialog, so callers must be on the UI thread; the button only dismisses it.
    fun msj(mensaje: String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setMessage(mensaje)
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            //nada
        }
        builder.show()
    }

}
