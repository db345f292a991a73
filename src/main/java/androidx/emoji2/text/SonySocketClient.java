package androidx.emoji2.text;

import app.device2.FirstStringResult;
import app.tasks.ExpiryTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the Sony display's simple IP control (24-byte messages on local port 20060). Replies
 * are read on readerThread (ExpiryTask kind 13) into result; errorMessage keeps the last
 * error text.
 */
public final class SonySocketClient {
    public Object socket;
    public Object result;
    public String errorMessage;
    public Thread readerThread;

    public FirstStringResult send(byte[] request) {
        FirstStringResult result = new FirstStringResult();
        // Set before sending, so the reader thread fills in this request's result.
        this.result = result;
        try {
            // Connects on the first send only. Later sends reuse the socket and the reader thread.
            if (this.socket == null) {
                Socket socket = new Socket();
                // Waits at most 5 seconds to connect.
                socket.connect(new InetSocketAddress("127.0.0.1", 20060), 5000);
                this.socket = socket;
                this.readerThread = new Thread(new ExpiryTask(this, 13), "SonySocketClient");
                this.readerThread.start();
            }
            ((Socket) this.socket).getOutputStream().write(request);
        } catch (IOException e) {
            // On failure the result is still returned, unfilled. errorMessage says why.
            this.errorMessage = e.getMessage();
        }
        return result;
    }
}
