package com.telviren.haoli.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId

/** 每天零点后刷新小组件，并排下一次。 */
class WidgetAlarm : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Widgets.updateAll(context)
        schedule(context)
    }

    companion object {
        /** Millis after local midnight at which the refresh fires. */
        private const val AFTER_MIDNIGHT_MS = 5_000L

        /** Millis of the next refresh: just after the coming local midnight. */
        internal fun nextAt(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Long {
            val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            return today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() + AFTER_MIDNIGHT_MS
        }

        /** The same PendingIntent each time, so a new alarm replaces the last one. */
        fun schedule(context: Context) {
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(context, WidgetAlarm::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            context.getSystemService(AlarmManager::class.java)
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt(), pi)
        }
    }
}
