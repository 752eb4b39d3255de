/*
 * Drives the printer module only through its definition, as the host would, under Robolectric.
 * Each test gets a fresh module from loadModule with the adapter on, one bonded printer and both
 * permissions granted. Errors from async functions arrive wrapped in ExecutionException, and
 * errorCode unwraps them to the CodedException's code.
 */
package unnamed

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = loadModule(app)
  private val definition = module.definition()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * This is the map that getBondedDevices and scan are expected to return for the paired device.
   */
  private val printer = mapOf("address" to PRINTER, "name" to "Printer", "bonded" to true, "majorClass" to 0)

  private fun call(name: String, vararg args: Any?) = definition.invoke(name, *args)

  private fun errorCode(name: String, vararg args: Any?) = (assertThrows(ExecutionException::class.java) { call(name, *args) }.cause as CodedException).code

  @Test
  fun listsPairedPrinters() {
    assertEquals(true, call("isSupported"))
    assertEquals(true, call("isEnabled"))
    assertEquals(listOf(printer), call("getBondedDevices"))
  }

  @Test
  fun scanResolvesWithTheFirstNamedDeviceOrNoneAndStopsDiscovery() {
    // Called without invoke so the scan keeps running in the background while the test feeds it
    // devices.
    val scan = definition.call("scan", 20) as Future<*>
    // Broadcasts sent before discovery starts would be missed, so this waits for the background
    // thread to start it.
    while (!adapter.isDiscovering) Thread.sleep(10)
    // The first device has no name and is expected to be skipped, so the scan resolves with the
    // named printer that follows it.
    for (device in listOf(adapter.getRemoteDevice("00:11:22:33:44:66"), adapter.bondedDevices.single())) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    // Robolectric holds broadcasts on the paused main looper until it is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(printer), scan.get())
    // 0 waits the clamped 1 second and finds none.
    assertEquals(emptyList<Any>(), call("scan", 0))
    assertEquals(false, adapter.isDiscovering)
    // An empty receiver list shows the scan unregistered its receiver once it finished.
    assertEquals(0, shadowOf(app).registeredReceivers.size)
  }

  @Test
  fun writePutsTheClampedSliceOnThePrinterSocket() {
    val data = ByteArray(10) { it.toByte() }
    call("connect", PRINTER)
    // Offset 8 with length 5 is cut to the two bytes left. Offset -4 is raised to 0, giving the
    // first three bytes.
    for ((offset, length, expected) in listOf(Triple(0, 10, data.toList()), Triple(8, 5, listOf<Byte>(8, 9)), Triple(-4, 3, listOf<Byte>(0, 1, 2)))) {
      call("write", PRINTER, data, offset, length)
      assertEquals(expected, module.written(PRINTER))
    }
  }

  @Test
  fun disconnectAndDestroyCloseTheConnection() {
    call("connect", PRINTER)
    assertEquals(true, call("isConnected", PRINTER))
    call("disconnect", PRINTER)
    assertEquals(false, call("isConnected", PRINTER))
    call("connect", PRINTER)
    // onDestroy is expected to close the open connection just as disconnect does.
    definition.onDestroy()
    assertEquals(false, call("isConnected", PRINTER))
  }

  @Test
  fun errorsCarryTheirCodes() {
    assertEquals("invalid_address", errorCode("connect", "not an address"))
    assertEquals("not_connected", errorCode("write", PRINTER, byteArrayOf(1), 0, 1))
    // Each change below stays for the rest of this test, so the checks run from the least to the
    // most restrictive setup.
    shadowOf(app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    assertEquals("permission_denied", errorCode("getBondedDevices"))
    assertEquals("permission_denied", errorCode("connect", PRINTER))
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, call("isEnabled"))
    assertEquals("bluetooth_off", errorCode("scan", 1))
    // Once Bluetooth is unsupported, isEnabled also reports false and connect fails with
    // unsupported.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals(false, call("isSupported"))
    assertEquals(false, call("isEnabled"))
    assertEquals("unsupported", errorCode("connect", PRINTER))
  }
}
