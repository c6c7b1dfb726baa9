// Stand-in for what lets WorkManager's work run on a phone (JobScheduler, the network coming up),
// which Robolectric never does: WorkManager runs as work-testing's test instance, where enqueued
// work waits until runDue() takes its constraints as met. Host.launch installs it.
package com.drademex.host

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID

object Work {
    /** A fresh, empty WorkManager in place of the one the startup provider made. */
    fun install(context: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    /**
     * Runs each enqueued piece of work once, and the work it unblocks, as if the network were up;
     * work whose initial delay is still running stays enqueued. Answers what ran, as it ended.
     */
    fun runDue(context: Context): List<WorkInfo> {
        val manager = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val ran = LinkedHashSet<UUID>()
        while (true) {
            val due = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().filter { it.id !in ran }
            if (due.isEmpty()) break
            for (work in due) {
                ran += work.id
                driver.setAllConstraintsMet(work.id)
            }
        }
        return ran.mapNotNull { manager.getWorkInfoById(it).get() }
    }
}
