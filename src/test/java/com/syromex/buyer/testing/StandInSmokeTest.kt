package com.syromex.buyer.testing

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.Security
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// TEMPORARY: checks the TLS path (hosts file + trust store) under Robolectric. To be deleted.
@RunWith(AndroidJUnit4::class)
class StandInSmokeTest {
    @get:Rule val stubs = StandInRule()

    @Test
    fun tlsPathWorks() {
        println("providers: " + Security.getProviders().joinToString { it.name })
        val client = OkHttpClient()
        val a = client.newCall(Request.Builder().url("https://shop.example/prod-api/smart-matching/public/tickets").build()).execute()
        val aBody = a.body!!.string()
        println("shop.example -> ${a.code} ${aBody.take(300)}")
        assertEquals(200, a.code)
        val b = client.newCall(Request.Builder().url("https://www.eventsite.example/p/ajax.php?action=get_hot_events&offset=0").build()).execute()
        val bBody = b.body!!.string()
        println("eventsite -> ${b.code} ${bBody.take(300)}")
        assertEquals(200, b.code)
        assertTrue(bBody.contains("\"success\":true"))
    }
}
