/*
 * Sends finished print bytes to a Bluetooth or USB printer, and turns a bitmap into the raster
 * byte stream those sends carry. Bluetooth state lives in the companion object: one shared socket
 * and its address, guarded by a single lock and shared by every instance. A send reuses that
 * socket when it is still connected to the same address, and a background task closes it once
 * IDLE_MS passes without use. USB sends open the device, claim its printer-class interface, write
 * in bulk chunks and close it again on every call.
 */
package com.vallarex.print

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

class PrinterTransport(private val context: Context) {
    fun send(bytes: ByteArray, kind: String, address: String) = when (kind) {
        "bluetooth" -> synchronized(lock) {
            val link = openBluetooth(address)
            var offset = 0
            try {
                val out = link.outputStream
                while (offset < bytes.size) {
                    // Writes in chunks of at most 2048 bytes; 5000 bytes go out as 2048, 2048 and
                    // 904.
                    val n = min(2048, bytes.size - offset)
                    out.write(bytes, offset, n); offset += n
                }
                out.flush()
                // Recording the time here lets an already scheduled idle check see the recent use
                // and skip closing.
                lastUse = System.currentTimeMillis()
            } catch (e: IOException) {
                // Drops the broken socket so the next send reconnects instead of reusing it.
                closeBluetooth()
                throw IllegalStateException("Printer link dropped. Check paper, then tap Print again if nothing printed")
            }
            // Every send queues its own idle check. After sends at 0 s and 60 s, the check at 120
            // s sees 60 s of idleness and skips; the one at 180 s closes the socket.
            scheduleIdleClose()
        }
        "usb" -> sendUsb(bytes, address)
        else -> throw IllegalStateException("Select a Bluetooth or USB printer")
    }

    /** Opens the paired Bluetooth link ahead of printing. Failure is silent:
     * a later send performs the same connection and reports the error. */
    fun warm(kind: String, address: String) {
        if (kind != "bluetooth" || address.isEmpty()) return
        // Any failure is swallowed here.
        synchronized(lock) { runCatching { openBluetooth(address); scheduleIdleClose() } }
    }

    private fun openBluetooth(address: String): BluetoothSocket {
        // A socket is reused only when it is connected and belongs to the requested address;
        // anything else is closed first.
        socket?.takeIf { it.isConnected && socketAddress == address }?.let { return it }
        closeBluetooth()
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
            ?: throw IllegalStateException("Bluetooth unavailable")
        val device = adapter.bondedDevices.firstOrNull { it.address == address }
            ?: throw IllegalStateException("Pair the printer in Android Bluetooth settings first")
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        runCatching { adapter.cancelDiscovery() }
        // The secure socket is tried first. If its connect fails, an insecure socket on the same
        // UUID is tried once.
        var candidate = device.createRfcommSocketToServiceRecord(uuid)
        // Closes whichever socket is still connecting each time the timeout passes.
        val watchdog = Timer(true)
        // The task reads the captured var, so it closes whichever attempt is current. A stalled
        // secure attempt fails over to the insecure one, which then gets the next 20 seconds.
        watchdog.schedule(object : TimerTask() {
            override fun run() { runCatching { candidate.close() } }
        }, 20000, 20000)
        try {
            candidate.connect()
        } catch (_: IOException) {
            runCatching { candidate.close() }
            try {
                candidate = device.createInsecureRfcommSocketToServiceRecord(uuid)
                candidate.connect()
            } catch (_: IOException) {
                runCatching { candidate.close() }
                throw IllegalStateException("Printer not reachable. Turn it on and keep it near the phone")
            }
        } finally {
            // Cancelled in finally so the timer cannot close a socket that has just connected.
            watchdog.cancel()
        }
        socket = candidate; socketAddress = address; lastUse = System.currentTimeMillis(); return candidate
    }

    private fun sendUsb(bytes: ByteArray, deviceName: String) {
        val manager = context.getSystemService(UsbManager::class.java)
        // For USB the address argument is matched against the device name.
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: throw IllegalStateException("USB printer disconnected")
        if (!manager.hasPermission(device)) throw IllegalStateException("USB permission denied. Select the printer again")
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: throw IllegalStateException("Unsupported USB interface. Only USB printer-class bulk devices are supported")
        val endpoint = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?: throw IllegalStateException("USB bulk output unavailable")
        val connection = manager.openDevice(device) ?: throw IllegalStateException("USB printer could not be opened")
        try {
            // The true argument forces the claim.
            if (!connection.claimInterface(usbInterface, true)) throw IllegalStateException("USB printer is busy")
            var offset = 0
            while (offset < bytes.size) {
                val n = min(16_384, bytes.size - offset)
                // Each chunk has a 5 second timeout. Offset advances by the count actually
                // written, which may be less than n; zero or a negative result aborts the send.
                val written = connection.bulkTransfer(endpoint, bytes, offset, n, 5_000)
                if (written <= 0) throw IllegalStateException("USB write failed; check output before reprinting")
                offset += written
            }
            // The interface is released only after a complete write, while the connection is
            // closed on every path.
            connection.releaseInterface(usbInterface)
        } finally {
            connection.close()
        }
    }

    companion object {
        private val lock = Any()
        // One Bluetooth connection is kept open between prints and released
        // after IDLE_MS without use.
        private val idle = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
        @Volatile private var socket: BluetoothSocket? = null
        /**
         * Not volatile; it is read and written only under lock.
         */
        private var socketAddress = ""
        @Volatile private var lastUse = 0L
        private const val IDLE_MS = 120_000L

        private fun scheduleIdleClose() {
            idle.schedule({
                synchronized(lock) {
                    // The 500 ms slack lets the check close the socket even though lastUse is set
                    // just before the task is scheduled.
                    if (System.currentTimeMillis() - lastUse >= IDLE_MS - 500) closeBluetooth()
                }
            }, IDLE_MS, TimeUnit.MILLISECONDS)
        }

        fun close() = synchronized(lock) { closeBluetooth() }

        private fun closeBluetooth() {
            runCatching { socket?.close() }
            socket = null
            socketAddress = ""
        }

        fun raster(bitmap: Bitmap, cut: Boolean): ByteArray {
            // Widths of 8 to 576 pixels and heights of 1 to 20,000 rows are accepted.
            require(bitmap.width in 8..576 && bitmap.height in 1..20_000)
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(0x1B, 0x40)) }
            // Bytes per row, rounded up; a width of 100 gives 13 bytes, with the last 4 bits left
            // as padding.
            val xb = (bitmap.width + 7) / 8
            val row = IntArray(bitmap.width)
            // Emits bands of up to 128 rows; a height of 300 gives bands of 128, 128 and 44.
            for (y in 0 until bitmap.height step 128) {
                val h = min(128, bitmap.height - y)
                // The header holds xb and h each as a low byte followed by a high byte.
                out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, xb.toByte(), (xb shr 8).toByte(), h.toByte(), (h shr 8).toByte()))
                val data = ByteArray(xb * h)
                for (line in 0 until h) {
                    bitmap.getPixels(row, 0, bitmap.width, 0, y + line, bitmap.width, 1)
                    for (x in row.indices) {
                        val c = row[x]
                        // Weighted brightness of the pixel with alpha ignored; mid grey
                        // (128,128,128) gives 128, below 185, so it prints dark.
                        val dark = (((c shr 16) and 255) * 299 + ((c shr 8) and 255) * 587 + (c and 255) * 114) / 1000 < 185
                        // The leftmost pixel is the high bit; x = 10 sets mask 0x20 in byte 1 of
                        // the row.
                        if (dark) data[line * xb + x / 8] = (data[line * xb + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                    }
                }
                out.write(data)
            }
            out.write(byteArrayOf(0x1B, 0x64, 4))
            if (cut) out.write(byteArrayOf(0x1D, 0x56, 1))
            return out.toByteArray()
        }
    }
}
