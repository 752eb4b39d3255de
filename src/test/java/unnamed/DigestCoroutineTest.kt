/*
 * Plain JUnit checks of the string digest and of the FileDataStore helpers. The temp file is
 * deleted first, so the store starts with no file.
 */
package unnamed

import expo.modules.crypto.CryptoModule
import expo.modules.crypto.a
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class DigestCoroutineTest {
  private val file = File.createTempFile("store", null).apply { delete() }
  private val store = FileDataStore(file)

  @Test
  fun digestsAString() = runBlocking {
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoModule().digestCoroutine(HashAlgorithm.SHA256, "abc", a.HEX))
  }

  @Test
  fun readOrRewriteReadsTheValueOrRewritesACorruptFile() = runBlocking {
    val data = Ref.ObjectRef<Any?>()
    val version = Ref.IntRef()
    store.readOrRewrite(data, version)
    // A missing file gives null, and the counter stands at 1 after this one call.
    assertEquals(null to 1, data.element to version.element)
    // This write takes version 2 and leaves the cache alone, so the next read's expected version
    // is 3.
    store.writeData("stored", false)
    store.readOrRewrite(data, version)
    assertEquals("stored" to 3, data.element to version.element)
    file.writeText("corrupt")
    data.element = "current"
    store.readOrRewrite(data, version)
    // A new store has no cache, so this reads the file and shows the corrupt content was replaced
    // by the current value.
    assertEquals("current", FileDataStore(file).readDataFromFile())
  }

  @Test
  fun transformAndWriteWritesOnlyAChangedValueAndCatchesMutation() = runBlocking {
    store.writeData(listOf("a"), true)
    assertEquals(listOf("a", "b"), store.transformAndWrite(Dispatchers.Default) { it as List<*> + "b" })
    assertEquals(listOf("a", "b"), FileDataStore(file).readDataFromFile())
    file.delete()
    // An unchanged value is not expected to be written, so the deleted file should stay absent.
    store.transformAndWrite(Dispatchers.Default) { it }
    @Suppress("UNCHECKED_CAST")
    assertThrows(IllegalStateException::class.java) { runBlocking { store.transformAndWrite(Dispatchers.Default) { (it as MutableList<Any>).add("c"); it } } }
    assertFalse(file.exists())
  }
}
