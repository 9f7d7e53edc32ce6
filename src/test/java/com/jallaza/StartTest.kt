/*
 * Checks start-up against the endpoints fetch: a served document lets the launcher open the site
 * with cookies accepted, no server makes the screen give up and finish, and failed fetches keep
 * the values already held.
 */
package com.jallaza

import android.webkit.CookieManager
import android.webkit.WebView

import com.jallaza.util.EndpointHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

  private fun startFromLauncher(): MainWebViewActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainWebViewActivity::class.java, launcher).setup().get()
  }

  @Test
  fun launcherLoadsTheSiteFromTheEndpointsServer() {
    TestServer().use {
      val activity = startFromLauncher()
      assertFalse(activity.isFinishing)
      assertEquals("https://campus.example.com", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
      assertTrue(CookieManager.getInstance().acceptCookie())
      assertTrue(EndpointHelper.enable3rdPartyCookies)
    }
  }

  @Test
  fun closesWithoutEndpointsAfterThirtySeconds() {
    // Starting and closing a server sets endpoints.url to a local port where nothing answers any
    // more.
    TestServer().close()
    // EndpointHelper is a single object, so a site left by an earlier fetch is cleared first.
    EndpointHelper.siteUrl = ""
    val startedAt = System.nanoTime()
    val activity = startFromLauncher()
    assertTrue(activity.isFinishing)
    // 30_000_000_000 ns is thirty seconds, the least the launch must wait before finishing.
    assertTrue(System.nanoTime() - startedAt >= 30_000_000_000)
    assertNull(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
  }

  @Test
  fun failedFetchKeepsTheEndpointsItHad() {
    // Results run true, false, false: the stub document decodes; bad.json lacks three required
    // fields, so decoding throws; missing.json gets a 404, so reading throws. Only the first fetch
    // changes the fields.
    TestServer().use { server ->
      val results = mutableListOf<Boolean>()
      EndpointHelper.updateEndpoints { results += it }
      server.serve("/bad.json", "application/json", """{"siteUrl": "https://other.example.com"}""".toByteArray())
      for (path in listOf("/bad.json", "/missing.json")) {
        System.setProperty("endpoints.url", server.url + path)
        EndpointHelper.updateEndpoints { results += it }
      }
      assertEquals(listOf(true, false, false), results)
      assertEquals("https://campus.example.com", EndpointHelper.siteUrl)
      assertEquals("https://campus.example.com/api", EndpointHelper.apiUrl)
      assertEquals(listOf("https://library.example.org/"), EndpointHelper.externalUrlList)
    }
  }
}
