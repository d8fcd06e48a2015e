// Stand-in for Expo's exceptions (Expo can't be built here): only what the module throws.
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The React context has been lost")
}
