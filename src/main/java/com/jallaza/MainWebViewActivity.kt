/*
 * Hosts the app's main WebView, whose site address comes from endpoints that a background thread
 * loads before any page setup, and sends each navigation and incoming link through handleRequest.
 * Pages talk to the native side by logging JSON to the console. onConsoleMessage decodes that JSON
 * into ConsoleMessageData and starts share, download, QR scanner and sign-in actions, and results
 * go back to the page as window.deviceMessage calls. The fileDownloads map is shared between the
 * step that enqueues a download and the completion receiver. onPageStarted injects a
 * window.campusDevice helper into each page, and the push token observer keeps window.fcmToken
 * current.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.jallaza.databinding.MainWebViewBinding
import com.jallaza.util.EndpointHelper

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import kotlinx.serialization.json.Json

class MainWebViewActivity : WebViewActivity() {

    private lateinit var binding: MainWebViewBinding
    /**
     * Seconds since the epoch at the last onPause, truncated to Int. A value of 0 means the
     * activity has not been paused yet, so the first resume never triggers a reload.
     */
    private var lastFocus = 0
    /**
     * Set by onShowFileChooser and held until onActivityResult answers it. It is set to null after
     * each delivery so a later result cannot reach a stale callback.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
    /**
     * URL from a "qrscanner" message. It is kept while the camera permission prompt is open so the
     * result handler can still open it, and reset to empty after each launch.
     */
    private var qrScannerUrl = ""

    /**
     * These request codes tell onRequestPermissionsResult which prompt it is answering, so they
     * must differ from each other.
     */
    private val cameraPermissionRequest = 1
    private val filePermissionRequest   = 2
    private val notificationPermissionRequest = 3

    /**
     * When the camera permission is missing, this only asks for it and leaves the launch to
     * onRequestPermissionsResult. Otherwise it opens ExternalWebViewActivity at once, passing the
     * stored URL in the "link" extra.
     */
    private fun startQrScanner() {
        if (ContextCompat.checkSelfPermission(
                this.application,
                Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                cameraPermissionRequest
            )
        } else {
            val intent = Intent(this, ExternalWebViewActivity::class.java)
            intent.putExtra("link", qrScannerUrl)
            startActivity(intent)
            qrScannerUrl = ""
        }
    }

    /**
     * Opens the sign-in URL in a Custom Tab, so that page runs in the browser and not in this
     * WebView.
     */
    private fun startOAuth(url: Uri) {
        CustomTabsIntent.Builder().build().launchUrl(
            this,
            url
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val sharedPrefs = this.application.getSharedPreferences("jallaza", MODE_PRIVATE)
        // Only a granted first result launches the scanner. An empty result array, which a
        // cancelled prompt gives, launches nothing.
        if (requestCode == cameraPermissionRequest && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            val intent = Intent(this, ExternalWebViewActivity::class.java)
            intent.putExtra("link", qrScannerUrl)
            startActivity(intent)
            qrScannerUrl = ""
        }

        if(requestCode == notificationPermissionRequest) {
            // The flag is stored whatever the user answered. Once it is set, neither onCreate nor
            // the token observer asks again.
            sharedPrefs.edit().putBoolean("is_notification_permission_requested", true).apply()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Handle any intents we may have received
    private fun handleIntent(intent: Intent?): Boolean {
        val link = intent?.getStringExtra("link")
        // An empty "link" extra counts as absent. If the intent carries data, that data replaces
        // the extra.
        var linkUri = if (intent != null && link != null && link != "") Uri.parse(link) else null
        if (intent != null && intent.data != null) {
            linkUri = intent.data
        }

        if (linkUri != null) {
            // With the "main" context, handleRequest returns the URL to load, or null to load
            // nothing. A link found in the intent still makes the method return true even when it
            // is rejected, so onCreate then does not load the home site.
            val validatedUrl = handleRequest(linkUri.toString(), "main")
            if (validatedUrl != null) {
                binding.webView.loadUrl(validatedUrl)
            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before inflating so the layout is built with AppTheme.
        setTheme(R.style.AppTheme)
        binding = MainWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This receiver tells the page about finished downloads. It is registered here and
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED)
        super.onCreate(savedInstanceState)

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        // Wait up to 30 seconds for the endpoints to load, otherwise close
        val endpointsLatch = CountDownLatch(1)
        // The latch is local and only loadEndpoints receives it, so the UI thread blocks until
        // that call counts it down or 30 seconds pass. On timeout the activity finishes before any
        // WebView setup.
        thread { loadEndpoints(endpointsLatch, 8) }
        if(!endpointsLatch.await(30, TimeUnit.SECONDS)) {
            finish()
            return
        }

        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().acceptCookie()
        // The third-party cookie choice is read from EndpointHelper, so this must come after the
        // endpoint wait above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(
            binding.webView,
            EndpointHelper.enable3rdPartyCookies
        )

        with (binding.webView.settings) {
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            javaScriptEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // File access is allowed, but file URLs can reach neither other files nor other
            // origins, because of the two settings below.
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }

        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        binding.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        binding.webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        // Every BACK event is consumed, both down and up, but only the down event calls
        // onBackPressed, so one press acts once.
        binding.webView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) when (keyCode) {
                KeyEvent.KEYCODE_BACK -> onBackPressed()
            }
            keyCode == KeyEvent.KEYCODE_BACK
        }

        setWebViewClients()


        val sharedPrefs = application.getSharedPreferences("jallaza", MODE_PRIVATE)
        // On Android 13 and later, startup asks for notification permission only when a push token
        // is already stored, the permission is missing and it has never been asked.
        if(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && sharedPrefs.getString("push_token", "") != ""
            && ContextCompat.checkSelfPermission(
                this.application,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
            && !sharedPrefs.getBoolean("is_notification_permission_requested", false)
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationPermissionRequest
            )
        }

        // With no link in the launch intent, the home site URL is loaded instead.
        if (!handleIntent(intent))
            binding.webView.loadUrl(EndpointHelper.siteUrl)

        // Each new token value is written into the current page as window.fcmToken. Observing with
        // this activity as owner stops the updates once it is destroyed.
        MyFirebaseMessagingService.pushNotificationToken.observe(this) {
            token ->
            val jsToInject = String.format("window.fcmToken = '%s';",  token)
            binding.webView.evaluateJavascript(jsToInject) { value ->
                Log.d(TAG, value)
            }

            // The check is repeated here because the token can arrive after onCreate, when no
            // stored token made the startup check fail.
            if(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this.application,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
                && !sharedPrefs.getBoolean("is_notification_permission_requested", false)
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    notificationPermissionRequest
                )
            }

        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Links that arrive while the activity already exists reuse the same WebView.
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Maps each DownloadManager id to the URL path it was requested from. The path is used to skip
     * repeated requests for the same file and to name the file in failure messages.
     */
    private val fileDownloads = HashMap<Long, String>()
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                // A missing id gives -1, which matches no row. The cursor is then empty and
                // nothing is posted to the page.
                val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val downloadManager = this@MainWebViewActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadID)
                val downloadCompleteCursor = downloadManager.query(query)
                if (downloadCompleteCursor.moveToFirst()) {
                    val status = downloadCompleteCursor.getInt(downloadCompleteCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if(DownloadManager.STATUS_SUCCESSFUL == status) {
                        val localUriString: String = downloadCompleteCursor.getString(downloadCompleteCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        val filepathUri = Uri.parse(localUriString)
                        // Json.encodeToString turns the name into a quoted JavaScript string
                        // literal. The download id is passed as both key and filepath, and the
                        // page sends it back later for downloadOpen.
                        binding.webView.evaluateJavascript("window.deviceMessage('downloadComplete', { key: '" + downloadID + "', filename: " + Json.encodeToString(filepathUri.lastPathSegment) + ", filepath: '" + downloadID + "' })", null)
                    } else {
                        Log.d(TAG, "File Download Failed");
                        // An id that is not in the map gives an empty path, so the filename is
                        // sent as null.
                        val filePathUri = Uri.parse(fileDownloads[downloadID].orEmpty())
                        binding.webView.evaluateJavascript("window.deviceMessage('downloadFailed', { key: '" + downloadID + "', filename: " + Json.encodeToString(filePathUri.lastPathSegment) + " })", null)
                    }
                }
                // Closing the cursor and removing the map entry happen whatever the outcome, so
                // the same path can be downloaded again.
                downloadCompleteCursor.close()
                fileDownloads.remove(downloadID)
            }
        }
    }

    private fun setWebViewClients() {
        binding.webView.webChromeClient = object: WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                // When WebView has no default poster, a blank transparent 50x50 bitmap is returned
                // instead.
                if (super.getDefaultVideoPoster() == null) {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                }
                return super.getDefaultVideoPoster()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells WebView to wait for this callback. onActivityResult answers
                // it when the chooser started with FILE_CHOOSER_CODE closes.
                uploadMsgCallbackArray = filePathCallback
                val intent = Intent(Intent.ACTION_CHOOSER)
                intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                startActivityForResult(intent, FILE_CHOOSER_CODE)
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.w(TAG, String.format("Console message fired, logged: %s", consoleMessage.message()))
                // The literal "undefined" is passed through without parsing. Any message that is
                // not valid ConsoleMessageData throws and is ignored, so ordinary page logging
                // still works.
                if (consoleMessage.message() == "undefined") return super.onConsoleMessage(consoleMessage)

                try {
                    val consoleMessageData = Json.decodeFromString<ConsoleMessageData>(consoleMessage.message())

                    // Each type is checked separately. Whatever is handled, the method ends by
                    // returning the superclass result.
                    if (consoleMessageData.type == "share") {
                        ShareFromFile().execute(this@MainWebViewActivity, consoleMessageData.url, "share");
                    }

                    if (consoleMessageData.type == "download") {
                        val downloadUrl = Uri.parse(consoleMessageData.url)
                        val filename = downloadUrl.lastPathSegment
                        // A URL with no path throws here, and the catch below ignores it, so no
                        // download starts.
                        val path: String = downloadUrl.path!!

                        // Only the URL path is compared, not the full URL, when deciding that a
                        // file is already downloading.
                        if (fileDownloads.containsValue(path)) {
                            // Already downloading
                            return super.onConsoleMessage(consoleMessage)
                        }

                        val request = DownloadManager.Request(downloadUrl)
                        // The file is saved in the public Downloads directory under the URL's last
                        // path segment.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                        request.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE
                        )
                        val downloadManager = this@MainWebViewActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        val downloadID = downloadManager.enqueue(request)
                        // The page gets the DownloadManager id as its key and must send it back as
                        // data for downloadCancel and downloadOpen.
                        binding.webView.evaluateJavascript("window.deviceMessage('downloadBegin', { key: '" + downloadID + "', filename: " + Json.encodeToString(filename) + " })", null)
                        fileDownloads.put(downloadID, path)
                    }

                    if (consoleMessageData.type == "downloadCancel") {
                        // data must be a numeric id. Any other value makes toLong throw, and the
                        // catch swallows it.
                        val downloadID = consoleMessageData.data.toLong()
                        val manager = this@MainWebViewActivity.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        manager.remove(downloadID)
                        fileDownloads.remove(downloadID)
                    }

                    if (consoleMessageData.type == "downloadOpen") {
                        val downloadID = consoleMessageData.data.toLong()
                        val manager = this@MainWebViewActivity.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        val uri = manager.getUriForDownloadedFile(downloadID)
                        val mimeType = manager.getMimeTypeForDownloadedFile(downloadID)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(uri, mimeType)
                        // The viewer app gets read access to the downloaded file's URI through
                        // this flag.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(intent)
                    }

                    if (consoleMessageData.type == "qrscanner") {
                        // The URL is stored first because startQrScanner may have to wait for the
                        // camera permission result before it can use it.
                        qrScannerUrl = consoleMessageData.url
                        startQrScanner()
                    }

                    if (consoleMessageData.type == "auth") {
                        val url = Uri.parse(consoleMessageData.url)
                        startOAuth(url)
                    }
                } catch (ex: Exception) {
                    // Not a device message; ignore
                } catch (ex: NoSuchMethodError) {

                }

                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // All requested resources are granted only when the origin host equals the site
                // host, ignoring case. A subdomain, a missing host on either side, or any other
                // origin is denied, because the comparison is exact.
                val siteHost = Uri.parse(EndpointHelper.siteUrl).host
                val originHost = request.origin?.host
                if (siteHost != null && originHost != null && originHost.equals(siteHost, ignoreCase = true)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }

        binding.webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // If handleRequest returns the same string, WebView loads the page normally. A
                // different string is loaded in its place, and null cancels the navigation.
                val validatedUrl = handleRequest(url, "main")
                if (url != validatedUrl) {
                    if (validatedUrl != null) binding.webView.loadUrl(validatedUrl)
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The helper is injected at every page start so each new document has it. Its
                // sendMessage only logs messages that have url, type and version, and that logged
                // line is what onConsoleMessage decodes.
                val sharedPrefs = application.getSharedPreferences("jallaza", MODE_PRIVATE)
                // The three %s slots are filled with the custom scheme, the application id and the
                // stored push token, which is empty when none is stored.
                val jsToInject = String.format("""window.campusDevice = (function(){ 
    return {
        deviceCapabilities: [
            'camera',
            'telephone',
            'inlineCamera',
            'nativeFileUploading',
            'nativeDownload',
            'nativeShare',
            'qrScanner',
            'touch'
        ],
        hasCapability: function(cap) {
            // TODO add permission checking if necessary?
            return this.deviceCapabilities.includes(cap)
        },
        sendMessage: function(message) {
            try {
                if (message.url && message.type && message.version) {
                    console.log(JSON.stringify(message))
                }
            } catch (e) {
                return false
            }
            return true
        },
        getCustomScheme: function() { 
            return "%s"
        },
        getBundleId: function() {
            return "%s"
        },
        getFcmToken: function() {
            return window.fcmToken;
        }
    }
})()
window.appMessage = window.campusDevice.sendMessage
window.fcmToken = "%s"""", BuildConfig.CUSTOM_SCHEME, BuildConfig.APPLICATION_ID, sharedPrefs.getString("push_token", ""))
                view.evaluateJavascript(jsToInject) { value ->
                    Log.d(TAG, value)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause writes the cookies to storage before the process can be killed in the
        // background.
        CookieManager.getInstance().flush()
        lastFocus = (System.currentTimeMillis() / 1000L).toInt()
    }

    // Reload the page when the app was in the background for more than 5 minutes
    override fun onPostResume() {
        super.onPostResume()
        val currentTime = (System.currentTimeMillis() / 1000L).toInt()
        if (lastFocus > 0) {
            // For example, a pause at second 1000 and a resume at 1301 gives 301, which reloads
            // the page. A resume at 1300 does not reload.
            if(currentTime - lastFocus> 300) binding.webView.reload()
        }
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            // The WebView goes back only when the previous entry is not about:blank. If it is
            // about:blank, the press does nothing and the current page stays. With no history at
            // all, the activity finishes.
            if (binding.webView.copyBackForwardList().getItemAtIndex(binding.webView.copyBackForwardList().currentIndex - 1).url != "about:blank") {
                binding.webView.goBack()
            }
        } else {
            finish()
        }
    }

    /**
     * The arguments are positional: the activity, then the URL. A URL equal to the string "null"
     * opens nothing. Otherwise a share sheet for the URL as plain text opens, with an extra option
     * that views the URL.
     */
    class ShareFromFile : AsyncTask<Any?, Unit, Unit>() {
        override fun doInBackground(vararg opts: Any?) {
            val activityCtx = opts[0] as Activity
            val urlToSend = opts[1] as String
            val openIntent = Intent()
            openIntent.action = Intent.ACTION_VIEW
            openIntent.data = Uri.parse(urlToSend);

            if (urlToSend != "null") {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sendIntent.putExtra(Intent.EXTRA_TEXT, urlToSend)
                sendIntent.type = "text/plain"
                val shareSheetIntent = Intent.createChooser(sendIntent, null)
                shareSheetIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(openIntent))
                activityCtx.startActivity(shareSheetIntent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a single URI from the result's data string is passed to the page.
                val intentUriString = data?.dataString
                if (intentUriString != null) {
                    try {
                        val imageUri = Uri.parse(intentUriString)
                        if (uploadMsgCallbackArray != null) {
                            val uriArray = arrayOf(imageUri)
                            uploadMsgCallbackArray!!.onReceiveValue(uriArray)
                        }
                        uploadMsgCallbackArray = null
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // The page always gets an answer: null on cancel or when no data is returned,
                    // which lets its file input be used again.
                    uploadMsgCallbackArray?.onReceiveValue(null)
                    uploadMsgCallbackArray = null
                }
            } else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
            }
        }
    }

    companion object {

        /**
         * This code links the chooser launch in onShowFileChooser to its result in
         * onActivityResult.
         */
        private const val FILE_CHOOSER_CODE   = 1001
        const val    TAG = "host_web_view"
    }

}
