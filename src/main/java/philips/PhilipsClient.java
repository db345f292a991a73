package philips;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import uk.org.galrivio.log.Log2;

/**
 * Client of the display's local TCP control port. send connects on first use and starts a reader;
 * success turns true when the display answers, errorMessage keeps the last failure.
 */
public final class PhilipsClient {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5000;

    public boolean success;
    public Object errorMessage;
    public Object socket;
    public Object readerThread;

    public void send(byte[] packet) {
        try {
            // A null socket means there has been no connection yet or the reader has dropped the
            // last one, so a new connection and a new reader are created here.
            if (this.socket == null) {
                Socket connection = new Socket();
                // The 5000 passed here is the connect timeout in milliseconds, not the port, even
                // though the two values happen to match.
                connection.connect(new InetSocketAddress(HOST, PORT), 5000);
                this.socket = connection;
                Thread reader = new Thread(this::read);
                this.readerThread = reader;
                reader.start();
            }
            ((Socket) this.socket).getOutputStream().write(packet);
        } catch (Exception e) {
            // A failed connect leaves socket null, so the next send tries to connect again, while
            // a failed write keeps the current socket in place.
            this.errorMessage = e.getMessage();
        }
    }

    private void read() {
        Socket connection = (Socket) this.socket;
        try {
            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[64];
            // The loop runs until the thread is interrupted or the stream throws or ends; each
            // successful read only logs the byte count and sets success, and the bytes themselves
            // are not used.
            while (!Thread.interrupted()) {
                int count = input.read(buffer);
                // A read count of -1 means the display closed the stream, which is turned into an
                // error so that the finally block tears the connection down.
                if (count < 0) {
                    throw new Exception("No response");
                }
                Log2.tag("PhilipsClient").verbose("read: data size = %s", count);
                this.success = true;
            }
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        } finally {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            // The field is cleared only while it still holds this reader's connection, and
            // clearing it lets the next send connect anew.
            if (this.socket == connection) {
                this.socket = null;
            }
        }
    }
}
