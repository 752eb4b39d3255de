/*
 * Collects a module's name, its functions keyed by name and a destroy hook through a builder
 * block, then freezes them into ModuleDefinitionData. Function entries run on the caller's thread,
 * while AsyncFunction entries are flagged so that call runs them on a background thread and
 * returns a future.
 */
package unnamed

import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ModuleFunction

/** Builds what the host reads: the name, the functions by name and the destroy hook. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  // Registering the same name twice keeps only the last body.
  private val functions = mutableMapOf<String, ModuleFunction>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) { this.name = name }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = ModuleFunction(false) { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = ModuleFunction(true) { body() }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    // Arguments are taken by position, so too few throws an index error only when the function is
    // called. The cast is unchecked, so a wrong type fails only where the body uses it.
    functions[name] = ModuleFunction(true) { body(it[0] as P0) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) {
    functions[name] = ModuleFunction(true) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

/** The host hands the code to JavaScript as `error.code`. */
class CodedException(val code: String, message: String) : RuntimeException(message)

object ModuleErrors {
  /**
   * Returns the exception rather than throwing it, so callers must throw the result.
   */
  fun codedError(code: String, message: String) = CodedException(code, message)
}
