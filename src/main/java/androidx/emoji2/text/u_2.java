package androidx.emoji2.text;

import app.device2.FirstStringResult;
import app.tasks.ExpiryTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the Sony display's simple IP control (24-byte messages on local port 20060). Replies
 * are read on thread g (ExpiryTask kind 13) into the result d; c is the socket and f the last
 * error text.
 */
public final class u_2 {
    public Object c;
    public Object d;
    public String f;
    public Thread g;

    public FirstStringResult s(byte[] request) {
        FirstStringResult result = new FirstStringResult();
        this.d = result;
        try {
            if (this.c == null) {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", 20060), 5000);
                this.c = socket;
                this.g = new Thread(new ExpiryTask(this, 13), "SonySocketClient");
                this.g.start();
            }
            ((Socket) this.c).getOutputStream().write(request);
        } catch (IOException e) {
            this.f = e.getMessage();
        }
        return result;
    }
}
