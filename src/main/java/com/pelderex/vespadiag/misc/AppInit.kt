package com.pelderex.vespadiag.misc

import android.content.Context
import androidx.startup.Initializer
import kotlinx.coroutines.launch
import app.util.AppHolder

/**
 * Used by Jetpack App Startup to initialise the app early.
 */
class AppInit : Initializer<Unit> {
    /**
     * @return an empty list, no other initializers need to run first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        emptyList()

    /**
     * Starts the background startup work.
     */
    override fun create(context: Context): Unit {
        // Needs AppHolder.secondaryTask, which MyApp.attachBaseContext sets before providers run.
        // Otherwise the property is read before assignment.
        AppHolder.secondaryTask.launch {
        }
        return Unit
    }
}
