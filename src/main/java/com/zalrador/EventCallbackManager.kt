package com.zalrador

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Hands node events to JavaScript. The native library calls [onEvent] with each event as JSON
 * text; it is emitted under [EVENT_NAME] through the context that LogosMessagingModule kept here.
 */
object EventCallbackManager {
    const val EVENT_NAME = "wakuEvent"

    /**
     * Volatile, so a context set from the module's thread is seen by onEvent on whatever thread
     * calls it.
     */
    @Volatile private var reactContext: ReactApplicationContext? = null

    fun setReactContext(context: ReactApplicationContext) {
        reactContext = context
    }

    @JvmStatic
    fun onEvent(event: String) {
        // Until setReactContext has run, reactContext is null and the event is silently dropped.
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(EVENT_NAME, event)
    }
}
