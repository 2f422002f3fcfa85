/*
 * Robolectric tests of signing in and of resuming a session. After the shared login() helper, they
 * check the token, user, perms and batch preferences and the user label against what the server
 * answered. One LoginActivity is then given empty fields, a wrong password and a reply that is not
 * a user, and none of these may start another screen. A MainActivity started on its own signs in
 * again from the stored credentials or falls back to LoginActivity.
 */
package com.meltetec.ids

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.meltetec.ids.data.BatchJSON
import com.meltetec.ids.functions.func
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SessionTest : AppTest() {
    @Test
    fun logInSavesTheSessionAndOpensTheSyncedMainMenu() {
        val main = login()
        assertTrue(func.getPref(context, "token").isNotEmpty())
        assertEquals("almacen", func.getPref(context, "user"))
        // The server returns perms as an array, and the app stores it joined by commas in the
        // order the server sent.
        assertEquals("api_add_log_oil,api_add_log_embolado,api_move,api_next_state", func.getPref(context, "perms"))
        assertEquals(api.sync().batch.size, Gson().fromJson(func.getPref(context, "batch"), Array<BatchJSON>::class.java).size)
        assertEquals("almacen\nversión: 20.12.03", main.view<TextView>(R.id.textViewUser).text.toString())
    }

    @Test
    fun loginRejectsEmptyFieldsAndWrongPasswordAndRemembersTheLastUser() {
        login()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val user = screen.view<TextInputEditText>(R.id.username)
        val pass = screen.view<TextInputEditText>(R.id.password)
        waitFor("the last user filled in") { user.text.toString() == "almacen" }

        fun tryLogin(u: String, p: String) {
            user.setText(u); pass.setText(p)
            screen.view<Button>(R.id.login).performClick()
        }
        tryLogin("", "almacen123")
        waitFor("the empty user toast") { ShadowToast.getTextOfLatestToast() == "Debe introducir un usuario" }
        tryLogin("almacen", "")
        waitFor("the empty password toast") { ShadowToast.getTextOfLatestToast() == "Debe introducir una contraseña" }
        tryLogin("almacen", "wrong")
        waitFor("the rejection dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Usuario o contraseña incorrecta"
        }
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.login).visibility)
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        // an answer that is no user: the form comes back
        api.broken["/login/"] = 200
        // ApiStub.route takes "/login/" out of broken on this call and answers 200 with the JSON
        // string "broken". So the app gets a success code but no user record.
        tryLogin("almacen", "almacen123")
        // The key being gone and no call still running in the OkHttp dispatcher together show the
        // reply has reached the app's callback before the form is checked.
        waitFor("the answer handled") { !api.broken.containsKey("/login/") && client.dispatcher.runningCallsCount() == 0 }
        waitFor("the form back") { screen.view<View>(R.id.loadingLogin).visibility == View.INVISIBLE }
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.login).visibility)
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun mainMenuResumesAStoredSessionOrSendsBackToLogin() {
        login()
        val oldToken = func.getPref(context, "token")
        val resumed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the resumed main menu") { menuShown(resumed) }
        // A different token shows that MainActivity logged in again with the stored credentials
        // instead of keeping the old token.
        assertNotEquals(oldToken, func.getPref(context, "token"))
        assertTrue(func.getPref(context, "token").isNotEmpty())

        fun opensLogin() {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(LoginActivity::class.java.name, nextActivity(main).component!!.className)
            assertEquals("", func.getPref(context, "token"))
        }
        // A wrong stored password makes the resume fail, so the login screen opens and the token
        // is cleared. The second call shows that a start with the already cleared token also goes
        // to login.
        func.savePref(context, "pass", "wrong")
        opensLogin()
        opensLogin()
    }
}
