/*
 * Stores the application context at process start in a companion property that only this class can
 * set.
 */
package com.example.quadroplayer

import android.app.Application
import android.content.Context

class QuadroApplication : Application() {

    companion object {
        /**
         * Set in onCreate, before any activity or HTTP request can read it.
         */
        lateinit var appContext: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        appContext = applicationContext
    }
}
