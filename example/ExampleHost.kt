/*
 * Runs the module's host side under Robolectric as one walkthrough, printing each result.
 * loadModule fakes an enabled adapter with one bonded device and grants the scan and connect
 * permissions before the module gets its AppContext. The test then calls the printer functions by
 * name through the built definition, where invoke blocks on the Future that async functions
 * return. written reads the module's private sockets map by reflection and drains what the fake
 * socket received. The same run then exercises the digest, the file store and the updates calls in
 * turn.
 */
package unnamed

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import expo.modules.crypto.CryptoModule
import expo.modules.crypto.a
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.updates.UpdatesModule
import java.io.File
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Calls a function by name, waiting for an async one. */
fun ModuleDefinitionData.invoke(name: String, vararg args: Any?) = call(name, *args).let { if (it is Future<*>) it.get() else it }

/** The bytes that reached the address's socket. */
fun BluetoothPrinterModule.written(address: String): List<Byte> {
  // The field is found by its name "sockets", so renaming it in BluetoothPrinterModule breaks this
  // helper at run time rather than at compile time.
  val sockets = javaClass.getDeclaredField("sockets").apply { isAccessible = true }.get(this) as Map<*, *>
  // With no connection for the address the entry is null and this cast throws.
  val sink = shadowOf(sockets[address] as BluetoothSocket).outputStreamSink
  // Reading drains the sink, so each call returns only the bytes written since the previous call,
  // and the write test relies on this between its slices.
  return ByteArray(sink.available()).also { sink.read(it) }.toList()
}

const val PRINTER = "00:11:22:33:44:55"

/** Loads the module with Bluetooth on and one paired printer. */
fun loadModule(app: Application): BluetoothPrinterModule {
  // The name and bonded state set here are what getBondedDevices is expected to report for this
  // device.
  val printer = ShadowBluetoothDevice.newInstance(PRINTER)
  shadowOf(printer).apply { setName("Printer"); setBondState(BOND_BONDED) }
  shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).apply { setEnabled(true); setBondedDevices(setOf(printer)) }
  shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
  // appContext is lateinit in Module, so it must be set before any function that reads it runs.
  return BluetoothPrinterModule().apply { appContext = AppContext(app) }
}

/** Does the host's part, then calls each helper. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() = runBlocking {
    val app = RuntimeEnvironment.getApplication()
    val module = loadModule(app)
    val definition = module.definition()
    // Errors thrown inside an async function surface here as an ExecutionException from the
    // Future's get.
    fun call(name: String, vararg args: Any?) = println("$name: ${definition.invoke(name, *args)}")
    val text = byteArrayOf(0x1b, 0x40) + "Hello, printer\n".toByteArray()
    call("isSupported")
    call("getBondedDevices")
    call("connect", PRINTER)
    // Offset 0 and text.size send the whole array.
    call("write", PRINTER, text, 0, text.size)
    println("on the socket: ${module.written(PRINTER)}")
    call("isConnected", PRINTER)
    call("disconnect", PRINTER)
    definition.onDestroy()

    println("digest: ${CryptoModule().digestCoroutine(HashAlgorithm.SHA256, "abc", a.HEX)}")
    // createTempFile leaves an empty file, and readDataFromFile reports it as
    // DataCorruptedException because ObjectInputStream finds no stream header.
    val store = FileDataStore(File.createTempFile("store", null))
    // The Ref holders act as in-out arguments that readOrRewrite reads and fills.
    val data = Ref.ObjectRef<Any?>().apply { element = "hello" }
    val version = Ref.IntRef()
    store.readOrRewrite(data, version)
    println("readOrRewrite: ${data.element}, version ${version.element}")
    println("transformAndWrite: ${store.transformAndWrite(Dispatchers.Default) { "$it, world" }}")

    val updates = UpdatesModule(app)
    UpdatesHost.instance().setExtraParam("channel", "beta")
    println("loadExtraParams: ${updates.loadExtraParams()}")
    // A modification time of 0 makes the file far older than the one-day default policy, so
    // pruning is expected to remove it.
    File(app.filesDir, "old").apply { writeText("old") }.setLastModified(0)
    updates.pruneUpdatesDirectory()
    println("left after prune: ${app.filesDir.list()!!.toList()}")
  }
}
