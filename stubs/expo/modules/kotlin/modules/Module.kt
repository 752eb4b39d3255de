// Stand-in for the Expo runtime's module API, which runs only in an Expo app: a module, its app
// context, and what the host reads from a definition to call it by name.
package expo.modules.kotlin.modules

import android.content.Context
import java.util.concurrent.CompletableFuture

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleFunction(val async: Boolean, val body: (Array<out Any?>) -> Any?)

class ModuleDefinitionData(val name: String, val functions: Map<String, ModuleFunction>, val onDestroy: () -> Unit) {
  /** Sync on the caller's thread; async on a background thread, as a future. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = functions.getValue(name)
    if (!function.async) return function.body(args)
    return CompletableFuture.supplyAsync({ function.body(args) }) { Thread(it).apply { isDaemon = true }.start() }
  }
}
