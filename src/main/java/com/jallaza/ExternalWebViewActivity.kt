/*
 * Hosts a full-screen WebView for links outside the app's own site, taking its start URL from the
 * "link" extra. It first waits on a background retry loop for the endpoint settings, then sets up
 * cookies, WebView settings and the clients that send every navigation through the inherited
 * handleRequest. The toolbar shows the page title and offers share and copy actions, and sharing
 * runs in ShareFromFile off the main thread. A page's file chooser request is kept in
 * uploadMsgCallbackArray until onActivityResult answers it and clears it.
 */
package com.jallaza

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider

import com.jallaza.databinding.ExternalWebViewBinding
import com.jallaza.util.EndpointHelper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

class ExternalWebViewActivity : WebViewActivity() {
  private lateinit var binding: ExternalWebViewBinding
  /**
   * Pending file chooser callback from the page; it is set in onShowFileChooser and cleared in
   * onActivityResult after each answer.
   */
  private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
  /**
   * URL of the last page that finished loading; shouldInterceptRequest puts it into the Referer
   * request header.
   */
  private var lastRequest: String = ""

  /**
   * Arguments are positional: the Activity, the URL, and optionally "download". Any other third
   * value, or no third value, shares the URL as plain text. The literal string "null" shares
   * nothing.
   */
  class ShareFromFile : AsyncTask<Any?, Any?, Any?>() {
    override fun doInBackground(vararg opts: Any?) {
      val context = opts[0] as Activity
      val webUrl = opts[1] as String
      var download = false
      if (opts.size > 2) {
        download = opts[2] as String == "download"
      }
      // Given to the chooser as an extra initial choice, so the link can also be opened in a
      // viewer app next to the share targets.
      val externalIntent = Intent()
      externalIntent.action = Intent.ACTION_VIEW
      externalIntent.data = Uri.parse(webUrl)
      if (webUrl != "null") {
        val sendIntent = when (download) {
          true -> {
            // The whole response is read into memory and then written to the app's external files
            // folder, named by URLUtil.guessFileName from the URL and the server's content type.
            val url = URL(webUrl)

            val connection = url.openConnection()
            val mimeType = connection.contentType
            val fileBytes = connection.getInputStream().readBytes()
            val pathname = String.format("%s" + File.separator + "%s", context.getExternalFilesDir(null), URLUtil.guessFileName(webUrl, null, mimeType))
            val destination = File(pathname)
            try {
              destination.createNewFile()
              val fileOutputStream = FileOutputStream(destination)
              fileOutputStream.write(fileBytes)
              fileOutputStream.close()
              destination.deleteOnExit()
            } catch (e: IOException) {
              e.printStackTrace()
            }
            // Must match the FileProvider authority declared for the app (package name plus
            // ".provider"), or getUriForFile throws.
            val authority = context.applicationContext.packageName + ".provider"
            val contentUri = FileProvider.getUriForFile(context, authority, destination)

            val sendIntentCustom = Intent()
            sendIntentCustom.action = Intent.ACTION_SEND
            sendIntentCustom.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntentCustom.putExtra(Intent.EXTRA_STREAM, contentUri)
            sendIntentCustom.type = mimeType
            sendIntentCustom
          }
          false -> {
            val sendIntentCustom = Intent()
            sendIntentCustom.action = Intent.ACTION_SEND
            sendIntentCustom.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntentCustom.putExtra(Intent.EXTRA_TEXT, webUrl)
            sendIntentCustom.type = "text/plain"
            sendIntentCustom
          }
        }

        val shareIntent = Intent.createChooser(sendIntent, null)
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(externalIntent))
        context.startActivity(shareIntent)
      }
    }
  }

  /**
   * The theme and content view are set before anything reads binding. The toolbar title starts as
   * the raw URL until page progress replaces it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    binding = ExternalWebViewBinding.inflate(layoutInflater)
    setContentView(binding.root)

    val webUrl: String = intent.getStringExtra("link")!!

    binding.toolbar.title = webUrl
    binding.toolbar.setNavigationOnClickListener {
      finish()
    }
    val label: String = baseContext.getString(application.applicationInfo.labelRes)
    binding.toolbar.navigationContentDescription = "Back to $label"
    binding.toolbar.setOnMenuItemClickListener {


      // Menu items are matched by their condensed title. Returning false leaves the event open to
      // other handlers.
      if (it.titleCondensed == "share_action") {
        ShareFromFile().execute(this, webUrl, "share")
      }
      if (it.titleCondensed == "copy_action") {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", webUrl)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_LONG).show()
      }
      false
    }

    super.onCreate(savedInstanceState)

    // Blocks the UI thread for up to 30 seconds while loadEndpoints retries. If it times out the
    // screen closes, because the cookie setting and handleRequest depend on the loaded endpoint
    // values.
    val countDownLatch = CountDownLatch(1)
    thread { loadEndpoints(countDownLatch, 8) }
    if (!countDownLatch.await(30, TimeUnit.SECONDS)) {
      finish()
      return
    }

    CookieManager.setAcceptFileSchemeCookies(true)
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    cookieManager.acceptCookie()
    cookieManager.setAcceptThirdPartyCookies(binding.webView, EndpointHelper.enable3rdPartyCookies)

    // Set webview settings
    val webSettings: WebSettings = binding.webView.getSettings()
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT)
    webSettings.loadsImagesAutomatically = true

    webSettings.javaScriptEnabled = true
    webSettings.allowContentAccess = true
    webSettings.domStorageEnabled = true
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.allowFileAccess = true
    // File URLs get no cross-origin or file-to-file script access, even though file access as such
    // is allowed.
    webSettings.allowFileAccessFromFileURLs = false
    webSettings.allowUniversalAccessFromFileURLs = false

    binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    binding.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
    binding.webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)

    // Handle BACK gesture
    binding.webView.setOnKeyListener(object : View.OnKeyListener {
      override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down event calls onBackPressed, so one press doesn't go back twice. Both
        // back events are still reported as handled.
        if (event.action == KeyEvent.ACTION_DOWN)
          when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
              onBackPressed()
            }
          }
        return keyCode == KeyEvent.KEYCODE_BACK
      }
    });

    setWebViewClients()

    if (webUrl.isNotBlank()) {
      binding.webView.loadUrl(webUrl)
    } else {
      finish()
    }

  }

  override fun onBackPressed() {
    // Goes back only if the previous history entry is a real page. Returning to about:blank would
    // show an empty screen, so the activity closes instead.
    if (binding.webView.canGoBack() && binding.webView.copyBackForwardList()
        .getItemAtIndex(binding.webView.copyBackForwardList().currentIndex - 1).url != "about:blank"
    ) {
      binding.webView.goBack()
    } else {
      finish()
    }
  }

  private fun setWebViewClients() {
    binding.webView.webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) {
        // Only the page this screen was opened for (such as the QR scanner) gets them
        val linkHost = Uri.parse(intent.getStringExtra("link")).host
        val originHost = request.origin?.host
        // Only the host is compared, ignoring case, so scheme and port play no part. A link or
        // origin without a host is always denied.
        if (linkHost != null && originHost != null && originHost.equals(linkHost, ignoreCase = true)) {
          request.grant(request.resources)
        } else {
          request.deny()
        }
      }

      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
      ): Boolean {
        // Returning true below promises the WebView an answer, which comes in onActivityResult.
        uploadMsgCallbackArray = filePathCallback

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "*/*"
        }

        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)
        startActivityForResult(chooserIntent, FILE_CHOOSER_CODE)

        return true
      }

      override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.w(TAG, String.format("Console message fired, logged: %s", consoleMessage.message()))
        return super.onConsoleMessage(consoleMessage)
      }

      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Past half progress the page's own title usually exists, so it replaces the URL in the
        // toolbar.
        if (newProgress > 50) {
          binding.toolbar.title = view?.title
        }
      }

      override fun getDefaultVideoPoster(): Bitmap? {
        if (null == super.getDefaultVideoPoster()) {
          // A freshly created ARGB_8888 bitmap is fully transparent, so videos without a poster
          // show a blank 50x50 image instead of the default placeholder.
          return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
        }
        return super.getDefaultVideoPoster()
      }
    }

    binding.webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val webUrl = request.url.toString()
        // handleRequest returns null when it hands the URL to another screen or app, a different
        // URL when it rewrites it, and the same URL when this WebView should load it. Only that
        // last case lets the WebView proceed.
        val validatedUrl = handleRequest(webUrl, "external")
        if (webUrl != validatedUrl) {
          if (validatedUrl != null) {
            binding.webView.loadUrl(validatedUrl)
          }
          return true
        } else {
          return super.shouldOverrideUrlLoading(view, request)
        }
      }

      override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        request?.requestHeaders?.put("Referer", lastRequest)
        return super.shouldInterceptRequest(view, request)
      }

      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        lastRequest = url
      }

    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a single picked item's data string is passed on. A cancelled or empty result answers
    // null so the page's pending request is settled.
    if (requestCode == FILE_CHOOSER_CODE && resultCode == Activity.RESULT_OK) {
      val dataString = data?.dataString
      if (dataString != null) {
        try {
          val result: Uri = Uri.parse(dataString)
          uploadMsgCallbackArray?.onReceiveValue(arrayOf(result))
          uploadMsgCallbackArray = null
        } catch (e: Exception) {
          e.printStackTrace()
        }
      } else {
        uploadMsgCallbackArray?.onReceiveValue(null)
        uploadMsgCallbackArray = null
      }
    } else if (requestCode == FILE_CHOOSER_CODE) {
      uploadMsgCallbackArray?.onReceiveValue(null)
      uploadMsgCallbackArray = null
    }
  }

  companion object {
    const val TAG = "external_web_view"

    private const val FILE_CHOOSER_CODE = 1001
  }
}
