/*
 * Sets a repeating wake-up alarm that sends the timer-action broadcast straight to AlarmReceiver.
 * It first fires at the given hour and minute today, then every interval milliseconds.
 */
package com.downloader.superloader.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.Calendar

object AlarmScheduler {
    fun scheduleRepeating(context: Context, hour: Int, minute: Int, interval: Long) {
        val calendar = Calendar.getInstance()
        calendar.apply {
            // If that hour and minute have already passed today, the start time lies in the past
            // and the alarm fires at once.
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
        }
        val intent = Intent()
        intent.action = AlarmReceiver.getTimerAction()//访问到AlarmReceiver中共有的静态方法获取定时的Action
        intent.component = ComponentName("com.downloader.superloader", "com.downloader.superloader.alarm.AlarmReceiver")
        // The same request code and intent each time mean a later call replaces the earlier alarm.
        val sender = PendingIntent.getBroadcast(context, 0, intent, 0)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, interval, sender)
    }
}
