/*
 * Tests PrinterTransport under Robolectric in three parts: raster's packing of bitmaps into
 * command bytes, Bluetooth sends to bonded shadow devices, and USB sends. For USB, a
 * ContextWrapper hands out a UsbManager whose connections record each bulk transfer. The Bluetooth
 * link is kept on the companion object and shared across instances, so the @After hook closes it.
 * Without that, one test's connection would carry into the next.
 */
package com.vallarex.print

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrinterTransportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val transport = PrinterTransport(app)

    @After fun closeLink() = PrinterTransport.close()

    /**
     * Values above 127 wrap to negative bytes, for example 0xC0 becomes -64, matching what raster
     * emits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun rasterPacksDarkPixelsBetweenCommands() {
        val bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(1, 0, 0xFF808080.toInt())
        bitmap.setPixel(2, 0, 0xFFC0C0C0.toInt())
        bitmap.setPixel(7, 1, Color.BLACK)
        // After the leading and command bytes come width 1, 0 (8 pixels make one byte, low byte
        // first) and height 2, 0. Row 0 packs black and 0x808080 into the top two bits, giving
        // 0xC0, while 0xC0C0C0 counts as light. Row 1 sets only the lowest bit for pixel 7, giving
        // 0x01.
        val body = bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, 0xC0, 0x01, 0x1B, 0x64, 4)
        assertArrayEquals(body, PrinterTransport.raster(bitmap, false))
        // The true flag appends exactly three bytes and leaves the body unchanged.
        assertArrayEquals(body + bytes(0x1D, 0x56, 1), PrinterTransport.raster(bitmap, true))
    }

    @Test fun rasterSplitsTallBitmapsIntoBandsAndRefusesBadWidths() {
        val out = PrinterTransport.raster(Bitmap.createBitmap(16, 300, Bitmap.Config.ARGB_8888), false)
        // Each 16-pixel row takes 2 bytes, so 300 rows give 600 data bytes. That is framed by 2
        // leading bytes, three 8-byte band headers and 3 trailing bytes.
        assertEquals(2 + 3 * 8 + 2 * 300 + 3, out.size)
        // The first header starts at offset 2, so its height byte is at 8. A 128-row band holds
        // 256 data bytes, so the next headers start at 266 and 530, with height bytes at 272 and
        // 536. The last band gets 300 − 256 = 44 rows.
        assertEquals(listOf(128, 128, 44), listOf(8, 272, 536).map { out[it].toInt() and 255 })
        // A width of 7 is not a whole number of bytes and is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            PrinterTransport.raster(Bitmap.createBitmap(7, 1, Bitmap.Config.ARGB_8888), false)
        }
    }

    /**
     * Grants the permission and makes this the only bonded device. It returns the device's RFCOMM
     * socket, which the tests read from and check for connection.
     */
    private fun pairPrinter(address: String) = ShadowBluetoothDevice.newInstance(address).also {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setBondedDevices(setOf(it))
    }.createRfcommSocketToServiceRecord(UUID.randomUUID())

    @Test fun bluetoothSendReusesTheLinkUntilClosed() {
        val socket = pairPrinter("00:11:22:33:44:55")
        transport.send(bytes(1, 2, 3), "bluetooth", "00:11:22:33:44:55")
        transport.send(bytes(4, 5), "bluetooth", "00:11:22:33:44:55")
        // Both sends arrive as one ordered stream of 5 bytes on the same socket, so the second
        // send reused the first link.
        val got = ByteArray(5).also { shadowOf(socket).outputStreamSink.read(it) }
        assertArrayEquals(bytes(1, 2, 3, 4, 5), got)
        PrinterTransport.close()
        assertFalse(socket.isConnected)
    }

    /**
     * The "usb" kind and an empty address both leave the socket unconnected. Only the Bluetooth
     * kind with an address connects.
     */
    @Test fun warmOpensOnlyABluetoothLinkWithAnAddress() {
        val socket = pairPrinter("00:11:22:33:44:55")
        transport.warm("usb", "00:11:22:33:44:55")
        transport.warm("bluetooth", "")
        assertFalse(socket.isConnected)
        transport.warm("bluetooth", "00:11:22:33:44:55")
        assertTrue(socket.isConnected)
    }

    /**
     * Requires an IllegalStateException whose message matches exactly.
     */
    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalStateException::class.java, block).message)

    @Test fun unpairedPrinterAndUnknownKindFail() {
        pairPrinter("00:11:22:33:44:55")
        // The device is paired, but not at this address.
        fails("Pair the printer in Android Bluetooth settings first") { transport.send(bytes(1), "bluetooth", "66:77:88:99:AA:BB") }
        fails("Select a Bluetooth or USB printer") { transport.send(bytes(1), "wifi", "") }
    }

    /**
     * Gathers each bulk transfer in call order. JUnit builds a fresh test instance per test, so
     * the list starts empty each time.
     */
    private val transfers = mutableListOf<ByteArray>()

    /**
     * Only USB_SERVICE is swapped out; every other service name falls through to the application.
     */
    private fun usbTransport() = PrinterTransport(object : ContextWrapper(app) {
        val manager = object : UsbManager(app, null) {
            override fun openDevice(device: UsbDevice) = object : UsbDeviceConnection(device) {
                override fun claimInterface(intf: UsbInterface, force: Boolean) = true
                override fun releaseInterface(intf: UsbInterface) = true
                override fun close() {}
                override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
                    // Copies just the requested window and reports it all as written, so the
                    // transport never sees a short write.
                    transfers += buffer.copyOfRange(offset, offset + length); return length
                }
            }
        }
        override fun getSystemService(name: String) = if (name == Context.USB_SERVICE) manager else super.getSystemService(name)
    })

    private fun attach(name: String, interfaceClass: Int, permitted: Boolean) {
        val usbInterface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        // Gives the interface one bulk endpoint at address 0x01, whose clear top bit makes it
        // host-to-device, with 512-byte packets.
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val config = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder(name, 1, 2, 0, 0, 0, "maker", "printer", "1.0", arrayOf(config), "serial",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String) = "serial" })
        // The permitted flag decides whether the manager reports permission for this device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
    }

    @Test fun usbSendHandsThePrinterTheBytesIn16KiBTransfers() {
        attach("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, true)
        val data = ByteArray(40_000) { it.toByte() }
        usbTransport().send(data, "usb", "/dev/bus/usb/001/002")
        // 40,000 bytes split into two full 16,384-byte chunks and a remainder of 40,000 − 32,768 =
        // 7,232.
        assertEquals(listOf(16_384, 16_384, 7_232), transfers.map { it.size })
        // Joining the chunks rebuilds the input, so nothing was reordered or lost.
        assertArrayEquals(data, transfers.reduce(ByteArray::plus))
    }

    @Test fun usbFailsForAGoneUnpermittedOrNonPrinterDevice() {
        attach("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, false)
        attach("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_MASS_STORAGE, true)
        val usb = usbTransport()
        // Path 009 was never attached.
        fails("USB printer disconnected") { usb.send(bytes(1), "usb", "/dev/bus/usb/001/009") }
        fails("USB permission denied. Select the printer again") { usb.send(bytes(1), "usb", "/dev/bus/usb/001/003") }
        fails("Unsupported USB interface. Only USB printer-class bulk devices are supported") {
            usb.send(bytes(1), "usb", "/dev/bus/usb/001/004")
        }
        // Each failure happens before any bulk transfer.
        assertTrue(transfers.isEmpty())
    }
}
