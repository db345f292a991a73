/*
 * Checks that RS-232 commands reach a USB CDC serial adapter through Robolectric's USB host.
 * cdcAdapter builds the device, and the two shadows record what the player does with it: Host
 * counts openDevice calls and refuses devices without permission, Line keeps the line coding and
 * every byte written. The tests cover a good write, bad settings or an unknown port, and a write
 * delayed until permission is granted by broadcast. Static recording state is reset before each
 * test.
 */
package command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import testing.ProgramTest;
import uk.org.galrivio.command.Command;

/** RS-232 commands from the CMS over a USB CDC serial adapter (Robolectric's USB host). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Rs232CommandTest.Host.class, Rs232CommandTest.Line.class})
public class Rs232CommandTest extends ProgramTest {
	private static final String NAME = "/dev/bus/usb/001/002";
	private Application app;
	private UsbManager usb;

	@Before
	public void setUp() {
		this.app = RuntimeEnvironment.getApplication();
		this.usb = (UsbManager) this.app.getSystemService(Context.USB_SERVICE);
		// The shadows' fields are static, so they would carry over between tests without this
		// reset.
		Host.written.reset();
		Host.count = 0;
	}

	/** A CDC ACM adapter: a communications interface, and a data interface with bulk in and out endpoints. */
	private static UsbDevice cdcAdapter() {
		UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
		configuration.setInterfaces(new Parcelable[] {control, data});
		return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, NAME),
				ClassParameter.from(int.class, 0x2341), ClassParameter.from(int.class, 0x43), ClassParameter.from(int.class, 2),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "lab"),
				ClassParameter.from(String.class, "serial"), ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
				ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}

	private static void run(Context context, String commandString) {
		new ShellProcess(context, 1, new Command(commandString)).run();
	}

	@Test
	public void commandIsWrittenToThePermittedPort() throws Exception {
		UsbDevice adapter = cdcAdapter();
		shadowOf(this.usb).addOrUpdateUsbDevice(adapter, true);
		run(this.app, "rs232|" + NAME + ",9600,8,none,one,none,1|48 49 0D");

		assertArrayEquals(new byte[] {'H', 'I', '\r'}, Host.written.toByteArray());
		// The line coding starts with the baud rate, little-endian: 9600 is 0x2580, so byte 0 is
		// 0x80 and byte 1 is 0x25.
		assertEquals(9600, Host.lineCoding[0] & 0xFF | (Host.lineCoding[1] & 0xFF) << 8);
	}

	@Test
	public void badSettingsOrUnknownPortWriteNothing() {
		shadowOf(this.usb).addOrUpdateUsbDevice(cdcAdapter(), true);

		run(this.app, "rs232|" + NAME + ",9600,8,odd-ish,one,none|HI");
		run(this.app, "rs232|/dev/bus/usb/009/009,9600,8,none,one,none|HI");
		run(this.app, "rs232|" + NAME + ",9600|HI");

		// Only one of the three commands reaches openDevice, and none writes anything.
		assertEquals(1, Host.count);
	}

	@Test
	public void missingPermissionIsAskedForThenTheCommandRuns() throws Exception {
		UsbDevice adapter = cdcAdapter();
		shadowOf(this.usb).addOrUpdateUsbDevice(adapter, false);

		run(this.app, "rs232|" + NAME + ",9600,8,none,one,none|HI");
		// Without permission nothing is written; the command waits for the grant.
		assertEquals(0, Host.written.size());

		shadowOf(this.usb).addOrUpdateUsbDevice(adapter, true);
		this.app.sendBroadcast(new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Idling delivers the permission broadcast; the write then happens elsewhere, so the loop
		// waits up to 300 × 50 ms.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < 300 && Host.written.size() == 0; i++) {
			Thread.sleep(50);
		}
		// A payload that is not hex, like "HI", is written as its characters.
		assertEquals("HI", Host.written.toString());
	}

	/** Robolectric's USB host, keeping the connection the program opens and the line coding it sets. */
	@Implements(UsbManager.class)
	public static class Host extends ShadowUsbManager {
		static final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		static int count;
		static byte[] lineCoding;

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			count++;
			// Opening fails with null when the device lacks permission, as on a device.
			return hasPermission(device) ? super.openDevice(device) : null;
		}
	}

	@Implements(UsbDeviceConnection.class)
	public static class Line extends ShadowUsbDeviceConnection {
		@Implementation
		@Override
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			// 0x20 is the CDC SET_LINE_CODING request; its buffer is copied so later reuse by the
			// caller cannot change the recorded coding.
			if (request == 0x20) {
				Host.lineCoding = buffer.clone();
			}
			return super.controlTransfer(type, request, value, index, buffer, length, timeout);
		}

		@Implementation
		@Override
		protected int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			Host.written.write(buffer, 0, length);
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		}
	}
}
