/*
 * Writes info-level messages to Android's log under one fixed tag.
 */
package logging

import android.util.Log

object AppLog {
    private const val TAG = "AppLog"

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
