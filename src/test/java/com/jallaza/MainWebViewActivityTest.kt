/*
 * Exercises MainWebViewActivity under Robolectric against a local TestServer that serves the
 * endpoints document. Pages are played through the Page.kt helpers, which call the WebView's
 * clients directly, and DownloadProvider replaces the DownloadManager shadow so an opened download
 * can report a media type. Work posted to the main looper, such as LiveData values and broadcast
 * delivery, only runs when idle() drains it.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPausedAsyncTask

import java.time.Duration

// The host's DownloadManager has no media type column: this answers from the file's extension, as the download provider does
@Implements(DownloadManager::class)
class DownloadProvider : ShadowDownloadManager() {
  /**
   * Reduces the request's destination to its extension and maps that to a MIME type; a destination
   * ending in timetable.pdf gives pdf, then application/pdf. An unknown extension yields null.
   */
  @Implementation
  protected fun getMimeTypeForDownloadedFile(id: Long): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(shadowOf(getRequest(id)).destination.toString()))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadProvider::class])
class MainWebViewActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The preferences file and keys the app uses, so tests can seed a push token and read back what
   * the app stored.
   */
  private val prefs = app.getSharedPreferences("jallaza", Context.MODE_PRIVATE)
  private lateinit var server: TestServer

  @Before
  fun serveEndpoints() {
    server = TestServer()
    // A token published by an earlier test stays in the process; only the push token test asks for this
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  @After
  fun stopServer() = server.close()

  private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
    Robolectric.buildActivity(MainWebViewActivity::class.java, intent).setup()

  private val ActivityController<MainWebViewActivity>.webView: WebView get() = get().findViewById<WebView>(R.id.webView)!!

  /**
   * Runs the tasks queued on the main looper, where posted LiveData values and received broadcasts
   * are handled.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun deepLinksAndPushedLinksOpenInTheMainScreen() {
    val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("comucrooirsc://go-to?path=/courses")))
    assertEquals("https://campus.example.com/courses", shadowOf(controller.webView).lastLoadedUrl)
    controller.newIntent(Intent().putExtra("link", "https://campus.example.com/news/7"))
    assertEquals("https://campus.example.com/news/7", shadowOf(controller.webView).lastLoadedUrl)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("comucrooirsc://settings")))
    assertEquals("https://campus.example.com", shadowOf(controller.webView).lastLoadedUrl)
  }

  @Test
  fun linksAreRoutedByWhereTheyLead() {
    val controller = start()
    val started = shadowOf(controller.get())
    // A site link returns false, leaving the WebView to load it, and starts nothing.
    assertFalse(controller.webView.tap("https://campus.example.com/courses"))
    assertNull(started.nextStartedActivity)
    // An outside host not on the outside link list, and the site's api path, both open in
    // ExternalWebViewActivity with the URL as the link extra.
    for (url in listOf("https://news.example.net/story", "https://campus.example.com/api/report")) {
      assertTrue(controller.webView.tap(url))
      val external = started.nextStartedActivity
      assertEquals(ExternalWebViewActivity::class.java.name, external.component?.className)
      assertEquals(url, external.getStringExtra("link"))
    }
    // A host on the outside link list and a site file with a PDF extension both go to the system
    // as a VIEW with no component, for any app that handles them.
    for (url in listOf("https://library.example.org/book/1", "https://campus.example.com/files/guide.pdf")) {
      assertTrue(controller.webView.tap(url))
      val outside = started.nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, outside.action)
      assertEquals(url, outside.dataString)
      assertNull(outside.component)
    }
    // The intent: link carries a percent-encoded browser_fallback_url, which is expected decoded
    // and loaded in this WebView.
    assertTrue(controller.webView.tap("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fcampus.example.com%2Fhelp;end"))
    assertEquals("https://campus.example.com/help", shadowOf(controller.webView).lastLoadedUrl)
  }

  @Test
  fun pageStartInjectsTheDeviceBridge() {
    // commit() writes before returning, so the token is stored when the screen reads it.
    prefs.edit().putString("push_token", "token-1").commit()
    val webView = start().webView
    shadowOf(webView).webViewClient.onPageStarted(webView, "https://campus.example.com", null)
    val js = shadowOf(webView).lastEvaluatedJavascript
    // The script builds window.campusDevice, whose functions return the custom scheme and the
    // package name, and ends by setting window.fcmToken to the stored token in double quotes.
    assertTrue(js.startsWith("window.campusDevice = (function(){"))
    assertTrue(js.contains("return \"comucrooirsc\"") && js.contains("return \"com.jallaza.irsc\""))
    assertTrue(js.endsWith("window.fcmToken = \"token-1\""))
  }

  @Test
  fun shareMessageOpensTheShareSheet() {
    // Sharing runs as an AsyncTask; running its work at once keeps the chooser start inside this
    // call.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    val controller = start()
    // The version arrives quoted here, unlike in the other messages, and the share sheet is still
    // expected.
    controller.webView.log("""{"type":"share","url":"https://campus.example.com/news/1","version":"1"}""")
    val chooser = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("https://campus.example.com/news/1", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
  }

  /**
   * Sends a download message for a site file and takes the key from the downloadBegin script, so
   * key: '42' gives 42. That key is the DownloadManager id, as the later getRequest calls rely on.
   */
  private fun download(controller: ActivityController<MainWebViewActivity>, file: String): Long {
    controller.webView.log("""{"type":"download","url":"https://campus.example.com/files/$file","version":1}""")
    return Regex("key: '(\\d+)'").find(shadowOf(controller.webView).lastEvaluatedJavascript)!!.groupValues[1].toLong()
  }

  private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

  /**
   * Sets the final status on the queued request, then sends the completion broadcast for that id;
   * idle() lets the receiver run and push its script to the page.
   */
  private fun finishDownload(id: Long, status: Int) {
    shadowOf(downloads.getRequest(id)).setStatus(status)
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    idle()
  }

  @Test
  fun downloadBeginsOnceCompletesAndOpens() {
    val controller = start()
    val id = download(controller, "timetable.pdf")
    assertEquals("window.deviceMessage('downloadBegin', { key: '$id', filename: \"timetable.pdf\" })", shadowOf(controller.webView).lastEvaluatedJavascript)
    assertEquals(Uri.parse("https://campus.example.com/files/timetable.pdf"), shadowOf(downloads.getRequest(id)).uri)
    // Asking for the same URL again while it is still downloading enqueues nothing new, so the
    // count stays at one.
    controller.webView.log("""{"type":"download","url":"https://campus.example.com/files/timetable.pdf","version":1}""")
    assertEquals(1, downloads.requestCount)

    finishDownload(id, DownloadManager.STATUS_SUCCESSFUL)
    // On success the filepath sent to the page is the download id itself, which the page hands
    // back to open the file.
    assertEquals("window.deviceMessage('downloadComplete', { key: '$id', filename: \"timetable.pdf\", filepath: '$id' })", shadowOf(controller.webView).lastEvaluatedJavascript)

    // downloadOpen takes the id in data and opens the all_downloads content URI for it, typed by
    // DownloadProvider from the .pdf extension.
    controller.webView.log("""{"type":"downloadOpen","url":"","version":1,"data":"$id"}""")
    val open = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, open.action)
    assertEquals("content://downloads/all_downloads/$id", open.dataString)
    assertEquals("application/pdf", open.type)
  }

  @Test
  fun downloadFailsOrIsCancelled() {
    val controller = start()
    // The apostrophe shows the filename is written inside double quotes, where a single quote
    // needs no escape.
    val failed = download(controller, "O'Brien.pdf")
    assertEquals("window.deviceMessage('downloadBegin', { key: '$failed', filename: \"O'Brien.pdf\" })", shadowOf(controller.webView).lastEvaluatedJavascript)
    finishDownload(failed, DownloadManager.STATUS_FAILED)
    assertEquals("window.deviceMessage('downloadFailed', { key: '$failed', filename: \"O'Brien.pdf\" })", shadowOf(controller.webView).lastEvaluatedJavascript)

    // The screen was made again while the file was downloading, so it no longer knows the file
    val unknown = download(controller, "notes.pdf")
    controller.recreate()
    finishDownload(unknown, DownloadManager.STATUS_FAILED)
    assertEquals("window.deviceMessage('downloadFailed', { key: '$unknown', filename: null })", shadowOf(controller.webView).lastEvaluatedJavascript)

    val cancelled = download(controller, "report.pdf")
    // Cancelling removes the request from DownloadManager and lets the same file be asked for
    // again as a new download with a new id.
    controller.webView.log("""{"type":"downloadCancel","url":"","version":1,"data":"$cancelled"}""")
    assertNull(downloads.getRequest(cancelled))
    assertTrue(download(controller, "report.pdf") != cancelled)
  }

  @Test
  fun scannerAsksForTheCameraAndSignInOpensACustomTab() {
    val controller = start()
    val activity = controller.get()
    controller.webView.log("""{"type":"qrscanner","url":"https://campus.example.com/scan","version":1}""")
    // Robolectric records the permission request and starts the system permission activity, whose
    // action is checked next.
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Once the camera is granted, the result handler opens the scan page in
    // ExternalWebViewActivity.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    val scanner = shadowOf(activity).nextStartedActivity
    assertEquals(ExternalWebViewActivity::class.java.name, scanner.component?.className)
    assertEquals("https://campus.example.com/scan", scanner.getStringExtra("link"))

    controller.webView.log("""{"type":"auth","url":"https://login.example.com/sso","version":1}""")
    val customTab = shadowOf(activity).nextStartedActivity
    assertEquals("https://login.example.com/sso", customTab.dataString)
    assertTrue(customTab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

    // A line that isn't JSON and a message with an unknown field both start nothing.
    for (line in listOf("Uncaught ReferenceError: x is not defined", """{"type":"share","url":"https://campus.example.com","version":1,"extra":1}""")) {
      controller.webView.log(line)
      assertNull(shadowOf(activity).nextStartedActivity)
    }
  }

  @Test
  fun newPushTokenIsStoredInjectedAndAsksOnceForNotifications() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = start()
    val activity = controller.get()
    val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    // The token is saved to preferences at once, but its injection into the page waits for the
    // posted LiveData value, hence idle().
    service.onNewToken("token-2")
    idle()
    assertEquals("token-2", prefs.getString("push_token", null))
    // This path writes the token in single quotes with a trailing semicolon, unlike the page-start
    // script.
    assertEquals("window.fcmToken = 'token-2';", shadowOf(controller.webView).lastEvaluatedJavascript)
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    // After any answer the screen records that it asked; a later token is still injected, but no
    // second request is made, so the last recorded request is the same object.
    assertTrue(prefs.getBoolean("is_notification_permission_requested", false))
    service.onNewToken("token-3")
    idle()
    assertEquals("window.fcmToken = 'token-3';", shadowOf(controller.webView).lastEvaluatedJavascript)
    assertSame(request, shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun chosenFileGoesBackToThePageInBothScreens() {
    val screens = listOf(
      start().get(),
      Robolectric.buildActivity(ExternalWebViewActivity::class.java, Intent().putExtra("link", "https://news.example.net/form")).setup().get()
    )
    for (activity in screens) {
      val webView = activity.findViewById<WebView>(R.id.webView)
      val answers = ArrayList<Array<Uri>?>()
      // A chosen file, then the chooser cancelled, then a result without a file: each pick is answered
      for ((code, result) in listOf(Activity.RESULT_OK to Intent().setData(Uri.parse("content://media/external/images/1")), Activity.RESULT_CANCELED to null, Activity.RESULT_OK to Intent())) {
        // The lambda is the page's ValueCallback; each answer is appended, so an unanswered pick
        // would show up as a missing entry.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers += it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, code, result)
      }
      assertEquals(3, answers.size)
      assertArrayEquals(arrayOf(Uri.parse("content://media/external/images/1")), answers[0])
      assertNull(answers[1])
      assertNull(answers[2])
    }
  }

  @Test
  fun webPermissionsAreGrantedToTheSiteOrToTheOutsideLinksHostOnly() {
    // Each screen is paired with the one origin it should grant: the site for the main screen, the
    // outside link's scheme and host for the outside screen.
    val screens = listOf(
      start().webView to "https://campus.example.com",
      Robolectric.buildActivity(ExternalWebViewActivity::class.java, Intent().putExtra("link", "https://news.example.net/scan")).setup().get()
        .findViewById<WebView>(R.id.webView) to "https://news.example.net"
    )
    for ((webView, host) in screens) {
      val chrome = shadowOf(webView).webChromeClient
      val page = PagePermissionRequest(host).also(chrome::onPermissionRequest)
      val other = PagePermissionRequest("https://ads.example.com").also(chrome::onPermissionRequest)
      assertArrayEquals(page.resources, page.granted)
      assertFalse(page.denied)
      assertNull(other.granted)
      assertTrue(other.denied)
    }
  }

  @Test
  fun reloadsAfterFiveMinutesAwayAndBackKeyWalksTheHistory() {
    val controller = start()
    val webView = shadowOf(controller.webView)
    SystemClock.setCurrentTimeMillis(1_000_000)
    controller.pause()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
    controller.resume()
    // The clock starts at a fixed value and idleFor moves it on while paused: four minutes away
    // reloads nothing, six reload once, so the limit lies between them.
    assertEquals(0, webView.reloadInvocations)
    controller.pause()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    controller.resume()
    assertEquals(1, webView.reloadInvocations)

    webView.pushEntryToHistory("https://campus.example.com")
    webView.pushEntryToHistory("https://campus.example.com/news")
    // Back first walks the WebView history one step, then finishes the screen once there is
    // nothing to go back to.
    assertFalse(controller.webView.press(KeyEvent.KEYCODE_A))
    assertTrue(controller.webView.press(KeyEvent.KEYCODE_BACK))
    assertEquals(1, webView.goBackInvocations)
    assertFalse(controller.get().isFinishing)
    controller.webView.press(KeyEvent.KEYCODE_BACK)
    assertTrue(controller.get().isFinishing)
  }
}
