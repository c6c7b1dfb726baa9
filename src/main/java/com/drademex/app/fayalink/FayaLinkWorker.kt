package com.drademex.app.fayalink

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * One uploader run, as [FayaLinkScheduler] enqueues it: a check-in first when its input
 * `checkIn` asks for one, then [FayaLink.upload].
 */
class FayaLinkWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val fayaLink = FayaLink.get(applicationContext)
        if (inputData.getBoolean("checkIn", false)) fayaLink.checkIn()
        return when (val result = fayaLink.upload()) {
            Uploader.Result.Done -> Result.success()
            Uploader.Result.Retry -> Result.retry()
            is Uploader.Result.RetryAfter -> {
                // WorkManager's backoff can't take the server's wait, so the next run is queued
                // behind this one with that delay.
                FayaLinkScheduler.uploadSoon(applicationContext, delaySeconds = result.seconds)
                Result.success()
            }
            // The server's wait is still running: the run queued with it will upload.
            null -> Result.success()
        }
    }
}
