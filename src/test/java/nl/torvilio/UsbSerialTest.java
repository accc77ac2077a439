/*
 * Builds fake USB devices in Robolectric's UsbManager and lets UsbSerialManager find one by vendor
 * and product id, open a driver and report through a listener. The listener records each event and
 * keeps the opened driver. A device with a communications interface and a CDC data interface gets
 * the CDC driver; a device with one vendor-specific interface and the ids used here gets the FTDI
 * driver, whose read is fed a packet through the shadowed connection. The last test covers a
 * missing device and a permission refused through the broadcast the manager listens for.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.usbserial.UsbSerialDriver;
import nl.torvilio.usbserial.UsbSerialDriverCDC;
import nl.torvilio.usbserial.UsbSerialDriverFTDI;
import nl.torvilio.usbserial.UsbSerialManager;

/** L9: UsbSerialManager with the CDC and FTDI drivers; Robolectric's UsbManager is the device. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final List<String> events = new ArrayList<>();
    /**
     * The driver handed to onDriverOpen, kept so tests can write and read through it.
     */
    private UsbSerialDriver opened;

    private final UsbSerialManager.DriverListener listener = new UsbSerialManager.DriverListener() {
        public void onDriverError(UsbSerialDriver driver, String error) { events.add("error " + error); }
        public void onDriverOpen(UsbSerialDriver driver) { opened = driver; events.add("open"); }
        public void onDriverClose(UsbSerialDriver driver) { events.add("close"); }
        public void onDriverPermissionDenied() { events.add("denied"); }
    };

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        // Only the id, class and endpoints matter here; the name is null and the other fields are
        // zero.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private UsbDevice attach(String name, int vendorId, int productId, boolean permission, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        // The stub answers the device's serial lookup with the same serial the builder was given.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(
                new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // With permission false, the device is listed but not permitted, so opening it goes
        // through the permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static UsbEndpoint bulk(int address) {
        // A bulk endpoint with a 64-byte maximum packet and no polling interval.
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    @Test
    public void cdcDeviceOpensItsDriverAndWritesToTheDataEndpoint() throws Exception {
        attach("/dev/bus/usb/001/002", 0x2341, 0x8037, true,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x81), bulk(0x02)));
        // The constructor looks up and opens the device itself, so the listener has already heard
        // open when it returns.
        UsbSerialManager manager = new UsbSerialManager(context, usbManager, 0x2341, 0x8037, null, listener);
        assertEquals("open", events.get(0));
        assertTrue(opened instanceof UsbSerialDriverCDC);
        // write reports all five bytes of hello as sent.
        assertEquals(5, opened.write("hello".getBytes(), 100));
        manager.close();
    }

    @Test
    public void ftdiDeviceOpensItsDriverAndReadsPacketsWithoutTheirStatusBytes() throws Exception {
        attach("/dev/bus/usb/001/003", 0x0403, 0x6001, true, usbInterface(0, 0xFF, bulk(0x81), bulk(0x02)));
        UsbSerialManager manager = new UsbSerialManager(context, usbManager, 0x0403, 0x6001, null, listener);
        assertEquals("open", events.get(0));
        assertTrue(opened instanceof UsbSerialDriverFTDI);

        // The driver keeps its connection in a private field; reflection reaches it to get
        // Robolectric's shadow, which can feed incoming data.
        Field connection = UsbSerialDriverFTDI.class.getDeclaredField("connection");
        connection.setAccessible(true);
        ShadowUsbDeviceConnection device = shadowOf((UsbDeviceConnection) connection.get(opened));
        // A packet starts with the two modem status bytes.
        byte[] packet = new byte[64];
        packet[0] = 0x01;
        packet[1] = 0x60;
        System.arraycopy("hello".getBytes(StandardCharsets.US_ASCII), 0, packet, 2, 5);
        // The device answers once the driver has queued its read request.
        Thread answer = new Thread(() -> {
            // writeIncomingData throws IllegalStateException until a read request is queued, so
            // the thread keeps retrying, yielding between tries.
            for (;;) {
                try {
                    device.writeIncomingData(packet);
                    return;
                } catch (IllegalStateException notQueuedYet) {
                    Thread.yield();
                }
            }
        });
        // A daemon thread, so a read that is never queued cannot keep the JVM alive.
        answer.setDaemon(true);
        answer.start();
        byte[] buffer = new byte[64];
        // The 64-byte packet minus its two status bytes leaves 62 data bytes; the first five are
        // hello and the rest are zero.
        assertEquals(62, opened.readAsync(buffer));
        assertEquals("hello", new String(buffer, 0, 5, StandardCharsets.US_ASCII));
        manager.close();
    }

    @Test
    public void missingDeviceAndRefusedPermissionAreReported() throws Exception {
        // No device with these ids is attached yet, so the constructor reports an error and never
        // reaches open.
        new UsbSerialManager(context, usbManager, 0x2341, 0x8037, null, listener).close();
        assertEquals("error No device found!", events.get(0));

        UsbDevice device = attach("/dev/bus/usb/001/004", 0x0403, 0x6001, false,
                usbInterface(0, 0xFF, bulk(0x81), bulk(0x02)));
        // Without permission, the manager asks for it and waits for the result broadcast.
        new UsbSerialManager(context, usbManager, 0x0403, 0x6001, null, listener);
        // The user refuses in the system's permission dialog.
        context.sendBroadcast(new Intent("nl.torvilio.UsbSerialManager.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Delivers the broadcast to the manager's receiver on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because the earlier no-device error holds index 0.
        assertEquals("denied", events.get(1));
    }
}
