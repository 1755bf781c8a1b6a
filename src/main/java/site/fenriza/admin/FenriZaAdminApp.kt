/*
 * Sets up the process-wide pieces the app needs before any screen opens: a low-importance
 * notification channel and the shared CoreClient, which is started at once. The companion object
 * holds the Application instance and the client so that other code can reach them without a
 * Context.
 */
package site.fenriza.admin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import site.fenriza.admin.data.CoreClient

/**
 * Application class for FenriZa Admin Android.
 * Registers the BotX-Plus notification channel and initialises the singleton CoreClient.
 */
class FenriZaAdminApp : Application() {

    companion object {
        const val CHANNEL_ID = "fenriza_botx_daemon"

        /**
         * Assigned only in onCreate, so reading it any earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: FenriZaAdminApp
            private set

        // Lazy singleton, created on first access
        val coreClient: CoreClient by lazy { CoreClient() }

        val baseUrl: String = System.getProperty("fenriza.url", "https://fenriza.site")
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so code run by the following calls can already read instance.
        instance = this
        createNotificationChannel()

        // Automatically launch the local BotX daemon on app start
        coreClient.start()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FenriZa BotX-Plus WhatsApp",
            NotificationManager.IMPORTANCE_LOW,  // Low — no sound/vibration, just a persistent icon
        ).apply {
            description = "Mantiene activo el motor BotX-Plus para notificaciones de pedidos y entregas"
            setShowBadge(false)
        }
        // If the service lookup returns null, no channel is created and the failure is not
        // reported.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
