/*
 * Posts the Firebase Messaging push token as a form field to an HTTP endpoint, with the session's
 * cookies sent as the Cookie header. syncPushToken asks for the token, then posts it on one
 * background thread unless that exact token and cookie pair was already accepted.
 */
package com.velvaria.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** Sends this device's push token, with the signed-in session's cookies, to the site, which notifies results. */
object ResultNotificationManager {
    /** System property that points the sync at another endpoint than the site's own. */
    const val ENDPOINT_PROPERTY = "velvaria.push_token_endpoint"
    private const val DEFAULT_ENDPOINT = "https://app-home.example/api/push-token"
    /**
     * One thread runs every token callback, so lastSent is read and written by one callback at a
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var lastSent: String? = null

    fun syncPushToken(context: Context, cookies: String?) {
        if (cookies.isNullOrBlank()) {
            return
        }
        FirebaseMessaging.getInstance().token.addOnSuccessListener(executor) { token ->
            val sent = "$token\n$cookies"
            // lastSent changes only after a 2xx reply, so a failed post is tried again on the next
            // call with the same pair.
            if (sent != lastSent && post(token, cookies)) {
                lastSent = sent
            }
        }
    }

    private fun post(token: String, cookies: String): Boolean {
        // Read on every post, so setting the property later sends later posts to the new endpoint.
        val endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Cookie", cookies)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray()) }
            connection.responseCode in 200..299
        } catch (_: IOException) {
            false
        } finally {
            connection.disconnect()
        }
    }
}
