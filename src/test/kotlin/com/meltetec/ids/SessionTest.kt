package com.meltetec.ids

import android.widget.TextView
import com.meltetec.ids.functions.func
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun logInSavesTheSessionAndOpensTheSyncedMainMenu() {
        val main = login()
        assertTrue(func.getPref(context, "token").isNotEmpty())
        assertEquals("almacen", func.getPref(context, "user"))
        assertEquals("api_add_log_oil,api_add_log_embolado,api_move,api_next_state", func.getPref(context, "perms"))
        assertEquals(api.sync().batch.size, com.google.gson.Gson().fromJson(func.getPref(context, "batch"), Array<com.meltetec.ids.data.BatchJSON>::class.java).size)
        assertEquals("almacen\nversión: 20.12.03", main.view<TextView>(R.id.textViewUser).text.toString())
    }
}
