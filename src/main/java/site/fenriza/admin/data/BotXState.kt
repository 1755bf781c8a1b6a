/*
 * Holds a serializable status snapshot with connection flag, phone and name, dispatch and error
 * counts, uptime in seconds and a pause flag.
 */
package site.fenriza.admin.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; paused has no SerialName, so
 * its key is the property name.
 */
@Serializable
data class BotXState(
    @SerialName("wa_connected") val waConnected: Boolean = false,
    @SerialName("wa_phone") val waPhone: String = "",
    @SerialName("wa_name") val waName: String = "",
    @SerialName("total_dispatched") val totalDispatched: Int = 0,
    @SerialName("total_errors") val totalErrors: Int = 0,
    @SerialName("uptime_sec") val uptimeSec: Long = 0,
    val paused: Boolean = false
)
