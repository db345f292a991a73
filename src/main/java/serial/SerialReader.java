package serial;

import android.hardware.usb.UsbRequest;

// The port's read side: the request queued on the bulk-in endpoint
public final class SerialReader {
    /**
     * One request per reader; initialize() binds it to an endpoint before use.
     */
    public final UsbRequest request = new UsbRequest();
}
