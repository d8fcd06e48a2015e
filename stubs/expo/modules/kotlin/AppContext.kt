// Stand-in for Expo's AppContext (Expo and React Native can't be built here): it holds the
// React context and does the bridge's part of installing a module and handing its events to JS.
package expo.modules.kotlin

import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(
    /** Null once the React context is gone. */
    var reactContext: Context?,
) {
    private val listeners = mutableListOf<(String, Bundle?) -> Unit>()

    /** What JS would subscribe to: every event that a module sends. */
    fun addEventListener(listener: (String, Bundle?) -> Unit) {
        listeners += listener
    }

    internal fun emit(name: String, body: Bundle?) = listeners.toList().forEach { it(name, body) }

    /** Installs [module] as the host does when it loads it: builds its definition and runs OnCreate. */
    fun install(module: Module): ModuleDefinition {
        module.appContext = this
        return module.definition().also { it.run("OnCreate") }
    }
}
