package unnamed

import android.util.Log
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CleanupPolicy(val maxAgeMillis: Long) {
  companion object {
    val DEFAULT = CleanupPolicy(TimeUnit.DAYS.toMillis(1))
  }
}

/** Deletes the folder's files older than the policy allows; subfolders stay. */
class DirectoryPruner(private val folder: File) {
  fun prune(now: Date, policy: CleanupPolicy) {
    folder.listFiles()?.filter { it.isFile && now.time - it.lastModified() > policy.maxAgeMillis }?.forEach { it.delete() }
  }
}

enum class LogLevel(val priority: Int) { Debug(Log.DEBUG) }

enum class ErrorCode { None }

object LogEntryFormat {
  /** One line: time, level, code, message, then each optional field set. */
  fun build(message: String, code: ErrorCode, level: LogLevel, updateId: String?, assetId: String?, stacktrace: String?) =
    listOfNotNull(Instant.now(), level, code, message, updateId, assetId, stacktrace).joinToString(" ")
}

/** Writes lines to Android's log under a tag, or to a log file in a folder. */
class LogTarget(private val tag: String?, private val folder: File? = null) {
  constructor(folder: File) : this(null, folder)

  fun write(level: LogLevel, line: String) {
    if (tag != null) Log.println(level.priority, tag, line)
    folder?.let { File(it, "updates.log").appendText("$line\n") }
  }
}

class LogDispatcher(private val targets: List<LogTarget>) {
  fun log(level: LogLevel, entry: String, cause: Throwable?) {
    val line = if (cause == null) entry else "$entry ${Log.getStackTraceString(cause)}"
    targets.forEach { it.write(level, line) }
  }
}

/** The process's one updates host. */
object UpdatesHost {
  private val extraParams = ConcurrentHashMap<String, String>()

  fun fetchExtraParams() = extraParams.toMap()

  fun setExtraParam(key: String, value: String?) {
    if (value == null) extraParams.remove(key) else extraParams[key] = value
  }

  fun instance() = this
}
