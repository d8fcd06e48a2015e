// Stand-in for Expo's Module base class (Expo can't be built here).
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinition

    /** Hands the event to whoever listens on the JS side. */
    fun sendEvent(name: String, body: Bundle?) = appContext.emit(name, body)
}
