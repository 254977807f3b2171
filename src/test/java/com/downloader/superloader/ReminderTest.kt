/*
 * Checks the reminder alarm end to end. Setting up MainActivity1 must schedule a repeating wake-up
 * alarm every 6 hours, first at 18:00. Firing that alarm's PendingIntent must post one
 * notification whose text begins with an entry of notify_string_array and which opens
 * SplashActivity. A broadcast to AlarmReceiver with any other action must post nothing.
 */
package com.downloader.superloader

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.downloader.superloader.activity.SplashActivity
import com.downloader.superloader.alarm.AlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both tests read this shadow, and only after the main looper has run the receiver.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun alarmAtSixEveryPostsAReminderThatOpensTheSplash() {
        Robolectric.buildActivity(MainActivity1::class.java).setup()
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.interval)
        // Calendar uses the default time zone, so 18 and 0 mean 18:00 local time.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, at.get(Calendar.MINUTE))

        // Sending the PendingIntent only queues the broadcast; idling the main looper runs the
        // receiver. single() then fails if there are zero notifications or more than one.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val notification = notifications.allNotifications.single()
        val text = shadowOf(notification).contentText.toString()
        // startsWith lets the text carry more after the array entry; the text is also the failure
        // message.
        assertTrue(text, app.resources.getStringArray(R.array.notify_string_array).any { text.startsWith(it) })
        assertEquals(
            SplashActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )
    }

    @Test
    fun otherActionsPostNothing() {
        // The explicit class reaches AlarmReceiver whatever the action is, so only the action
        // "other" is under test.
        app.sendBroadcast(Intent("other").setClass(app, AlarmReceiver::class.java))
        ShadowLooper.idleMainLooper()
        assertEquals(0, notifications.size())
    }
}
