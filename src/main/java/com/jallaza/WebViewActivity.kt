/*
 * Shared base for the app's WebView screens. It waits for endpoint settings through retries and
 * routes each URL to the right screen or to an outside app.
 */
package com.jallaza

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AppCompatActivity

import com.jallaza.util.EndpointHelper

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class WebViewActivity : AppCompatActivity() {

  /**
   * The await on the not-yet-released latch acts as a 5-second pause between attempts. With count
   * 8 there are up to nine tries before the latch is released anyway.
   */
  protected fun loadEndpoints(latch: CountDownLatch, count: Int) {
    EndpointHelper.updateEndpoints { success ->
      if (success || EndpointHelper.siteUrl.isNotEmpty() || count <= 0) {
        latch.countDown()
      } else {
        latch.await(5, TimeUnit.SECONDS)
        loadEndpoints(latch, count - 1)
      }
    }
  }

  fun handleRequest(url: String, source: String): String? {
    val uri = Uri.parse(url)
    // The component and selector are cleared and BROWSABLE added, so an intent: URL can only start
    // browsable activities and not name a specific one.
    val intent = Intent.parseUri(url, 0).apply {
      addCategory(Intent.CATEGORY_BROWSABLE)
      component = null
      selector = null
    }

    // Custom-scheme links map to the site. For example, "go-to" with path=/a becomes siteUrl +
    // "/a", and any other host maps to siteUrl. The result passes through all the rules again.
    if (uri.scheme == BuildConfig.CUSTOM_SCHEME) {
      val type = uri.host
      val sanitizer = UrlQuerySanitizer()
      sanitizer.registerParameter("path", UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal())
      sanitizer.parseUrl(uri.toString())

      if (type == "go-to") {
        val path = sanitizer.getValue("path")
        return if (path != null) {
          handleRequest(EndpointHelper.siteUrl + path, source)
        } else {
          handleRequest(EndpointHelper.siteUrl, source)
        }
      } else {
        return handleRequest(EndpointHelper.siteUrl, source)
      }
    }

    // Follow the fallback URL of an intent URI
    intent.getStringExtra("browser_fallback_url")?.let { return handleRequest(it, source) }

    // Open listed external URLs outside the app
    if (EndpointHelper.externalUrlList.isNotEmpty()) {
      for (externalUrl in EndpointHelper.externalUrlList) {
        // Opening an external website
        if (url.startsWith(externalUrl) && !url.startsWith(EndpointHelper.siteUrl)) {
          startActivity(intent)
          return null
        }
      }
    }

    // Direct links to files of certain types open with external apps
    val mimeType = MimeTypeMap.getFileExtensionFromUrl(url)
      .let { extension ->
        extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it).toString() } ?: "image/jpeg"
      }
    // If the URL has no extension, it is treated as image/jpeg.
    val shouldOpenExternal = Constants.EXTERNAL_MIME_TYPES.contains(mimeType)

    if (shouldOpenExternal) {
      startActivity(intent)
      return null
    }

    // Now for the normal URL
    return if (uri.toString().startsWith(EndpointHelper.siteUrl) && !uri.toString().startsWith(EndpointHelper.apiUrl)) {
      if ("main" != source) {
        val mainIntent = Intent(this, MainWebViewActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainIntent.putExtra("link", url)
        startActivity(mainIntent)
        null
      } else {
        url
      }
    } else {
      if ("external" != source) {
        val externalIntent = Intent(this, ExternalWebViewActivity::class.java)
        externalIntent.putExtra("link", url)
        startActivity(externalIntent)
        null
      } else {
        url
      }
    }
  }
}
