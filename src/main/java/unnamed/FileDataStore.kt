package unnamed

import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class DataCorruptedException(cause: Throwable) : IOException(cause)

/** One Java-serializable value stored in a file. */
class FileDataStore(private val file: File) {
  /** The hash is taken here, so a later change in place shows. */
  class State(val value: Any?) {
    val storedHash = value?.hashCode() ?: 0
  }

  class VersionCoordinator {
    private var version = 0

    @Synchronized
    fun incrementVersion() = ++version
  }

  private val versions = VersionCoordinator()
  private var cached: State? = null

  fun versionCoordinator() = versions

  /** The stored value, or null when there is no file yet. */
  fun readDataFromFile(): Any? {
    if (!file.exists()) return null
    return try {
      ObjectInputStream(file.inputStream()).use { it.readObject() }
    } catch (e: Exception) {
      throw DataCorruptedException(e)
    }
  }

  /** Returns the new version. */
  fun writeData(value: Any?, updateCache: Boolean): Int {
    ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
    if (updateCache) cached = State(value)
    return versions.incrementVersion()
  }

  /** The cached state if useCache and there is one, else the file's, then cached. */
  fun readState(useCache: Boolean) = cached?.takeIf { useCache } ?: State(readDataFromFile()).also { cached = it }
}
