/*
 * Checks the `devices` bridge interface from the page's side: every test calls it through PosHost
 * and then checks the events passed to the page's handlers. `phone` grants the Bluetooth
 * permissions, starts the Tremol service and registers handler bindings 1 to 4 before each test.
 * The tests use binding 1 for attach events, 2 for detach, 3 for data and 4 for modem or device
 * status. Helpers base64-encode what is sent, decode the data events, and wait on host conditions.
 * Some calls answer only once the main thread has run, so those go through a separate thread.
 */
package com.alranix.barsy.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbManager
import android.os.ParcelUuid
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.embedded.DatecsEmbeddedFiscal
import com.alranix.barsy.embedded.DatecsEmbeddedPinpad
import com.alranix.barsy.embedded.DatecsEmbeddedPrinter
import com.alranix.barsy.host.BluetoothSpp
import com.alranix.barsy.host.DaisyFiscalApp
import com.alranix.barsy.host.DatecsServices
import com.alranix.barsy.host.MyPosFiscalApp
import com.alranix.barsy.host.MyPosPaymentApp
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.SunmiPrintService
import com.alranix.barsy.host.TremolService
import com.alranix.barsy.host.UsbDevices
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The `devices` interface as the page uses it, against the device stand-ins of StandInApp. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * Builds the JSON that is compared with the recorded handler calls and with the bridge
     * requests.
     */
    private val gson = Gson()
    /**
     * The id form of a bonded Bluetooth device: its address in lower case, with hyphens for
     * colons.
     */
    private val bt = "bt:00-1b-10-a0-0b-c1"
    /**
     * Recreated in `phone` before every test, so no state carries over between tests.
     */
    private lateinit var host: PosHost
    /**
     * The address that `TremolService.install` answers with; the Tremol tests pass it as the
     * "endpoint" param.
     */
    private lateinit var tremol: String

    /**
     * Every test relies on this registration: attach goes to 1, detach to 2, data to 3, status to
     * 4.
     */
    @Before
    fun phone() {
        // The user allowed the Bluetooth permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        tremol = TremolService.install()
        host = PosHost()
        ok("setEventHandlers", 1, 2, 3, 4)
    }

    /**
     * The answer holds either an "error" object or a "value".
     */
    private fun call(fn: String, vararg args: Any?): JsonObject = host.call("devices", fn, *args)

    /**
     * Fails the test if there is any error, and returns JsonNull when the call gave no value.
     */
    private fun ok(fn: String, vararg args: Any?): JsonElement = call(fn, *args).also {
        assertNull("$fn: $it", it["error"])
    }["value"] ?: JsonNull.INSTANCE

    /**
     * Throws if the answer has no error object, so use it only where a refusal is expected.
     */
    private fun error(answer: JsonObject) = answer["error"].asJsonObject["message"].asString

    /** Calls from a thread of its own, as the WebView's bridge thread does, for calls that wait on the main thread. */
    private fun callFromBridgeThread(fn: String, vararg args: Any?): JsonObject {
        var answer: String? = null
        // Builds the same request shape the page sends, serialized with Gson, and passes it to
        // `bridge.nativeCall` as a string.
        val json = gson.toJson(mapOf("interfaceName" to "devices", "functionName" to fn, "arguments" to args.toList()))
        val caller = thread { answer = host.bridge.nativeCall(json) }
        // The condition is the caller thread's end, so `answer` is read only after `nativeCall`
        // has returned it.
        host.await("answer to $fn") { !caller.isAlive }
        return JsonParser.parseString(answer).asJsonObject
    }

    /** Waits until the page's handler [binding] is called with [args]. */
    private fun expect(binding: Int, vararg args: Any?) = gson.toJsonTree(args).let { call ->
        host.await("call of $binding with $call") { call in host.boundCalls(binding) }
    }

    /** Waits until the page's attach handler [binding] gets the device [id]. */
    private fun expectAttached(binding: Int, id: String) = host.await("attach of $id") {
        // The first argument of each attach event is the device object, and only its "id" is
        // checked.
        host.boundCalls(binding).any { it[0].asJsonObject["id"].asString == id }
    }

    /**
     * Standard alphabet without padding. Some tests send padded base64 literals directly instead.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().withoutPadding().encodeToString(bytes)

    private fun send(id: String, text: String) = ok("sendData", id, b64(text.toByteArray()))

    /** The data events of [id] so far, decoded. */
    private fun dataOf(id: String) =
        host.boundCalls(3).filter { it[0].asString == id }.map { String(Base64.getDecoder().decode(it[1].asString)) }

    /** The first data event of [id], once it comes. */
    private fun data(id: String): String {
        host.await("data of $id") { dataOf(id).isNotEmpty() }
        // If several data events have come, only the earliest is returned.
        return dataOf(id).first()
    }

    private fun framedJson(text: String): JSONObject {
        assertTrue(text, text.first() == '\u0002' && text.last() == '\u0003')
        return JSONObject(text.substring(1, text.length - 1))
    }

    /** Waits until the Datecs driver [driverClass] has opened its device's streams (it opens them on a thread of its own). */
    private fun awaitStreams(driverClass: Class<*>) = host.await("streams of $driverClass") {
        // Reads the driver class's static "driver" field by reflection. A null `mOutputStream`
        // means the streams are not open yet.
        val driver = driverClass.getDeclaredField("driver").apply { isAccessible = true }.get(null)
        driver.javaClass.getDeclaredField("mOutputStream").apply { isAccessible = true }.get(driver) != null
    }

    /**
     * RTS, DTR and RI are false in every status these tests expect. Only CTS, DSR and CD vary.
     */
    private val status = { cts: Boolean, dsr: Boolean, cd: Boolean ->
        mapOf("RTS" to false, "CTS" to cts, "DTR" to false, "DSR" to dsr, "CD" to cd, "RI" to false)
    }

    @Test
    fun listsEmbeddedThenUsbThenBondedSppDevices() {
        // The headset is given only a name, with no UUIDs, and it is left out of the list.
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        val headset = adapter.getRemoteDevice("00:1B:10:A0:0B:C2").also { shadowOf(it).setName("Headset") }
        shadowOf(adapter).setBondedDevices(setOf(BluetoothSpp.device, headset))
        val devices = ok("getAttachedDevices").asJsonArray.map { it.asJsonObject }
        val ids = devices.map { it["id"].asString }
        assertEquals(listOf("embedded:1", "embedded:2", "embedded:3", "embedded:mypos/fiscal", "embedded:mypos/smart",
            "embedded:tremol/sts", "embedded:daisy/smart", "embedded:300"), ids.take(8))
        // The four USB devices can come in any order, so they are compared as a set.
        assertEquals(setOf("usb:1002", "usb:1003", "usb:1004", "usb:1005"), ids.subList(8, 12).toSet())
        // Only the bonded device with the `bt` id follows the first twelve entries.
        assertEquals(listOf(bt), ids.drop(12))
        val pl2303 = devices.first { it["id"].asString == "usb:1002" }
        // vid and pid are four upper-case hex digits, such as 067B and 2303.
        assertEquals(listOf("067B", "2303", "SER2", "Stand-in", "PL2303 serial"),
            listOf("vid", "pid", "serial", "mName", "pName").map { pl2303[it].asString })
        assertEquals("DT000001", devices[0]["serial"].asString)
        assertEquals(BluetoothSpp.NAME, devices.last()["pName"].asString)
    }

    @Test
    fun aBondedSppDeviceWithNoNameIsListedAsUnknown() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        val unnamed = adapter.getRemoteDevice("00:1B:10:A0:0B:C3").also {
            // The device gets a service UUID but no name, so it is listed with the name "Unknown".
            shadowOf(it).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        }
        shadowOf(adapter).setBondedDevices(setOf(BluetoothSpp.device, unnamed))
        val devices = ok("getAttachedDevices").asJsonArray.map { it.asJsonObject }
        assertEquals("Unknown", devices.first { it["id"].asString == "bt:00-1b-10-a0-0b-c3" }["pName"].asString)
    }

    @Test
    fun aDevicesJsonHoldsTheEntriesOfItsMap() {
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        val device = BarsyManagedDevice.fromUsbDevice(UsbDevices.pl2303.device, usbManager)
        // `toJson` must give the same JSON that Gson produces from the device's `toMap`.
        assertEquals(gson.toJsonTree(device.toMap()), JsonParser.parseString(device.toJson()))
    }

    @Test
    fun attachAndDetachReachThePageAndNewHandlersReplaceOld() {
        // Pl2303(6) is listed as usb:1006, the same pattern as Ftdi(8) giving usb:1008 later in
        // this class.
        val adapter = UsbDevices.attach(UsbDevices.Pl2303(6))
        expectAttached(1, "usb:1006")
        ok("connectDevice", "usb:1006", null)
        UsbDevices.detach(adapter)
        expect(2, "usb:1006")
        // Detaching the device closes it and releases every interface it claimed.
        assertTrue(adapter.closed)
        assertTrue(adapter.claimed.isEmpty())
        // sending to a device that was detached still gives no error.
        ok("sendData", "usb:1006", "AA")

        ok("setEventHandlers", 5, 6, 7, 8)
        // Replacing the handlers removes each of the old bindings 1 to 4 from the page.
        assertTrue((1..4).all { "WebViewNativeBridge.removeFunctionBinding($it)" in host.scripts })
        UsbDevices.attach(UsbDevices.Pl2303(7))
        expectAttached(5, "usb:1007")
        // Binding 1 still holds only the attach event of usb:1006, so usb:1007 reached only
        // binding 5.
        assertEquals(1, host.boundCalls(1).size)
    }

    @Test
    fun destroyingTheScreenClosesTheConnectedDevices() {
        ok("connectDevice", "usb:1002", null)
        // Runs the Robolectric activity through pause, stop and destroy, in that order.
        host.controller.pause().stop().destroy()
        assertTrue(UsbDevices.pl2303.closed)
        assertTrue(UsbDevices.pl2303.claimed.isEmpty())
    }

    @Test
    fun serialNumbersOfEmbeddedUsbAndBluetoothDevices() {
        assertEquals("DT000001", ok("getDeviceSerialNumber", "embedded:1").asString)
        assertEquals("PP000001", ok("getDeviceSerialNumber", "embedded:2").asString)
        assertEquals("SER2", ok("getDeviceSerialNumber", "usb:1002").asString)
        assertEquals(BluetoothSpp.ADDRESS, ok("getDeviceSerialNumber", bt).asString)
    }

    @Test
    fun sendDataDecodesThePagesBase64ToTheDatecsPrinter() {
        // Taken before connecting, so it holds every byte the printer receives in this test.
        val printed = DatecsServices.printer.received
        ok("connectDevice", "embedded:3", null)
        awaitStreams(DatecsEmbeddedPrinter::class.java)
        ok("sendData", "embedded:3", "+/8=")
        // The same two bytes again, without padding, so four bytes in all must arrive.
        ok("sendData", "embedded:3", "+/8")
        host.await("printed bytes") { printed.size() >= 4 }
        assertArrayEquals(byteArrayOf(-5, -1, -5, -1), printed.toByteArray())
    }

    @Test
    fun serialAdaptersTakeTheLineParamsAndReportDataAndModemLines() {
        // The line params are all strings, and the connection parses them.
        val params = mapOf("bauds" to "19200", "dataBits" to "7", "parity" to "even", "stopBits" to "2")
        for ((id, adapter) in listOf("usb:1002" to UsbDevices.pl2303, "usb:1003" to UsbDevices.ftdi, "usb:1004" to UsbDevices.cdcAcm)) {
            ok("connectDevice", id, params)
            // The adapter shows the line as bauds, data bits, parity letter and stop bits: 19200,
            // 7, even and 2 give "19200 7E2".
            assertEquals(id, "19200 7E2", adapter.line)
            send(id, "AT\r")
            expect(3, id, b64("AT\r".toByteArray()))
        }
        UsbDevices.pl2303.modemLines(cts = true, dsr = false, cd = true, ri = false)
        // Only the PL2303's lines changed here, but the FTDI is expected to have reported
        // all-false lines before any change was made to it.
        expect(4, "usb:1002", status(true, false, true))
        expect(4, "usb:1003", status(false, false, false))
        UsbDevices.ftdi.modemLines(cts = true, dsr = true, cd = false, ri = false)
        expect(4, "usb:1003", status(true, true, false))
    }

    @Test
    fun pl2303FlowControlKeepsTheOtherBitsOfItsRegister() {
        ok("connectDevice", "usb:1002", null)
        // The probe set register 0 to 1; no flow control clears only its 0xf0 bits.
        assertEquals(1, UsbDevices.pl2303.registers[0])
    }

    @Test
    fun pl2303TaChipIsDrivenAsTaNotHxn() {
        // The bcdUsb and bcdDevice values make this PL2303 the kind the test name calls TA. It
        // must still take the line params and pass data.
        val ta = UsbDevices.attach(UsbDevices.Pl2303(6, bcdUsb = 0x200, bcdDevice = 0x300))
        ok("connectDevice", "usb:1006", mapOf("bauds" to "19200", "dataBits" to "7", "parity" to "even", "stopBits" to "2"))
        assertEquals("19200 7E2", ta.line)
        send("usb:1006", "AT\r")
        expect(3, "usb:1006", b64("AT\r".toByteArray()))
    }

    @Test
    fun usbPrinterPrintsAndReportsItsStatus() {
        ok("connectDevice", "usb:1005", null)
        send("usb:1005", "Total 1.00\n\u0010\u0004\u0001")
        // The printer receives the bytes unchanged, control bytes included.
        assertEquals("Total 1.00\n\u0010\u0004\u0001", UsbDevices.printer.received.toString())
        // The status comes as a status event on binding 4, not as a data event.
        expect(4, "usb:1005", mapOf("status" to "Eg==\n"))
    }

    @Test
    fun bluetoothSppConnectsSendsReceivesAndReconnectsAfterTheLinkDrops() {
        ok("connectDevice", bt, null)
        send(bt, "ping")
        expect(3, bt, b64("ping".toByteArray()))
        // The link drops from the device's side, and the page gets a detach event for `bt`.
        BluetoothSpp.disconnect()
        expect(2, bt)
        ok("connectDevice", bt, null)
        send(bt, "again")
        // The reconnected link adds its data after the earlier event, so both arrive in order.
        host.await("data after reconnecting") { dataOf(bt) == listOf("ping", "again") }
    }

    @Test
    fun datecsFiscalAnswersAndThePinpadReportsLedStatesWhileConnected() {
        ok("connectDevice", "embedded:1", null)
        awaitStreams(DatecsEmbeddedFiscal::class.java)
        send("embedded:1", "\u0001fiscal\u0003")
        assertEquals("\u0001fiscal\u0003", data("embedded:1"))

        // The LED change comes while the pinpad is not connected, and `idle` lets it be handled
        // before the connection.
        DatecsServices.pinpadLed(1)
        host.idle()
        ok("connectDevice", "embedded:2", null)
        awaitStreams(DatecsEmbeddedPinpad::class.java)
        DatecsServices.pinpadLed(3)
        expect(4, "embedded:2", mapOf("state" to "3"))
        // The LED state 1 was never passed to the page, because it came before the connection.
        assertFalse(gson.toJsonTree(listOf("embedded:2", mapOf("state" to "1"))) in host.boundCalls(4))
        send("embedded:2", "pin")
        // The pinpad's status reads 1 after the send.
        assertEquals(1, DatecsServices.pinpad.status)
        assertEquals("pin", data("embedded:2"))
    }

    @Test
    fun datecsFiscalReopensWhenTheServiceEndsItsStream() {
        ok("connectDevice", "embedded:1", null)
        awaitStreams(DatecsEmbeddedFiscal::class.java)
        DatecsServices.fiscal.drop()
        // The service closed the stream, and the driver opened the device a second time.
        host.await("fiscal device reopened") { DatecsServices.fiscal.opens == 2 }
        // The reopened device has new streams, so the send must wait for them again.
        awaitStreams(DatecsEmbeddedFiscal::class.java)
        send("embedded:1", "again")
        assertEquals("again", data("embedded:1"))
    }

    @Test
    fun sunmiPrinterIsListedAndPrintsInItsFont() {
        val sunmi = ok("getAttachedDevices").asJsonArray.map { it.asJsonObject }.first { it["id"].asString == "embedded:300" }
        assertEquals(SunmiPrintService.model, sunmi["pName"].asString)
        ok("connectDevice", "embedded:300", null)
        send("embedded:300", "Hello\n")
        // Each print is recorded as text, font and size, and the last one is the text just sent,
        // in Monospace at 28.
        assertEquals(Triple("Hello\n", "Monospace", 28f), SunmiPrintService.printed.last())
        assertEquals(SunmiPrintService.serialNumber, ok("getDeviceSerialNumber", "embedded:300").asString)
    }

    @Test
    fun myPosFiscalAnswersJsonRpcFramed() {
        // The timeout is given as a string of milliseconds, like the other params.
        ok("connectDevice", "embedded:mypos/fiscal", mapOf("timeout" to "2000"))
        send("embedded:mypos/fiscal", """{"id":7,"jsonrpc":"2.0","method":"ReadFiscalNumbers"}""")
        val reply = framedJson(data("embedded:mypos/fiscal"))
        // The reply carries the request's id 7.
        assertEquals(7, reply.getInt("id"))
        assertEquals("MP000001", reply.getJSONObject("result").getString("deviceNumber"))
        assertEquals("MP000001", ok("getDeviceSerialNumber", "embedded:mypos/fiscal").asString)
    }

    @Test
    fun aMyPosFiscalCommandThatFailsLeavesTheLaterOnesRunning() {
        ok("connectDevice", "embedded:mypos/fiscal", mapOf("timeout" to "2000"))
        // Makes the first command fail. The first data event must then be the answer to id 8.
        MyPosFiscalApp.deaths = 1
        send("embedded:mypos/fiscal", """{"id":7,"jsonrpc":"2.0","method":"ReadFiscalNumbers"}""")
        send("embedded:mypos/fiscal", """{"id":8,"jsonrpc":"2.0","method":"ReadFiscalNumbers"}""")
        assertEquals(8, framedJson(data("embedded:mypos/fiscal")).getInt("id"))
    }

    @Test
    fun myPosSmartPaymentResultReachesThePageFramed() {
        ok("connectDevice", "embedded:mypos/smart", null)
        send("embedded:mypos/smart", """{"payment":{"productAmount":12.5,"currency":"EUR"}}""")
        // The answer call returns true, and only after that does the framed payment result reach
        // the page.
        assertTrue(MyPosPaymentApp.answer(host.activity))
        val result = framedJson(data("embedded:mypos/smart"))
        assertEquals(0, result.getInt("status"))
        assertEquals(12.5, result.getDouble("amount"), 0.0)
        assertTrue(result.getBoolean("transactionApproved"))
    }

    @Test
    fun aCancelledMyPosPaymentReachesThePageAsCanceled() {
        ok("connectDevice", "embedded:mypos/smart", null)
        send("embedded:mypos/smart", """{"payment":{"productAmount":12.5,"currency":"EUR"}}""")
        assertTrue(MyPosPaymentApp.answer(host.activity, cancelled = true))
        val result = framedJson(data("embedded:mypos/smart"))
        // A cancelled payment gives status 1 and the status text below.
        assertEquals(1, result.getInt("status"))
        assertEquals("TRANSACTION_CANCELED", result.getString("statusText"))
    }

    @Test
    fun tremolTalksXmlToTheServiceAtTheEndpointParam() {
        ok("connectDevice", "embedded:tremol/sts", mapOf("endpoint" to tremol))
        send("embedded:tremol/sts", """<Command Name="ReadStatus"/>""")
        assertEquals("\u0002<Res Code=\"0\"/>\u0003", data("embedded:tremol/sts"))
        assertEquals(TremolService.serialNumber, ok("getDeviceSerialNumber", "embedded:tremol/sts").asString)
    }

    @Test
    fun aTremolWriteThatFailsLeavesTheLaterOnesRunning() {
        ok("connectDevice", "embedded:tremol/sts", mapOf("endpoint" to tremol))
        // The first write fails. The one data event must then be the second command's answer.
        TremolService.failures = 1
        send("embedded:tremol/sts", """<Command Name="ReadStatus"/>""")
        send("embedded:tremol/sts", """<Command Name="ReadStatus"/>""")
        assertEquals("\u0002<Res Code=\"0\"/>\u0003", data("embedded:tremol/sts"))
    }

    @Test
    fun daisyAnswersOverItsMessengerFramed() {
        ok("connectDevice", "embedded:daisy/smart", mapOf("timeout" to "2000"))
        send("embedded:daisy/smart", """{"command":"status"}""")
        val reply = framedJson(data("embedded:daisy/smart"))
        assertEquals("OK", reply.getString("status"))
        assertEquals("status", reply.getJSONObject("request").getString("command"))
    }

    @Test
    fun usbPermissionIsAskedOnFirstUse_deniedRefusesAndGrantedConnects() {
        // The device starts without permission, so the first connect must ask the user.
        val adapter = UsbDevices.attach(UsbDevices.Ftdi(8), granted = false)
        UsbDevices.userGrants = false
        // A denied request refuses the connection and claims no interface.
        assertTrue(error(callFromBridgeThread("connectDevice", "usb:1008", null)).endsWith("Permission denied"))
        assertTrue(adapter.claimed.isEmpty())
        UsbDevices.userGrants = true
        assertNull(callFromBridgeThread("connectDevice", "usb:1008", null)["error"])
        // Once the user grants permission, interface 0 is claimed.
        assertEquals(setOf(0), adapter.claimed)
        assertEquals("SER8", ok("getDeviceSerialNumber", "usb:1008").asString)
    }

    @Test
    fun usbDriverIsChosenByVendorAndClass_unknownDevicesAreRefused() {
        // An interface class of 0xFF still gets a driver here, so the choice does not rest on the
        // class alone.
        val epson = UsbDevices.attach(UsbDevices.Printer(9, interfaceClass = 0xFF))
        ok("connectDevice", "usb:1009", null)
        assertEquals(setOf(0), epson.claimed)
        UsbDevices.attach(UsbDevices.Printer(10, vid = 0x1234, pid = 0x5678, interfaceClass = 0xFF))
        // The refusal lists vid and pid in hex, the device class fields, and each interface's
        // class in decimal: 0xFF shows as 255.
        assertEquals("Unsupported device (vid=1234 pid=5678 class=0 sub=0 proto=0 if0[class=255 sub=1 proto=2])",
            error(call("connectDevice", "usb:1010", null)))
    }

    @Test
    fun unknownIdsAndBadParamsAreRefusedOrIgnored() {
        // For the serial number, an unknown embedded id is refused with a plain message. Unknown
        // USB and Bluetooth ids have the id appended.
        assertEquals("Unknown device", error(call("getDeviceSerialNumber", "embedded:9")))
        assertEquals("Unknown device id:usb:9999", error(call("connectDevice", "usb:9999", null)))
        assertEquals("Unknown device id:bt:00-00-00-00-00-00", error(call("connectDevice", "bt:00-00-00-00-00-00", null)))
        // Connecting to an unknown embedded id gives no error.
        ok("connectDevice", "embedded:9", null)
        // Sending to a listed USB device that was never connected gives no error.
        ok("sendData", "usb:1002", "AA")
        // The params may also come as a string holding JSON.
        assertEquals("Invalid argument 'bauds': fast", error(call("connectDevice", "usb:1002", """{"bauds":"fast"}""")))
    }
}
