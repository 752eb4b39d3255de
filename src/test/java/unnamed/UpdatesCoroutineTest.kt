/*
 * Robolectric checks of the updates calls on the app's files folder, which UpdatesModule's a()
 * returns. They cover pruning by age and reading extra params together with the log line that call
 * writes.
 */
package unnamed

import expo.modules.updates.UpdatesModule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdatesCoroutineTest {
  private val updates = UpdatesModule(RuntimeEnvironment.getApplication())
  private val files = updates.a().filesDir

  @Test
  fun pruneDeletesOnlyFilesOlderThanADay() = runBlocking {
    // With the one-day default the cutoff is now minus 86,400,000 ms. The files sit a minute
    // either side of it, so fresh survives as long as the prune runs within that minute.
    val dayAgo = System.currentTimeMillis() - CleanupPolicy.DEFAULT.maxAgeMillis
    val old = File(files, "old").apply { writeText(""); setLastModified(dayAgo - 60_000) }
    val fresh = File(files, "fresh").apply { writeText(""); setLastModified(dayAgo + 60_000) }
    // A folder far past the cutoff is kept, because DirectoryPruner deletes only files.
    val folder = File(files, "folder").apply { mkdir(); setLastModified(0) }
    updates.pruneUpdatesDirectory()
    assertEquals(listOf(false, true, true), listOf(old, fresh, folder).map { it.exists() })
  }

  @Test
  fun loadExtraParamsReturnsTheParamsAndLogsTheCall() = runBlocking {
    UpdatesHost.instance().setExtraParam("channel", "beta")
    assertEquals(mapOf("channel" to "beta"), updates.loadExtraParams())
    // LogEntryFormat puts the time first, so only the end of the line is compared. The null
    // optional fields add nothing after the message.
    val entry = "Debug None Called getExtraParamsAsync"
    assertTrue(ShadowLog.getLogsForTag("dev.expo.updates").single().msg.endsWith(entry))
    // The file copy of the line ends with the newline that LogTarget appends.
    assertTrue(File(files, "updates.log").readText().endsWith("$entry\n"))
  }
}
