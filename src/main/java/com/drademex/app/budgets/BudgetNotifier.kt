package com.drademex.app.budgets

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.drademex.app.MainActivity
import com.drademex.app.R
import java.time.Instant
import java.time.ZoneId

/**
 * Turns a fired threshold into an OS notification, one per budget.
 *
 * The old "budgets" channel is deleted and the alert channel is (re-)created at high importance
 * on every post.
 */
class BudgetNotifier(private val context: Context) : Notifier {

    /** Posts over any earlier notification for the same budget. */
    override fun notify(budget: Budget, threshold: Int, spent: Long, range: PeriodRange, now: Instant, zone: ZoneId, privacy: Boolean) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The "budgets" channel is deleted on every post, before the alert channel is created.
        nm.deleteNotificationChannel("budgets")
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Budgets", NotificationManager.IMPORTANCE_HIGH),
        )

        // The budget id is the request code, so each budget gets its own pending intent.
        val tap = PendingIntent.getActivity(
            context,
            budget.id.toInt(),
            Intent(context, MainActivity::class.java).putExtra("budgetId", budget.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The same body goes into the collapsed text and the BigTextStyle, so long text is still
        // readable when expanded.
        val body = AlertText.text(budget, threshold, spent, range, now, zone, privacy)

        // TAG plus the id is the notification key. A later alert for the same budget replaces the
        // earlier one. Ids are cut to Int here and in the request code, so ids that differ by a
        // multiple of 2^32 share one notification.
        nm.notify(
            TAG,
            budget.id.toInt(),
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(AlertText.title(budget, threshold, spent))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build(),
        )
    }

    companion object {
        const val CHANNEL = "budget_alerts"
        const val QUIET_CHANNEL = "budgets"
        const val TAG = "budget"
    }
}
