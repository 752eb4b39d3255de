/*
 * Exposes Bluetooth Classic printing to JavaScript: callers check support, list bonded devices or
 * scan, then connect by address, write bytes and disconnect. Open RFCOMM sockets live in the
 * shared sockets map keyed by address, so connect, write, isConnected, disconnect and OnDestroy
 * all act on the same entries. Listing, scanning and connecting first require an enabled adapter
 * and runtime permissions, and failures surface as coded errors.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import expo.modules.kotlin.modules.Module

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BluetoothPrinterModule : Module() {
  /**
   * One socket per address, since connect closes any earlier entry before storing a new one.
   */
  private val sockets = ConcurrentHashMap<String, BluetoothSocket>()

  override fun definition() = ModuleDefinition {
    Name("EscposBluetooth")

    Function<Any>("isSupported") {
      getAdapter() != null
    }

    Function<Any>("isEnabled") {
      getAdapter()?.isEnabled ?: false
    }

    AsyncFunction("getBondedDevices") {
      val adapter = requireAdapter()
      checkScanPermission()
      checkConnectPermission()
      adapter.bondedDevices.map { deviceToMap(it) }
    }

    AsyncFunction("scan") { discoverySeconds: Int ->
      val adapter = requireAdapter()
      checkScanPermission()
      checkConnectPermission()

      // Filled from the receiver callback while this function blocks on the latch, hence the
      // synchronized list.
      val found = java.util.Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
      // Drops repeated ACTION_FOUND broadcasts for an address already collected.
      val seen = HashSet<String>()
      // With a count of one, the wait ends at the first new named device, so the result holds only
      // devices seen before that moment.
      val foundLatch = CountDownLatch(1)
      var receiver: BroadcastReceiver? = null

      try {
        receiver = object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothDevice.ACTION_FOUND) return

            val device = getBluetoothDevice(intent) ?: return
            val map = deviceToMap(device)
            val address = map["address"] as String
            // Unnamed devices are skipped even though deviceToMap would fall back to the address.
            if (!device.name.isNullOrBlank() && seen.add(address)) {
              found.add(map)
              foundLatch.countDown()
            }
          }
        }

        getReactContext().registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))

        if (adapter.isDiscovering) {
          adapter.cancelDiscovery()
        }
        adapter.startDiscovery()

        // The timeout is clamped to 1..20 seconds, e.g. 30 becomes 20 and 0 becomes 1; await's
        // result is ignored, so a timeout just returns what was found.
        foundLatch.await(discoverySeconds.coerceIn(1, 20).toLong(), TimeUnit.SECONDS)
      } finally {
        // Runs even if registration or the wait throws, so discovery stops and the receiver never
        // outlives this call.
        adapter.cancelDiscovery()
        receiver?.let {
          try {
            getReactContext().unregisterReceiver(it)
          } catch (_: IllegalArgumentException) {
            // Already unregistered.
          }
        }
      }
      found.toList()
    }

    AsyncFunction("connect") { address: String ->
      val adapter = requireAdapter()
      checkConnectPermission()
      // Any socket already held for this address is closed first, so a reconnect never leaves the
      // old one open.
      closeSocket(address)

      val device = try {
        adapter.getRemoteDevice(address)
      } catch (e: IllegalArgumentException) {
        throw ModuleErrors.codedError("invalid_address", "Invalid Bluetooth address: $address")
      }

      var socket: BluetoothSocket? = null
      try {
        // An active discovery slows RFCOMM connection setup, so it is stopped before connecting.
        adapter.cancelDiscovery()
        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        socket.connect()
        // Stored only after connect succeeds.
        sockets[address] = socket
      } catch (e: IOException) {
        try {
          // Close errors are dropped so the original connect error is the one reported.
          socket?.close()
        } catch (_: IOException) {}
        throw ModuleErrors.codedError("connect_failed", e.message ?: "Could not connect to Bluetooth printer")
      }
    }

    AsyncFunction("disconnect") { address: String ->
      closeSocket(address)
    }

    AsyncFunction("isConnected") { address: String ->
      sockets[address]?.isConnected ?: false
    }

    AsyncFunction("write") { address: String, data: ByteArray, offset: Int, length: Int ->
      val socket = sockets[address]
      if (socket == null || !socket.isConnected) {
        throw ModuleErrors.codedError("not_connected", "No active Bluetooth printer connection for $address")
      }

      // Offset and length are clamped into the array: with 10 bytes, offset 8 and length 5 write
      // bytes 8..9; offset -3 starts at 0; offset 15 writes nothing.
      val start = offset.coerceAtLeast(0).coerceAtMost(data.size)
      val count = length.coerceAtLeast(0).coerceAtMost(data.size - start)
      try {
        socket.outputStream.write(data, start, count)
        socket.outputStream.flush()
      } catch (e: IOException) {
        // A failed write drops the socket, so the caller must connect again before writing.
        closeSocket(address)
        throw ModuleErrors.codedError("write_failed", e.message ?: "Could not write to Bluetooth printer")
      }
    }

    OnDestroy {
      // A close error on one socket doesn't stop the others from being closed.
      sockets.values.forEach { socket ->
        try {
          socket.close()
        } catch (_: IOException) {}
      }
      sockets.clear()
    }
  }

  private fun getAdapter(): BluetoothAdapter? {
    val manager = getReactContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  private fun requireAdapter(): BluetoothAdapter {
    val adapter = getAdapter()
      ?: throw ModuleErrors.codedError("unsupported", "This device has no Bluetooth")
    if (!adapter.isEnabled) {
      throw ModuleErrors.codedError("bluetooth_off", "Bluetooth is turned off")
    }
    return adapter
  }

  private fun checkConnectPermission() {
    // BLUETOOTH_CONNECT exists only from Android 12 (API 31), so older versions skip this check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val granted = getReactContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      throw ModuleErrors.codedError("permission_denied", "Nearby devices permission is required to use Bluetooth printers")
    }
  }

  private fun checkScanPermission() {
    // Android 12 and later use BLUETOOTH_SCAN; older versions need fine location to receive
    // discovery results.
    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getReactContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
      getReactContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    if (!granted) {
      throw ModuleErrors.codedError("permission_denied", "Permission to scan for Bluetooth devices was not granted")
    }
  }

  /**
   * Removing before closing means the entry is gone even if close throws; unknown addresses are a
   * no-op.
   */
  private fun closeSocket(address: String) {
    try {
      sockets.remove(address)?.close()
    } catch (_: IOException) {}
  }

  /**
   * name falls back to the address and majorClass to 0 when the device reports none.
   */
  private fun deviceToMap(device: BluetoothDevice): Map<String, Any?> =
    mapOf(
      "address" to device.address,
      "name" to (device.name ?: device.address),
      "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
      "majorClass" to (device.bluetoothClass?.majorDeviceClass ?: 0),
    )

  @Suppress("DEPRECATION")
  private fun getBluetoothDevice(intent: Intent): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
      intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

  /**
   * Every adapter and permission call goes through this, so a missing React context becomes an
   * "unsupported" error.
   */
  private fun getReactContext() = appContext.reactContext ?: throw ModuleErrors.codedError("unsupported", "Android context unavailable")

  companion object {
    // Serial Port Profile service record
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
