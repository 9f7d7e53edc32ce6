/*
 * Drives ExternalWebViewActivity under Robolectric with the outside link passed as the link extra,
 * checking its toolbar, menu, file sharing, back key and link routing. Each test starts a
 * TestServer, which also points the endpoints fetch at its local document, and stops it
 * afterwards.
 */
package com.jallaza

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExternalWebViewActivityTest {
  private val link = "https://news.example.net/story"
  private lateinit var server: TestServer

  @Before
  fun serveEndpoints() {
    server = TestServer()
    // Without this, ShareFromFile's work would run on a background executor and the chooser would
    // not yet be started when the test looks for it.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
  }

  @After
  fun stopServer() = server.close()

  // As the main screen starts it for an outside link
  private fun start(): ExternalWebViewActivity {
    val app = RuntimeEnvironment.getApplication()
    // setup() takes the screen through create, start and resume, so the first load has been issued
    // when it returns.
    return Robolectric.buildActivity(ExternalWebViewActivity::class.java, Intent(app, ExternalWebViewActivity::class.java).putExtra("link", link)).setup().get()
  }

  /**
   * Both views are looked up by the layout's ids; the !! fails the test at once if either is
   * missing.
   */
  private val ExternalWebViewActivity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!
  private val ExternalWebViewActivity.webView get() = findViewById<WebView>(R.id.webView)!!

  @Test
  fun toolbarShowsTheLinkThenTheTitleAndItsButtonCloses() {
    val activity = start()
    assertEquals(link, activity.toolbar.title)
    assertEquals(link, shadowOf(activity.webView).lastLoadedUrl)
    shadowOf(activity.webView).pushEntryToHistory("https://news.example.net/story/2")
    // A progress report makes the toolbar switch from the link to the WebView's title, here after
    // one new history entry.
    shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 80)
    assertEquals(activity.webView.title, activity.toolbar.title)

    val buttons = ArrayList<View>()
    // The close button is found by its content description; single() fails if no view or more than
    // one matches.
    activity.toolbar.findViewsWithText(buttons, "Back to IRSC", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    buttons.single().performClick()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun menuSharesAndCopiesTheLink() {
    val activity = start()
    activity.toolbar.menu.performIdentifierAction(R.id.action_share, 0)
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    // Beside the share targets, the chooser offers one extra starting intent: a plain VIEW of the
    // same link.
    val openInBrowser = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
    assertEquals(Intent.ACTION_VIEW, openInBrowser.action)
    assertEquals(link, openInBrowser.dataString)

    activity.toolbar.menu.performIdentifierAction(R.id.action_copy, 0)
    val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
    assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun shareFromFileSharesADownloadedCopy() {
    val pdf = "%PDF-1.4 timetable".toByteArray()
    server.serve("/files/timetable.pdf", "application/pdf", pdf)
    val activity = start()
    // The file's URL points at the TestServer, so the copy really comes over HTTP before the send
    // intent is built.
    ExternalWebViewActivity.ShareFromFile().execute(activity, "${server.url}/files/timetable.pdf", "download")
    val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("application/pdf", send.type)
    val copy = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The copy is exposed under the app's file provider authority, and reading it back through the
    // resolver gives exactly the bytes served.
    assertEquals("com.jallaza.irsc.provider", copy.authority)
    assertArrayEquals(pdf, activity.contentResolver.openInputStream(copy)!!.readBytes())
  }

  @Test
  fun backKeyWalksTheHistoryThenCloses() {
    val activity = start()
    shadowOf(activity.webView).pushEntryToHistory(link)
    shadowOf(activity.webView).pushEntryToHistory("https://news.example.net/story/2")
    // Keys other than back are left to the WebView, returning false; with two history entries the
    // first back goes one page back, and once none remain back finishes the screen.
    assertFalse(activity.webView.press(KeyEvent.KEYCODE_A))
    assertTrue(activity.webView.press(KeyEvent.KEYCODE_BACK))
    assertEquals(1, shadowOf(activity.webView).goBackInvocations)
    assertFalse(activity.isFinishing)
    activity.webView.press(KeyEvent.KEYCODE_BACK)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun siteLinksGoBackToTheMainScreenAndOutsideLinksStay() {
    val activity = start()
    // Other outside hosts stay in this WebView; a site link starts MainWebViewActivity with
    // CLEAR_TOP, so an existing main screen comes back with the screens above it closed.
    assertFalse(activity.webView.tap("https://news.example.net/other"))
    assertTrue(activity.webView.tap("https://campus.example.com/courses"))
    val main = shadowOf(activity).nextStartedActivity
    assertEquals(MainWebViewActivity::class.java.name, main.component?.className)
    assertEquals("https://campus.example.com/courses", main.getStringExtra("link"))
    assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
  }
}
