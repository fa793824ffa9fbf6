/*
 * Invisible pass-through activity that shrinks its window to one pixel and reads a kind tag from
 * the "data" extra and a nested Intent from the "intent" extra. It hands that Intent to the
 * matching start action, which launches a service or an activity. Any exception during dispatch is
 * printed and swallowed. Every path ends in finish, so the activity never stays open after
 * onCreate.
 */
package com.lorrarix.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import com.lorrarix.util.LogUtil

class SdkEmptyActivity : Activity() {
    /**
     * Incremented once per onCreate and read nowhere in this class.
     */
    public var taskNum = 0

    companion object {
        const val TAG = "EmptyActivity"
        const val KEY_TYPE = "type"
        const val KEY_DATA = "data"
        const val DATA_SERVICE = "service"
        const val DATA_ACTIVITY = "activity"
        const val DATA_ASR = "asr"
        const val KEY_CLASS = "class"
        const val KEY_COMPONENT = "component"
        const val KEY_INTENT = "intent"
        const val REQUEST_ASR = 1

        const val TYPE_ZING_MP3 = 0X01
        const val TYPE_GOOGLE_MAP = 0X02
        const val TYPE_YOUTUBE = 0X03
        const val TYPE_SPOTIFY = 0X04
        const val TYPE_GOOGLE_MAP_INTENT_URI = 0X05
        const val TYPE_WAZE_MAP = 0X06
        const val TYPE_YANDEX_MUSIC = 0X07
        const val TYPE_EDITION = 0X08
        const val TYPE_NAVITEL = 0X09
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")


        super.onCreate(savedInstanceState)
        // Shrink the window to a single invisible pixel in the top-left corner
        window.setGravity(Gravity.LEFT or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
        taskNum++
        val intent = intent
        if (intent != null) {
            try {
                // The kind tag comes from KEY_DATA, not KEY_TYPE, and an absent or unknown value
                // falls to the else branch.
                val type = intent.getStringExtra(KEY_DATA)
                // This shadows the activity's intent, so from here on intent means the nested
                // Intent to launch, which may be null.
                val intent = intent.getParcelableExtra<Intent>(KEY_INTENT)
                when (type) {
                    DATA_SERVICE -> {
                        // A missing nested Intent throws into the catch below, so the failure is
                        // only printed and the activity still finishes.
                        if (intent == null) {
                            throw NullPointerException()
                        }
                        val action = StartServiceAction(intent)
                        action.invoke()
                    }
                    DATA_ACTIVITY -> {
                        if (intent == null) {
                            throw NullPointerException()
                        }
                        val action = StartActivityAction(intent)
                        action.invoke()
                    }
                    DATA_ASR -> {
                        Log.d(TAG, "onCreate: REQUEST_ASR = $REQUEST_ASR")
                        if (intent == null) throw NullPointerException()
                        // The ASR Intent is started directly here because StartAsrAction.invoke
                        // does nothing and returns false.
                        startActivity(intent)
                        val action = StartAsrAction(intent)
                        action.invoke()
                    }
                    else -> {
                        finish()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs after every branch, including thrown exceptions, so the one-pixel window is
                // closed in all cases.
                finish()
            }
        } else {
            LogUtil.d(TAG, "on onCreate")
            finish()
        }
    }
}
