/*
 * On each start command the service either handles the stop action or updates the screen-share
 * flag, then checks microphone permission and posts an ongoing notification. That notification
 * promotes the service to foreground with the microphone type, plus media projection while the
 * flag is set. The Disconnect action, task removal and destruction all go through
 * voiceRoomManager.
 */
package works.orbita.comunidade

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Mantém a sessão de voz viva em segundo plano e oferece desconexão pela notificação. */
class VoiceCallService : Service() {
    companion object {
        /**
         * Sent by the notification's Disconnect action back to this service. It leaves the room
         * without reposting.
         */
        const val ACTION_STOP = "works.orbita.comunidade.STOP_VOICE"
        const val ACTION_ENABLE_SCREEN_SHARE = "works.orbita.comunidade.ENABLE_SCREEN_SHARE"
        const val ACTION_DISABLE_SCREEN_SHARE = "works.orbita.comunidade.DISABLE_SCREEN_SHARE"
        /**
         * Text for the notification body; when it is missing, "Comunidade Órbita" is used.
         */
        const val EXTRA_CHANNEL = "channel_name"
        private const val CHANNEL = "orbita_voice"
        private const val VOICE_NOTIFICATION = 4021
    }

    /**
     * Kept across start commands, and changed only by the enable and disable actions.
     */
    private var screenShareForeground = false

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Chamadas de voz", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls through and just reposts the notification.
        when (intent?.action) {
            ACTION_STOP -> {
                disconnectAndStop()
                return START_NOT_STICKY
            }
            ACTION_ENABLE_SCREEN_SHARE -> screenShareForeground = true
            ACTION_DISABLE_SCREEN_SHARE -> screenShareForeground = false
        }
        // Without RECORD_AUDIO the service stops instead of entering the foreground.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Request codes 1 and 2 keep the two PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val disconnect = PendingIntent.getService(
            this,
            2,
            Intent(this, VoiceCallService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Voz conectada")
            .setContentText(intent?.getStringExtra(EXTRA_CHANNEL) ?: "Comunidade Órbita")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "Desconectar", disconnect)
            .build()
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // O microfone entra somente depois da permissão em tempo de execução.
            @Suppress("InlinedApi")
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                // A later start after ACTION_DISABLE_SCREEN_SHARE reposts with the microphone type
                // only.
                if (screenShareForeground) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        } else 0
        try {
            ServiceCompat.startForeground(
                this,
                VOICE_NOTIFICATION,
                notification,
                serviceType,
            )
        } catch (e: SecurityException) {
            // If the system refuses the foreground start, this start ID is stopped rather than
            // crashing.
            stopSelf(startId)
        }
        // The system does not recreate the service after the process is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Swiping the app away from recents ends the call.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        disconnectAndStop()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        val manager = (application as OrbitaApplication).voiceRoomManager
        // Leaves only if still in a channel, because disconnectAndStop may already have left.
        // Audio is released in either case.
        if (manager.state.value.channelId != null) manager.leave()
        manager.ensureSystemAudioReleased()
        super.onDestroy()
    }

    private fun disconnectAndStop() {
        (application as OrbitaApplication).voiceRoomManager.leave()
        // Removes the notification before the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
