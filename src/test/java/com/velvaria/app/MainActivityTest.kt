/*
 * Drives MainActivity under Robolectric and checks the results through shadows: the URL the
 * WebView was last asked to load, which views are visible, which activities and dialogs were
 * started, and which toasts appeared. Most tests start from launch(), which spends the cold-start
 * splash flag so the activity loads at once; the splash tests build activities directly to see the
 * flag's effect. WebViewClient and WebChromeClient callbacks are called by hand with the fake
 * requests, errors and file-chooser parameters built here, so no page is fetched. The push-token
 * test points ResultNotificationManager at a local HTTP server through a system property and reads
 * what that server records.
 */
package com.velvaria.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velvaria.site.SiteStandIn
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected as the default load and as the fallback for targets on another host.
     */
    private val home = "https://app-home.example/"
    private val signedIn = "https://app-home.example/dashboard"

    /** A launch after the process's first one, so no splash. */
    private fun launch(): ActivityController<MainActivity> {
        // Robolectric gives each test a fresh application whose onCreate sets the splash flag, so
        // reading it here makes the activity built next skip the splash.
        VelvaRiaApp.consumeColdStartSplash()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun Activity.web() = findViewById<WebView>(R.id.webView)!!
    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * Null until the activity has asked the WebView to load something, which the splash test
     * relies on.
     */
    private fun Activity.loaded() = shadowOf(web()).lastLoadedUrl
    private fun Activity.client() = shadowOf(web()).webViewClient
    /**
     * Goes through the dispatcher so the back callbacks the activity registered run, as for a
     * system back press.
     */
    private fun MainActivity.back() = onBackPressedDispatcher.onBackPressed()
    /**
     * Clicks a button of the newest AlertDialog, then drains the main looper so work posted by the
     * click has run before the test checks.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A minimal GET request in which only the URL and the main-frame flag vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * File chooser parameters whose createIntent returns the given picker intent, so
     * onShowFileChooser can run without a page.
     */
    private fun fileRequest(intent: Intent) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    @Test
    fun firstLaunchShowsSplashThenLoadsTarget_laterLaunchLoadsHomeAtOnce() {
        val target = "https://app-home.example/results/7"
        // The first build in this test's process consumes the flag set in onCreate, so the splash
        // shows and nothing is loaded yet.
        val first = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("extra_target_url", target)).setup().get()
        assertTrue(first.shown(R.id.launchSplashOverlay))
        assertNull(first.loaded())
        // Two seconds of main-looper time lets the splash run out, after which the target extra is
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertFalse(first.shown(R.id.launchSplashOverlay))
        assertEquals(target, first.loaded())

        // The flag is now spent, so a launch without an extra goes straight to home.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(second.shown(R.id.launchSplashOverlay))
        assertEquals(home, second.loaded())
    }

    @Test
    fun newIntentLoadsItsTarget() {
        val controller = launch()
        // A same-host target is loaded, while one on another host falls back to home.
        controller.newIntent(Intent().putExtra("extra_target_url", signedIn))
        assertEquals(signedIn, controller.get().loaded())
        controller.newIntent(Intent().putExtra("extra_target_url", "https://elsewhere.example/dashboard"))
        assertEquals(home, controller.get().loaded())
    }

    @Test
    fun loadingOverlayShowsOnFirstLoadOnly_pullToRefreshReloads() {
        val activity = launch().get()
        // Only the first page start shows the loading overlay; a start after the first finish
        // leaves it hidden.
        activity.client().onPageStarted(activity.web(), home, null)
        assertTrue(activity.shown(R.id.loadingOverlay))
        activity.client().onPageFinished(activity.web(), home)
        assertFalse(activity.shown(R.id.loadingOverlay))
        activity.client().onPageStarted(activity.web(), signedIn, null)
        assertFalse(activity.shown(R.id.loadingOverlay))

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        swipe.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
        // fire a refresh without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
        // Reaching 100 percent progress is expected to end the refresh spinner.
        shadowOf(activity.web()).webChromeClient.onProgressChanged(activity.web(), 100)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun mainFrameOrSslErrorShowsErrorScreen_subResourceErrorDoesNot_retryLoadsHome() {
        val activity = launch().get()
        activity.web().loadUrl(signedIn)
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource, here an image, must leave the page showing.
        activity.client().onReceivedError(activity.web(), request(home + "logo.png", mainFrame = false), error)
        assertFalse(activity.shown(R.id.errorGroup))
        assertTrue(activity.shown(R.id.webView))

        activity.client().onReceivedError(activity.web(), request(signedIn), error)
        assertTrue(activity.shown(R.id.errorGroup))
        assertFalse(activity.shown(R.id.webView))

        // Retry hides the error, shows the loading overlay and loads home rather than the page
        // that failed.
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertFalse(activity.shown(R.id.errorGroup))
        assertTrue(activity.shown(R.id.webView))
        assertTrue(activity.shown(R.id.loadingOverlay))
        assertEquals(home, activity.loaded())

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The handler only records cancel; the activity is expected to call it and show the same
        // error screen as for a network error.
        val sslError = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, home)
        activity.client().onReceivedSslError(activity.web(), handler, sslError)
        assertTrue(cancelled)
        assertTrue(activity.shown(R.id.errorGroup))
        assertFalse(activity.shown(R.id.webView))
    }

    @Test
    fun otherSchemesAndDownloadsOpenOutside_httpStays_noAppShowsToast() {
        val activity = launch().get()
        // False keeps http(s) navigation in the WebView; true means the activity took the URL,
        // here by starting an ACTION_VIEW intent.
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.web(), request(signedIn)))
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.web(), request("tel:+3612345")))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+3612345", call.action to call.dataString)

        val file = "https://app-home.example/report.pdf"
        // A download is handed to another app through a started activity whose data is the file
        // URL.
        shadowOf(activity.web()).downloadListener.onDownloadStart(file, "", "", "application/pdf", 1)
        assertEquals(file, shadowOf(activity).nextStartedActivity.dataString)

        // With checkActivities on, starting an activity that no app resolves throws, so the
        // activity is expected to catch that and toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.client().shouldOverrideUrlLoading(activity.web(), request("mailto:help@app-home.example"))
        assertEquals(activity.getString(R.string.no_browser_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutLinkAsksFirst_otherPathsDoNot() {
        val activity = launch().get()
        // A path that only begins with logout passes through; only the logout page, with or
        // without .php, asks first.
        assertFalse(activity.client().shouldOverrideUrlLoading(activity.web(), request(home + "logout-help")))
        assertNull(ShadowDialog.getLatestDialog())

        val logout = "https://app-home.example/logout.php"
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.web(), request(logout)))
        // The negative answer sends the WebView to home; the positive one below loads the logout
        // URL.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(home, activity.loaded())

        // This dialog is left unanswered and the next request opens another; dialogButton acts on
        // the newest.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.web(), request(home + "logout")))
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.web(), request(logout)))
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(logout, activity.loaded())
    }

    @Test
    fun backGoesBackInHistory_thenAsksToClose() {
        val activity = launch().get()
        // With history, back steps the WebView back; without it a dialog asks before closing.
        shadowOf(activity.web()).setCanGoBack(true)
        activity.back()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)

        shadowOf(activity.web()).setCanGoBack(false)
        activity.web().loadUrl(signedIn)
        activity.back()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // From a signed-in page, confirming moves the task to the back and keeps the activity;
        // from the login page it finishes.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        activity.web().loadUrl("https://app-home.example/login.php")
        activity.back()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDuringSplashFinishes() {
        // Built without launch(), so the splash is pending; back then finishes at once with no
        // dialog.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signingInClearsHistory_resumeOnAuthOrBlankPageReloadsEntryPoint() {
        val controller = launch()
        val activity = controller.get()
        // Moving between signed-in pages keeps history; reaching a signed-in page from the
        // registration page clears it.
        activity.client().onPageFinished(activity.web(), signedIn)
        activity.client().onPageFinished(activity.web(), home + "account")
        assertFalse(shadowOf(activity.web()).wasClearHistoryCalled())
        activity.client().onPageFinished(activity.web(), "https://app-home.example/register.php")
        activity.client().onPageFinished(activity.web(), signedIn)
        assertTrue(shadowOf(activity.web()).wasClearHistoryCalled())

        // Each pair is the page open before pause and resume, and the URL expected after: a
        // signed-in page stays, while the forgot-password page and a blank page lead to home.
        val pages = listOf(signedIn to signedIn, home + "forgot_password" to home, "about:blank" to home)
        for ((page, expected) in pages) {
            activity.web().loadUrl(page)
            controller.pause().resume()
            assertEquals(expected, activity.loaded())
        }
    }

    @Test
    fun fileInputLaunchesPicker_secondRequestCancelsFirst_noPickerShowsToast() {
        val activity = launch().get()
        val chrome = shadowOf(activity.web()).webChromeClient
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val cancelled = mutableListOf<Any?>()
        // True means the activity keeps the callback and has started the picker for a result.
        assertTrue(chrome.onShowFileChooser(activity.web(), { cancelled.add(it) }, fileRequest(picker)))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // The first request's callback gets null before the second picker fails to start, which
        // then toasts and returns false.
        assertFalse(chrome.onShowFileChooser(activity.web(), {}, fileRequest(picker)))
        assertEquals(listOf<Any?>(null), cancelled)
        assertEquals(activity.getString(R.string.file_picker_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cookiesAreAcceptedThirdPartyToo_flushedAfterEachPageAndOnPause() {
        val thirdParty = mutableListOf<Boolean>()
        var flushes = 0
        // Records third-party acceptance calls and counts flushes instead of performing them.
        val cookies = object : RoboCookieManager() {
            override fun setAcceptThirdPartyCookies(webView: WebView?, accept: Boolean) {
                thirdParty.add(accept)
            }

            override fun flush() {
                flushes++
            }
        }
        // Replacing this static field makes CookieManager.getInstance hand the counting manager to
        // the activity.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", cookies)
        // Starting with cookies refused proves that the activity turned acceptance on.
        cookies.setAcceptCookie(false)
        val controller = launch()
        assertTrue(cookies.acceptCookie())
        assertEquals(listOf(true), thirdParty)
        controller.get().client().onPageFinished(controller.get().web(), home)
        // One flush for the finished page and one more on pause.
        assertEquals(1, flushes)
        controller.pause()
        assertEquals(2, flushes)
    }

    @Test
    fun pushTokenGoesToSiteWithSessionCookies_onceASession_afterPermission() {
        val site = SiteStandIn()
        // The property is cleared at the end so later tests in the process post to the default
        // endpoint.
        System.setProperty(ResultNotificationManager.ENDPOINT_PROPERTY, site.endpoint)
        val activity = launch().get()
        // Nothing may be posted before the permission answer.
        assertNull(site.registrations.poll(1, TimeUnit.SECONDS))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        val session = "session=" + UUID.randomUUID()
        // A random value ties the recorded registration to this run's session.
        CookieManager.getInstance().setCookie(home, session)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Granting starts the sync; the poll waits because the post runs on
        // ResultNotificationManager's own thread.
        val registration = site.registrations.poll(5, TimeUnit.SECONDS)!!
        assertEquals(session, registration.cookies)

        // A later page finish in the same session must not post again, since the token and cookies
        // are unchanged.
        activity.client().onPageFinished(activity.web(), signedIn)
        assertNull(site.registrations.poll(1, TimeUnit.SECONDS))
        System.clearProperty(ResultNotificationManager.ENDPOINT_PROPERTY)
        site.close()
    }
}
