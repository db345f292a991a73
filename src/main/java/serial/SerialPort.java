package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import holder.TypedHolder;

import java.nio.ByteBuffer;

/**
 * A USB serial port driven as a generic CDC-ACM device: line coding and control lines go over the
 * control interface, data over the bulk endpoints of the data interface.
 */
public final class SerialPort {
    public final UsbDeviceConnection connection;
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public SerialReader reader;
    // primary holds the read buffer
    public final TypedHolder buffer = new TypedHolder(' ', 0);

    /**
     * Defaults send 9600 baud, 8 data bits, no parity and one stop bit on open.
     */
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity = 0;
    private int stopBits = 0;

    private SerialPort(UsbDeviceConnection connection, UsbInterface controlInterface, UsbInterface dataInterface) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
    }

    // The device's CDC port, or null when it has no CDC data interface
    public static SerialPort create(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface control = null;
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Only the first interface of each class is taken, and later ones are ignored.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                control = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) {
                data = usbInterface;
            }
        }
        // control may stay null; control requests then go to interface index 0.
        return data == null ? null : new SerialPort(connection, control, data);
    }

    public boolean open() {
        // Both interfaces are claimed with force, which detaches a kernel driver. The control
        // interface is optional.
        if ((this.controlInterface != null && !this.connection.claimInterface(this.controlInterface, true))
                || !this.connection.claimInterface(this.dataInterface, true)) {
            return false;
        }
        for (int i = 0; i < this.dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = this.dataInterface.getEndpoint(i);
            // Only bulk endpoints count, and the last one found in each direction wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = endpoint;
                } else {
                    this.outEndpoint = endpoint;
                }
            }
        }
        if (this.inEndpoint == null || this.outEndpoint == null) {
            return false;
        }
        this.reader = new SerialReader();
        // The request must be bound to the bulk-in endpoint before reads can be queued.
        if (!this.reader.request.initialize(this.connection, this.inEndpoint)) {
            return false;
        }
        // The 16384-byte buffer is set under the holder's lock, the lock users of primary share.
        synchronized (this.buffer) {
            this.buffer.primary = ByteBuffer.allocate(16384);
        }
        // Line settings go out only once the endpoints are ready. Value 1 raises DTR and leaves
        // RTS low.
        return setLineCoding() && setControlLines(1);
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        // Each setter resends the whole line coding and ignores the result.
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    // 0 none, 1 odd, 2 even, 3 mark, 4 space: the CDC values
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    // 0 none and 1 one stop bit, 2 two, 3 one and a half
    public void setStopBits(int stopBits) {
        // For example, 3 (one and a half) becomes CDC 1. Any value other than 2 or 3 sends 0.
        this.stopBits = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        setLineCoding();
    }

    // CDC has no flow control of its own: DTR stays up, RTS is raised for the RTS modes (1, 2)
    public void setFlowControl(int flowControl) {
        // 1 or 2 gives 3 (DTR and RTS), and anything else gives 1 (DTR only).
        setControlLines(flowControl == 1 || flowControl == 2 ? 3 : 1);
    }

    public int write(byte[] data) {
        // Blocks for up to 5000 ms and returns the bytes sent, or a negative value on failure.
        return this.connection.bulkTransfer(this.outEndpoint, data, data.length, 5000);
    }

    public void close() {
        if (this.reader != null) {
            // reader is null when open() stopped before creating it.
            this.reader.request.close();
        }
        if (this.controlInterface != null) {
            this.connection.releaseInterface(this.controlInterface);
        }
        this.connection.releaseInterface(this.dataInterface);
        // The connection is closed as well, so this port cannot be reopened.
        this.connection.close();
    }

    // SET_LINE_CODING: rate (little-endian), stop bits, parity, data bits
    private boolean setLineCoding() {
        // Seven bytes: 9600 gives 0x80 0x25 0x00 0x00, then stop bits, parity and data bits.
        byte[] coding = {(byte) this.baudRate, (byte) (this.baudRate >> 8), (byte) (this.baudRate >> 16), (byte) (this.baudRate >> 24),
                (byte) this.stopBits, (byte) this.parity, (byte) this.dataBits};
        // Any non-negative transfer result counts as success.
        return controlTransfer(0x20, 0, coding) >= 0;
    }

    // SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS
    private boolean setControlLines(int lines) {
        return controlTransfer(0x22, lines, null) >= 0;
    }

    private int controlTransfer(int request, int value, byte[] data) {
        // Without a control interface, requests are addressed to interface 0.
        int index = this.controlInterface != null ? this.controlInterface.getId() : 0;
        // 0x21 is host-to-device, class request, to an interface; the timeout is 5000 ms.
        return this.connection.controlTransfer(0x21, request, value, index, data, data == null ? 0 : data.length, 5000);
    }
}
