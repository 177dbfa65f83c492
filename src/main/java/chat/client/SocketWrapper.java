/*
 * Holds a socket with a last-used time and creates each object stream lazily, once, so later calls
 * reuse the same stream.
 */
package chat.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class SocketWrapper {
    private Socket s;
    private long lastUsed;
    private ObjectOutputStream outputStream = null;
    private ObjectInputStream inputStream = null;

    public SocketWrapper(Socket s) {
        super();
        this.s = s;
    }

    public Socket getSocket() {
        return s;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public ObjectOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            // Reused after the first call, because a second ObjectOutputStream would write another
            // stream header onto the socket, which the reader would not expect.
            outputStream = new ObjectOutputStream(s.getOutputStream());
        }

        return outputStream;
    }

    public ObjectInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            // The first call blocks until the peer's stream header arrives.
            inputStream = new ObjectInputStream(s.getInputStream());
        }

        return inputStream;
    }

}
