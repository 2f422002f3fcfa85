package com.meltetec.ids

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.meltetec.ids.functions.func
import com.google.android.material.textfield.TextInputEditText
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ApiStub

/** Starts the API stand-in from stubs/ for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var api: ApiStub
    val context: android.content.Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApi() {
        api = ApiStub().start()
        func.urlApi = api.url
        func.dateExpiresStart = 0
        func.dateExpiresEnd = 0
    }

    @After
    fun stopApi() = api.stop()

    /** Runs the main looper until the condition holds: the app's network calls end on other threads. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(cond).getOrDefault(false)) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun nextActivity(from: Activity): Intent {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Answers SÍ on the func.msjYesNo dialog now showing; returns its message. */
    fun yes() = answer(DialogInterface.BUTTON_POSITIVE)

    /** Presses [button] on the func.msjYesNo dialog now showing; returns its message. */
    fun answer(button: Int): String {
        var d: AlertDialog? = null
        waitFor("a confirm dialog") { d = ShadowDialog.getLatestDialog() as? AlertDialog; d!!.isShowing }
        val msg = d!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        d!!.getButton(button).performClick()
        return msg
    }

    /** Changes the stored copy of [key], an array of [T], as a sync of such data would store it. */
    fun <T> store(key: String, type: Class<Array<T>>, change: (Array<T>) -> Unit) {
        val stored = Gson().fromJson(func.getPref(context, key), type)
        change(stored)
        func.savePref(context, key, Gson().toJson(stored))
    }

    /** What another device does meanwhile: a call to the stand-in with this session's token. */
    fun post(endpoint: String, json: String) {
        val request = Request.Builder().url(api.url + endpoint).addHeader("Authorization", "Token " + func.getPref(context, "token"))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { assertEquals(200, it.code) }
    }

    /** The pull-to-refresh gesture: runs the list's OnRefreshListener. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Whether the main menu shows its buttons: MainActivity has ended its loading state. */
    fun menuShown(main: Activity) = main.view<View>(R.id.tableLayout).visibility == View.VISIBLE

    /** Presses a button of [main] and returns the Intent of the screen it starts. */
    fun press(main: Activity, button: Int): Intent {
        main.view<Button>(button).performClick()
        return nextActivity(main)
    }

    /** Logs in through LoginActivity and opens the MainActivity it starts, which syncs first. */
    fun login(user: String = "almacen", pass: String = "almacen123"): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.view<TextInputEditText>(R.id.username).setText(user)
        login.view<TextInputEditText>(R.id.password).setText(pass)
        login.view<Button>(R.id.login).performClick()
        val next = nextActivity(login)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the main menu") { menuShown(main) }
        return main
    }
}
