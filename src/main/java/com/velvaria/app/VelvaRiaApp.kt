package com.velvaria.app

import android.app.Application

class VelvaRiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        coldStartSplashPending = true
    }

    companion object {
        private var coldStartSplashPending = false

        /** True once after each process start: only the first launch shows the splash. */
        fun consumeColdStartSplash(): Boolean {
            val pending = coldStartSplashPending
            coldStartSplashPending = false
            return pending
        }
    }
}
