package com.drademex.app.fayalink

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Schedules the FayaLink uploader.
 */
object FayaLinkScheduler {
    private const val PERIODIC = "fayalink-periodic"
    private const val UPLOAD = "fayalink-upload"

    private val online = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Enqueues one uploader run once there is a network. Runs are appended to
     * a single unique work chain, so only one uploader runs at a time.
     * [checkIn] is handed to the worker as input data.
     */
    fun uploadSoon(context: Context, delaySeconds: Long = 0, checkIn: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<FayaLinkWorker>()
            .setConstraints(online)
            .setInputData(workDataOf("checkIn" to checkIn))
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // A new run waits behind any queued one. If the chain's earlier work failed or was
        // cancelled, the chain is replaced, so the new run is not failed along with it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun cancelPeriodic(context: Context) {
        // This only cancels the periodic name. Runs queued by uploadSoon are left in place.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }

}
