/*
 * Suspend extensions on UpdatesModule: one prunes its files directory using the current time and
 * default cleanup policy; the other logs a debug entry, then returns UpdatesHost's extra params.
 */
package unnamed

import expo.modules.updates.UpdatesModule

import java.util.Date

suspend fun UpdatesModule.pruneUpdatesDirectory() {
      DirectoryPruner(this.a().filesDir).prune(Date(), CleanupPolicy.DEFAULT)
    }

suspend fun UpdatesModule.loadExtraParams(): Any? {
      val filesDir = this.a().filesDir
      val logger = LogDispatcher(listOf(LogTarget("dev.expo.updates"), LogTarget(filesDir)))
      logger.log(LogLevel.Debug, LogEntryFormat.build("Called getExtraParamsAsync", ErrorCode.None, LogLevel.Debug, null, null, null), null)
      return UpdatesHost.instance().fetchExtraParams()
    }
