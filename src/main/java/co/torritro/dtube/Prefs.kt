package co.torritro.dtube

import android.content.Context
import android.content.SharedPreferences

/**
 * The pairing credentials and a cursor into the notification feed.
 */
class Prefs(context: Context) {

    /**
     * applicationContext, so a Prefs never holds an activity.
     */
    private val store = context.applicationContext.getSharedPreferences("dtube", Context.MODE_PRIVATE)

    val deviceId: String? get() = store.getString(KEY_DEVICE_ID, null)
    val token: String? get() = store.getString(KEY_TOKEN, null)

    /** Cursor the next poll of the notification feed starts after; null sends no cursor. */
    var cursor: String?
        get() = store.getString(KEY_CURSOR, null)
        set(value) = store.edit().putString(KEY_CURSOR, value).apply()

    /**
     * Stores a pairing. A different account has its own cursor, so the old one is discarded
     * rather than left to skip over the new account's notifications.
     */
    fun saveCredentials(deviceId: String, token: String): Boolean {
        // Unchanged credentials keep the cursor, so pairing the same device again does not replay
        // old notifications.
        if (deviceId == this.deviceId && token == this.token) return false
        // One edit, so the new pairing and the cursor reset are written together.
        store.edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_TOKEN, token)
            .remove(KEY_CURSOR)
            .apply()
        return true
    }

    private companion object {
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_TOKEN = "token"
        const val KEY_CURSOR = "cursor"
    }
}
