/*
 * Stand-in for React Native's native bridge (fbjni and soloader), which can't load on the JVM:
 * Arguments hands out the bridge's Java-only array instead of the native one.
 */
package loam.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.WritableArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
