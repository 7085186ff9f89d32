package tech.ellavan.audiomaster

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import tech.ellavan.audiomaster.engine.Engine

/**
 * The engine's foreground service: an ongoing notification while the engine runs. Android hands
 * out the screen-capture projection only to an app with a mediaProjection foreground service, so a
 * capture grant is passed here and taken once the service is in the foreground.
 */
class EngineService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val grant = intent?.getParcelableExtra<Intent>(EXTRA_GRANT)
        val capture = grant != null || Engine.projection != null
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            if (capture) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        if (grant != null) {
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            Engine.projection = mpm.getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), grant)
            Engine.changed()
        }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Audio engine", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Routing audio")
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "engine"
        const val NOTIFICATION_ID = 1
        private const val EXTRA_CODE = "code"
        private const val EXTRA_GRANT = "grant"

        fun start(ctx: Context, resultCode: Int = 0, grant: Intent? = null) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, EngineService::class.java)
                .putExtra(EXTRA_CODE, resultCode).putExtra(EXTRA_GRANT, grant))
        }
    }
}
