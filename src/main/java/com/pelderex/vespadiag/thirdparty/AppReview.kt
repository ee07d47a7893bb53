package com.pelderex.vespadiag.thirdparty

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.measurement.g1
import common.AppPrefs
import common.TaskUtils
import playcore.ServiceLogger
import playerror.ServiceException
import playtask.CompletionSource
import playtask.PlayTask
import review.ReviewClient
import review.ReviewRequest
import review.ReviewService
import reviewconnection.ReviewTask
import reviewerror.ReviewErrorCodes
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Lifecycle aware object that handles requesting a review from the user.
 */
class AppReview : DefaultLifecycleObserver {

    /**
     * Cleared on j, when the week has not passed, and once the review task completes. Reading it
     * before it is assigned throws.
     */
    lateinit var activityRef: WeakReference<*>

    override fun a(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun b(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun g(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun h(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun j(owner: LifecycleOwner) {
        activityRef.clear()
    }

    override fun p(owner: LifecycleOwner) {
        // reviewRequested lives in the companion, so once it is set every later p call returns
        // here for the rest of the process.
        if (reviewRequested) return
        // 0L means not yet loaded. With no stored "appReview" value the default is now, so the
        // week is counted from this first load.
        if(lastReviewTime == 0L) {
            lastReviewTime = AppPrefs.prefs.getLong("appReview", System.currentTimeMillis())
        }

        // Wait a week after the stored review time
        val now = System.currentTimeMillis()
        // 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week.
        if((now - lastReviewTime) < 604800000L) {
            activityRef.clear()
            return
        }

        var manager = reviewManager
        if(manager == null) {
            val context: Context = g1.s()
            val applicationContext = context.applicationContext
            manager = ReviewClient(ReviewService(applicationContext ?: context))
            reviewManager = manager
        }

        // Set before the request is made, so a request that fails also counts and is not retried.
        reviewRequested = true

        // Request the review flow
        val service = manager.service
        val packageName = service.packageName
        val logger = ReviewService.logger
        logger.log("requestInAppReview (%s)", packageName)
        val connector = service.connector
        val reviewTask: PlayTask
        // With no connector the result is an already failed task with error -1, so the completion
        // listener below still runs.
        if (connector == null) {
            if (Log.isLoggable("PlayCore", 6)) {
                Log.e("PlayCore", ServiceLogger.format(logger.tag,
                    "Play Store app is either not installed or not the official version", arrayOf<Any>()))
            }
            val errorCode = -1
            val message = String.format(Locale.getDefault(), "Review Error(%d): %s", errorCode,
                if (!ReviewErrorCodes.names.containsKey(errorCode)) ""
                else ReviewErrorCodes.names[errorCode] +
                    " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" +
                    ReviewErrorCodes.anchors[errorCode] + ")")
            reviewTask = TaskUtils.failedTask(ServiceException(Status(-1, message, null, null)))
        } else {
            val source = CompletionSource()
            val request = ReviewRequest(service, source, source)
            connector.handler().post(ReviewTask(connector, source, source, request))
            reviewTask = source.task
        }

        // Runs on success and on failure, so the activity reference is always dropped once the
        // request ends.
        reviewTask.addCompleteListener {
            activityRef.clear()
        }
    }

    /**
     * Shared by all instances, so the wait and the one-request limit apply across activities.
     */
    companion object {
        var reviewManager: ReviewClient? = null
        var reviewRequested: Boolean = false
        var lastReviewTime: Long = 0L
    }
}
