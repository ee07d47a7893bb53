package com.pelderex.vespadiag.thirdparty

import activity.BaseActivity
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import appupdate.UpdateComponent
import appupdate.UpdateManager
import appupdate.UpdateManagerHolder
import appupdate.UpdateModule
import appupdate.UpdateService
import appupdate.UpdateTask
import com.google.android.gms.internal.measurement.g1
import com.pelderex.vespadiag.ui.ActMain
import common.AppPrefs
import common.TaskUtils
import playcore.ServiceLogger
import playerror.ServiceException
import playtask.CompletionSource
import playtask.PlayTask
import java.lang.ref.WeakReference

/**
 * Lifecycle aware object that handles in-app updates.
 **/
 class AppUpdate(main: ActMain) : DefaultLifecycleObserver {

    var activityRef: WeakReference<ActMain> = WeakReference(null)
    val updateListener: (Any?) -> Unit = {
        reset()
    }

    init {
        // Save off the main activity and register for lifecycle events
        activityRef = WeakReference(main)
        main.y.a(this)
    }

    override fun a(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun b(owner: LifecycleOwner) {
        // Do nothing
    }

    /**
     * Clearing updateChecking lets a later p call start a new check.
     */
    fun reset() {
        updateChecking = false
        activityRef.clear()
    }

    override fun g(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun h(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun j(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun p(owner: LifecycleOwner) {
        // Only process valid main activity events
        if(updateChecking || owner !is BaseActivity) return
        (owner as BaseActivity).y.f( this )

        // 0L means not yet loaded. With no stored "appUpdate" value the default 0 makes the
        // elapsed time large, so the check runs at once.
        if(lastUpdateCheck == 0L) {
            lastUpdateCheck = AppPrefs.prefs.getLong( "appUpdate", 0L )
        }
        val now = System.currentTimeMillis()
        val timeSinceLastCheck = (now - lastUpdateCheck)
        // Elapsed time is negative only when the stored time is ahead of the clock. The check is
        // then skipped and updateChecking stays false.
        if (timeSinceLastCheck < 0L) return
        // Set before the request so further p calls return early until reset runs.
        updateChecking = true

        val context: Context = g1.s()

        // Get the update manager instance
        val component: UpdateComponent = synchronized(UpdateManagerHolder::class.java) {
            if (UpdateManagerHolder.instance == null) {
                // Falls back to context itself when applicationContext is null.
                val applicationContext = context.applicationContext
                UpdateManagerHolder.instance = UpdateComponent(UpdateModule(applicationContext ?: context))
            }
            UpdateManagerHolder.instance
        }
        val appUpdateManager = component.managerProvider.provide() as UpdateManager
        val service = appUpdateManager.service
        val packageName = appUpdateManager.context.packageName
        val logger = UpdateService.logger
        val connector = service.connector

        // Request the update info of this package
        val appUpdateInfoTask: PlayTask
        // With no connector the result is an already failed task with code -9, so the completion
        // listener still runs reset.
        if (connector == null) {
            if (Log.isLoggable("PlayCore", 6)) {
                Log.e("PlayCore", ServiceLogger.formatMessage(logger.tag, "onError(%d)", arrayOf<Any>(-9)))
            }
            appUpdateInfoTask = TaskUtils.failedTask(ServiceException(-9))
        } else {
            logger.logCall("requestUpdateInfo(%s)", packageName)
            val source = CompletionSource()
            val request = UpdateTask(service, source, packageName, source)
            connector.handler().post(UpdateTask(connector, source, source, request))
            appUpdateInfoTask = source.task
        }

        // Resets on success and on failure, so updateChecking never stays true after a finished
        // request.
        appUpdateInfoTask.addCompleteListener {
            reset()
        }
    }

    companion object {
        var updateChecking: Boolean = false
        var lastUpdateCheck: Long = 0L
    }
}
