/*
 * Hosts one WebView for a single site and adds a cold-start splash, loading and error overlays,
 * pull-to-refresh, file upload, external links and push-token syncing around it. onCreate wires
 * the WebView and buttons, then either loads the launch target at once or shows a splash and loads
 * it from a delayed runnable. The inner WebViewClient sends logout links through a confirmation
 * dialog and non-web schemes to other apps. After each page it clears history when moving from an
 * auth page to a signed-in page, and it syncs the push token. The shared flags
 * isColdStartSplashVisible and showFullscreenLoader decide whether navigation is deferred and
 * whether the full-screen loader appears.
 */
package com.velvaria.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.velvaria.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Callback of the one pending file chooser; any earlier callback is answered with null before
     * it is replaced, and again in onDestroy, so the page is never left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * URL recorded on each finished page; it stands in when webView.url is null and lets
     * maybeClearAuthHistory detect the step from an auth page to a signed-in page.
     */
    private var lastLoadedUrl: String? = null
    /**
     * Target from the "extra_target_url" extra, kept only when it matches HOME_URL's scheme, host
     * and port; null means HOME_URL is loaded instead.
     */
    private var pendingLaunchUrl: String? = null
    /**
     * Starts true and is cleared by the first showLoading(false), so the full-screen overlay
     * covers only the first load or a Retry, while later loads show just the swipe indicator.
     */
    private var showFullscreenLoader = true
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * While true the splash covers the WebView: onNewIntent and onResume do not navigate, and Back
     * finishes the activity.
     */
    private var isColdStartSplashVisible = false

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
            )
            // Cleared so that a later chooser or onDestroy does not answer the same callback
            // twice.
            filePathCallback = null
        }
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // On denial nothing is synced here, but onResume and every finished page still
                // call syncNotificationToken.
                syncNotificationToken()
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        configureWebView()
        configureButtons()
        handleBackPress()
        requestNotificationPermissionIfNeeded()
        // Read before startInitialLoad because both the immediate path and the splash path load
        // pendingLaunchUrl.
        pendingLaunchUrl = intent.getStringExtra("extra_target_url")?.takeIf(::isSiteUrl)
        startInitialLoad()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without a valid site extra resets pendingLaunchUrl to null, so HOME_URL is
        // loaded; during the splash, finishColdStartSplashAndLoad picks up the updated value.
        setIntent(intent)
        pendingLaunchUrl = intent.getStringExtra("extra_target_url")?.takeIf(::isSiteUrl)
        if (!isColdStartSplashVisible) {
            binding.webView.loadUrl(pendingLaunchUrl ?: HOME_URL)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Cookies must be accepted because syncNotificationToken reads the cookies stored for
        // HOME_URL.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = false
            allowContentAccess = true
        }

        binding.webView.webViewClient = AppWebViewClient()
        binding.webView.webChromeClient = AppWebChromeClient()
        // Downloads are not saved in-app; the URL is handed to another app through ACTION_VIEW.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            openExternal(url.toUri())
        }

        binding.swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark)
        binding.swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.white)
        binding.swipeRefresh.setOnRefreshListener {
            binding.webView.reload()
        }
        // Pull-to-refresh starts only when the page is scrolled to the top; otherwise the gesture
        // scrolls the page.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> binding.webView.scrollY > 0 }
    }

    override fun onResume() {
        super.onResume()
        // Skipped during the splash because the delayed runnable performs the first load.
        if (!isColdStartSplashVisible) {
            ensureFreshAuthenticatedEntryPoint()
        }
        syncNotificationToken()
    }

    override fun onPause() {
        // Persists cookies before the app goes to the background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    private fun configureButtons() {
        // Retry clears the error screen, re-arms the full-screen loader and always loads HOME_URL,
        // not pendingLaunchUrl.
        binding.retryButton.setOnClickListener {
            binding.errorGroup.isVisible = false
            showFullscreenLoader = true
            showLoading(true)
            binding.webView.isVisible = true
            binding.webView.loadUrl(HOME_URL)
        }
    }

    private fun startInitialLoad() {
        // When VelvaRiaApp.consumeColdStartSplash() returns true, the WebView is made invisible,
        // which keeps its layout, and loading waits for coldStartLaunchRunnable after
        // COLD_START_SPLASH_DURATION_MS.
        if (VelvaRiaApp.consumeColdStartSplash()) {
            isColdStartSplashVisible = true
            binding.launchSplashOverlay.isVisible = true
            binding.loadingOverlay.isVisible = false
            binding.errorGroup.isVisible = false
            binding.webView.isInvisible = true
            mainHandler.postDelayed(coldStartLaunchRunnable, COLD_START_SPLASH_DURATION_MS)
            return
        }

        binding.webView.loadUrl(pendingLaunchUrl ?: HOME_URL)
    }

    private fun finishColdStartSplashAndLoad() {
        // The runnable can still fire after Back has called finish() during the splash, so this
        // guard stops a load into a closing activity.
        if (!isColdStartSplashVisible || isFinishing || isDestroyed) {
            return
        }

        isColdStartSplashVisible = false
        binding.launchSplashOverlay.isVisible = false
        binding.webView.loadUrl(pendingLaunchUrl ?: HOME_URL)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Before Android 13 there is no runtime notification permission, so the token is synced
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            syncNotificationToken()
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            syncNotificationToken()
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun syncNotificationToken() {
        // The cookie string for HOME_URL may be null when no cookie is stored; it is passed
        // unchanged with this context to ResultNotificationManager.syncPushToken.
        val cookies = CookieManager.getInstance().getCookie(HOME_URL)
        ResultNotificationManager.syncPushToken(this, cookies)
    }

    private fun ensureFreshAuthenticatedEntryPoint() {
        val currentUrl = binding.webView.url ?: lastLoadedUrl
        if (currentUrl.isNullOrBlank() || isAuthPage(currentUrl)) {
            binding.webView.loadUrl(pendingLaunchUrl ?: HOME_URL)
        }
    }

    private fun handleBackPress() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back is handled in order: close during the splash, then go back in WebView
                    // history, and only then ask whether to close the app.
                    if (isColdStartSplashVisible) {
                        finish()
                        return
                    }

                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                        return
                    }

                    val currentUrl = binding.webView.url ?: lastLoadedUrl.orEmpty()
                    showCloseAppDialog(isAuthenticated = isAuthenticatedPage(currentUrl))
                }
            },
        )
    }

    override fun onDestroy() {
        // The runnable is removed first so the splash cannot load into the destroyed WebView, and
        // a pending chooser is answered with null before the WebView is destroyed.
        mainHandler.removeCallbacks(coldStartLaunchRunnable)
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        binding.webView.destroy()
        super.onDestroy()
    }

    private fun showLoading(isLoading: Boolean) {
        // The overlay shows only while loading with the flag set; finishing a load also stops the
        // swipe indicator.
        binding.loadingOverlay.isVisible = isLoading && showFullscreenLoader
        if (!isLoading) {
            binding.swipeRefresh.isRefreshing = false
            showFullscreenLoader = false
        }
    }

    private fun showError() {
        // The WebView stays hidden until the next onPageStarted or a Retry makes it visible again.
        binding.webView.isVisible = false
        binding.loadingOverlay.isVisible = false
        binding.errorGroup.isVisible = true
        binding.swipeRefresh.isRefreshing = false
        showLoading(false)
    }

    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_browser_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isSiteUrl(url: String): Boolean {
        val uri = url.toUri()
        val home = HOME_URL.toUri()
        return uri.scheme == home.scheme && uri.host == home.host && uri.port == home.port
    }

    private fun isLogoutUrl(url: String): Boolean {
        // The trailing slash is trimmed and the query ignored, so "/logout/" and "/logout.php?x=1"
        // both count.
        val path = url.toUri().path.orEmpty().trimEnd('/')
        return path == "/logout" || path == "/logout.php"
    }

    private fun showLogoutConfirmation(logoutUrl: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setNegativeButton(R.string.stay_logged_in, null)
            .setPositiveButton(R.string.logout_now) { _, _ ->
                binding.webView.loadUrl(logoutUrl)
            }
            .show()
    }

    private fun showCloseAppDialog(isAuthenticated: Boolean) {
        val messageRes = if (isAuthenticated) {
            R.string.close_app_keep_login_message
        } else {
            R.string.close_app_message
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.close_app_title)
            .setMessage(messageRes)
            .setNegativeButton(R.string.cancel_action, null)
            .setPositiveButton(R.string.close_app_action) { _, _ ->
                if (isAuthenticated) {
                    // A signed-in user's task goes to the background so the activity and its
                    // session remain; otherwise the activity is finished.
                    moveTaskToBack(true)
                } else {
                    finish()
                }
            }
            .show()
    }

    private fun maybeClearAuthHistory(currentUrl: String?) {
        currentUrl ?: return
        // Example: a load of "/login.php" followed by "/dashboard" clears history, so Back cannot
        // return to the login form.
        if (lastLoadedUrl != null && isAuthPage(lastLoadedUrl.orEmpty()) && isAuthenticatedPage(currentUrl)) {
            binding.webView.clearHistory()
        }
        lastLoadedUrl = currentUrl
    }

    private fun isAuthPage(url: String): Boolean {
        val path = url.toUri().path.orEmpty().trimEnd('/')
        // An empty path after trimming, which is the site root, counts as an auth page along with
        // the listed login, register and password-reset paths.
        return path.isEmpty() ||
            path == "/index.php" ||
            path == "/login" ||
            path == "/login.php" ||
            path == "/register" ||
            path == "/register.php" ||
            path == "/forgot_password" ||
            path == "/forgot_password.php"
    }

    private fun isAuthenticatedPage(url: String): Boolean {
        val path = url.toUri().path.orEmpty().trimEnd('/')
        if (path.isEmpty()) {
            return false
        }

        // Any path outside the auth list, such as "/dashboard", counts as a signed-in page.
        return !isAuthPage(url)
    }

    private inner class AppWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Logout is checked before the scheme, so even an https logout link waits for the
            // dialog.
            if (isLogoutUrl(uri.toString())) {
                showLogoutConfirmation(uri.toString())
                return true
            }
            // Schemes such as mailto or tel go to other apps; returning false lets the WebView
            // load http and https itself.
            return if (uri.scheme != "http" && uri.scheme != "https") {
                openExternal(uri)
                true
            } else {
                false
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            showLoading(true)
            binding.errorGroup.isVisible = false
            binding.webView.isVisible = true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Order matters: the loader is hidden, history is checked against the previous URL,
            // cookies are flushed, then the token is synced with the fresh cookies.
            showLoading(false)
            maybeClearAuthHistory(url)
            CookieManager.getInstance().flush()
            syncNotificationToken()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Only main-frame failures show the error screen; failed images or scripts are
            // ignored.
            if (request.isForMainFrame) {
                showError()
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error cancels the load and shows the error screen instead of
            // proceeding.
            handler.cancel()
            showError()
        }
    }

    private inner class AppWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Stops the swipe indicator once progress reaches 100, even before onPageFinished
            // runs.
            if (newProgress >= 100) {
                binding.swipeRefresh.isRefreshing = false
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // The WebView waits for an answer on an earlier callback, so it is answered with null
            // before being replaced.
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback

            val intent = try {
                fileChooserParams.createIntent()
            } catch (_: ActivityNotFoundException) {
                // Returning false tells the WebView that this callback will not be invoked, so the
                // field is cleared to match.
                this@MainActivity.filePathCallback = null
                Toast.makeText(this@MainActivity, R.string.file_picker_unavailable, Toast.LENGTH_SHORT).show()
                return false
            }

            try {
                fileChooserLauncher.launch(intent)
            } catch (_: ActivityNotFoundException) {
                this@MainActivity.filePathCallback = null
                Toast.makeText(this@MainActivity, R.string.file_picker_unavailable, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }
    }

    companion object {
        /**
         * Splash time in milliseconds before the first page load on a cold start.
         */
        private const val COLD_START_SPLASH_DURATION_MS = 2000L
        private const val HOME_URL = "https://app-home.example/"
    }

    /**
     * Initialised when the activity is constructed, before onCreate posts it; the same instance is
     * passed to removeCallbacks in onDestroy.
     */
    private val coldStartLaunchRunnable = Runnable {
        finishColdStartSplashAndLoad()
    }
}
