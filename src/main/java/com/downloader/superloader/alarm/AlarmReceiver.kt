/*
 * Turns a broadcast carrying the timer action into a status-bar notification, with text picked at
 * random from a string-array resource. AlarmScheduler sends that action from a repeating alarm.
 * Tapping the notification opens SplashActivity. On API 26 and above, a channel is registered
 * first and the platform builder is used; below that, NotificationCompat is used. Both paths post
 * under id 1, so each alarm replaces the previous notification.
 */
package com.downloader.superloader.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.downloader.superloader.R
import com.downloader.superloader.activity.SplashActivity
import java.util.Random

/**
 * Alarm receiver
 *
 */
class AlarmReceiver : BroadcastReceiver() {

    private var notificationManager: NotificationManager? = null
    lateinit var notify: Array<String>
    lateinit var mRandom: Random
    override fun onReceive(context: Context, intent: Intent) {
        // Reloaded on every broadcast; the array must hold at least three entries because indexes
        // 0 to 2 are extended below.
        notify = context.resources.getStringArray(R.array.notify_string_array)
        notify[0] = notify[0] + fromCodePoint(0x1F60D)
        notify[1] = notify[1] + context.getString(R.string.hot)
        notify[2] = notify[2] + fromCodePoint(0x1F61A)
        mRandom = Random()
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
        // For any other action the array and bitmap are still prepared, then the bitmap is
        // recycled and no notification is posted.
        if (intent.action == getTimerAction()) {
            Log.d("alarm_receiver", "定时闹钟")

            val resultIntent = Intent(context, SplashActivity::class.java)
            val resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "channel_1", "123", NotificationManager.IMPORTANCE_LOW)
                // Registering an existing channel id again does not add a second channel, so
                // repeating this on each alarm still leaves one.
                notificationManager!!.createNotificationChannel(notificationChannel)

                val builder = Notification.Builder(context, "channel_1")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(bitmap)
                    .setContentText(notify[mRandom.nextInt(notify.size)])
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .build()
                notificationManager!!.notify(1, builder)
            } else {
                val builder = NotificationCompat.Builder(context)
                builder.setSmallIcon(R.drawable.notification_icon)
                builder.setLargeIcon(bitmap)
                builder.setContentText(notify[mRandom.nextInt(notify.size)])
                builder.setAutoCancel(true)
                builder.setOngoing(true)
                builder.setContentIntent(resultPendingIntent)
                notificationManager!!.notify(1, builder.build())
            }
        }

        bitmap.recycle()
    }

    /**
     * Character.toChars yields a surrogate pair for code points above 0xFFFF, such as the emoji
     * appended above.
     */
    fun fromCodePoint(unicode: Int): String = String(Character.toChars(unicode))

    companion object {

        // Shared with AlarmScheduler through getTimerAction, so sender and receiver agree on the
        // broadcast action.
        private var timerAction = "com.e_eduspace.TIMER_ACTION"
        fun getTimerAction(): String = timerAction
    }
}
