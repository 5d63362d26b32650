/*
 * Runs one print end to end under Robolectric. It grants BLUETOOTH_CONNECT, registers a single
 * bonded shadow device, draws a small bitmap and packs it with raster. It then sends the bytes
 * over the "bluetooth" kind and prints the first bytes that reached the device's RFCOMM socket.
 */
package com.vallarex.print

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/** Prints a small receipt to a paired Bluetooth printer, as the app does. Run: mvn test -Dtest=PrintExample */
@RunWith(RobolectricTestRunner::class)
class PrintExample {
    @Test fun printReceipt() {
        val context = RuntimeEnvironment.getApplication()
        val address = "00:11:22:33:44:55"
        val printer = ShadowBluetoothDevice.newInstance(address)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // send looks the address up among the adapter's bonded devices. An address missing from
        // this set fails with the pairing message.
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setBondedDevices(setOf(printer))

        val bitmap = Bitmap.createBitmap(64, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val ink = Paint().apply { color = Color.BLACK }
        // Three black bars 4 pixels tall start at rows 0, 8 and 16. They are 16, 32 and 48 pixels
        // wide, so the 64-pixel width stays a multiple of 8, as raster requires.
        for (bar in 0 until 3) Canvas(bitmap).drawRect(0f, bar * 8f, 16f + bar * 16, bar * 8f + 4, ink)
        // Passing true adds three trailing bytes after the image body, as the transport tests
        // show.
        PrinterTransport(context).send(PrinterTransport.raster(bitmap, true), "bluetooth", address)

        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // Reads everything buffered so far, so the count covers the whole send.
        val received = ByteArray(sink.available()).also { sink.read(it) }
        println("Printer received ${received.size} bytes: " +
            received.take(16).joinToString(" ") { "%02x".format(it) } + " ...")
        // The link lives on the companion object, so it stays open after this instance goes away
        // until it is closed here.
        PrinterTransport.close()
    }
}
