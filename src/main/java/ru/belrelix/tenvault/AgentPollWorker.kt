/*
 * Runs as a WorkManager job that asks AgentClient for pending agent requests. If that call throws,
 * the job asks to be retried. If requests are pending, it posts a single high-priority
 * notification, either naming the one request or giving the count.
 */
package ru.belrelix.tenvault

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Фоновый опрос ожидающих запросов агентов. */
class AgentPollWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val pending = try {
            AgentClient.listPending(applicationContext)
        } catch (e: Exception) {
            // Retrying lets WorkManager back off and run the job again after a network or server
            // failure.
            return Result.retry()
        }
        if (pending.isEmpty()) return Result.success()

        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel("tenvault_agents", "Запросы агентов",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Запросы секретов от ИИ-агентов"
        }
        // The channel is created on every run; creating a channel again with the same id does not
        // make a duplicate.
        nm.createNotificationChannel(ch)

        val first = pending.first()
        // With one request the text names its agent and secret; with three it reads "Запросов:
        // 3…".
        val text = if (pending.size == 1)
            "${first.agent} просит секрет «${first.secret}"
        else
            "Запросов: ${pending.size}. Откройте TenVault, чтобы разрешить"

        val n = NotificationCompat.Builder(applicationContext, "tenvault_agents")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("TenVault: нужен секрет")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, a later run replaces the earlier notification instead of adding
        // another.
        nm.notify(4201, n)
        return Result.success()
    }
}
