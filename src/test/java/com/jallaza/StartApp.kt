/*
 * Builds the intent a launcher or a link would send, starts the activity that intent names, and
 * prints the intent, the URL the WebView loaded and whether the screen closed.
 */
package com.jallaza

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app from its launcher under Robolectric, its host here, and prints what it shows.
// Not a test: the README's start command runs it (-Dlink= gives a deep link or a pushed link), with the endpoints stand-in serving.
@RunWith(RobolectricTestRunner::class)
class StartApp {

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val link = System.getProperty("link")
    // A link in the app's custom scheme becomes a browsable VIEW intent whose component is
    // resolved from the manifest, as the system would route it; any other link rides on the
    // launcher intent as the link extra.
    val intent = if (link != null && link.startsWith(BuildConfig.CUSTOM_SCHEME + ":")) {
      Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).apply {
        component = app.packageManager.resolveActivity(this, 0)!!.activityInfo.run { ComponentName(packageName, name) }
      }
    } else {
      app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply { link?.let { putExtra("link", it) } }
    }
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    println("Started ${screen.simpleName} for $intent")
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    if (activity.isFinishing) println("Closed ${screen.simpleName}")
  }
}
