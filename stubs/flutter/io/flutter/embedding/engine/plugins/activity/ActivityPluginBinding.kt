// Stand-in for the Flutter embedding's ActivityPluginBinding: the host keeps the listeners that a
// plugin adds and forwards the activity's results and new intents to them.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun deliverResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }

    fun deliverNewIntent(intent: Intent): Boolean = newIntentListeners.any { it.onNewIntent(intent) }
}
