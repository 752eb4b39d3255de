/*
 * Suspend helpers: one forwards a string digest to the crypto module; the others load a
 * FileDataStore value with a version bump, or transform its state and persist the result.
 */
package unnamed

import expo.modules.crypto.CryptoModule

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

suspend fun CryptoModule.digestCoroutine(algorithm: HashAlgorithm,data: String,encoding: expo.modules.crypto.a): String {
    return this.digestStringAsync(algorithm, data, encoding)
}

// Reads the stored value and bumps the version; if the stored data is corrupt, the current value is written back instead.
suspend fun FileDataStore.readOrRewrite(data: Ref.ObjectRef<Any?>, version: Ref.IntRef) {
    try {
        data.element = readDataFromFile()
        version.element = versionCoordinator().incrementVersion()
    } catch (e: DataCorruptedException) {
        version.element = writeData(data.element, true)
    }
}

suspend fun FileDataStore.transformAndWrite(context: CoroutineContext, transform: suspend (Any?) -> Any?): Any? {
    val current = readState(true)
    val newData = withContext(context) { transform(current.value) }
    // Fails if the value read earlier was mutated in place, detected by its hash no longer
    // matching the stored hash.
    check((current.value?.hashCode() ?: 0) == current.storedHash) {
        "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
    }
    // Equal results skip the write, but newData is returned either way.
    if (current.value != newData) {
        writeData(newData, true)
    }
    return newData
}
