/*
 * Acts as the page in tests by calling the WebView's installed clients and key listener directly,
 * taken from Robolectric's shadow, so the screens' own handlers run as they would for a loaded
 * page.
 */
package com.jallaza

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// What a page sends to the WebView's clients, which the host's WebView would deliver
fun WebView.tap(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  // A main-frame GET with a user gesture and no redirect, the plain case of a tapped link.
  override fun isForMainFrame() = true
  override fun isRedirect() = false
  override fun hasGesture() = true
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = mutableMapOf<String, String>()
})

// The host's WebView doesn't hand key presses to its key listener: this does, as a device's WebView does
fun WebView.press(keyCode: Int) = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(this, "mListenerInfo"), "mOnKeyListener")
  .onKey(this, keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

fun WebView.log(message: String) =
  shadowOf(this).webChromeClient.onConsoleMessage(ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG))

/**
 * Asks for video capture only, for the given origin; granted stays null and denied false until the
 * screen answers.
 */
class PagePermissionRequest(private val origin: String) : PermissionRequest() {
  var granted: Array<String>? = null
  var denied = false
  override fun getOrigin(): Uri = Uri.parse(origin)
  override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
  override fun grant(resources: Array<String>) { granted = resources }
  override fun deny() { denied = true }
}
