/*
 * Opens TCP connections to a given host and port and exchanges data over them, closing each
 * connection when its exchange ends. sendCommand writes one serialized command object and reads
 * one object back. sendTransfer and receiveTransfer first send the control bytes of a NewMessage,
 * then stream raw bytes in 1024-byte chunks from or into a caller's stream. Static state is shared
 * by every caller: a queue of wrapped sockets, a counter of open counted sockets, and a
 * CloseSocketThread started when the class loads. The counter rises in openSocketPoolConnection
 * and falls when closeSocketPoolConnection or closeASocket closes a socket.
 */
package chat.client;

import chat.commands.IServerCommand;
import chat.commands.conversation.NewMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ComunicatorUtil {
    /**
     * Queue of wrapped sockets that closeASocket takes from, one per call.
     */
    private static BlockingQueue<SocketWrapper> socketPool = new LinkedBlockingQueue<SocketWrapper>();
    /**
     * Sockets opened by openSocketPoolConnection and not yet closed through this class;
     * getSocketPoolCount reads it.
     */
    private static AtomicInteger socketPoolCount = new AtomicInteger();
    private static CloseSocketThread closeSocketThread = new CloseSocketThread();

    static {
        // Started once, when the class is first initialized, before any method here can run.
        closeSocketThread.start();
    }

    /**
     * Each call connects a new socket, wraps it, counts it and stamps lastUsed with the current
     * time. If the host cannot be resolved or the connect fails, the exception propagates before
     * the increment, so the count stays unchanged.
     */
    static SocketWrapper openSocketPoolConnection(String host, int port) throws UnknownHostException, IOException {
        SocketWrapper sw = null;

        if (sw == null) {
            Socket s = new Socket(host, port);
            s.setReuseAddress(true);
            sw = new SocketWrapper(s);
            socketPoolCount.incrementAndGet();
        }

        sw.setLastUsed(System.currentTimeMillis());
        return sw;
    }

    /**
     * The null and isClosed checks mean a second call for the same wrapper does not decrement the
     * count again. If close throws, the trace is printed and the count is left as it was.
     */
    static void closeSocketPoolConnection(SocketWrapper connection) {
        try {
            if ((connection != null) && (connection.getSocket() != null) && !connection.getSocket().isClosed()) {
                connection.getSocket().close();
                socketPoolCount.decrementAndGet();
            }
        } catch (IOException e) {
            // TODO exception provavelmente ja fechada
            e.printStackTrace();
        }
    }

    /**
     * A zero timeout makes poll return at once, with null when the queue is empty, so this never
     * waits; at most one socket is closed per call.
     */
    static void closeASocket() {
        try {
            SocketWrapper sw = socketPool.poll(0, TimeUnit.NANOSECONDS);

            if (sw != null) {
                try {
                    sw.getSocket().close();
                    socketPoolCount.decrementAndGet();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Transfer sockets are not counted, so closing one leaves socketPoolCount alone; any exception
     * from close is swallowed.
     */
    static void closeFileTransferConnection(Socket connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            /* proposital. Ja estava em processo de finalizar mesmo.." */
        }
    }

    /**
     * The reply is cast to T unchecked, so a reply of another type fails only where the caller
     * uses it as T. Every call opens its own connection and the finally block closes it, even on
     * failure.
     */
    @SuppressWarnings("unchecked")
    static <T extends IServerCommand> T sendCommand(T command, String host, int port) throws ComunicatorException {
        T result = null;
        SocketWrapper connection = null;

        try {
            connection = openSocketPoolConnection(host, port);

            ObjectOutputStream output = connection.getOutputStream();
            output.writeObject(command);

            // The input stream is opened only after the command is written, because constructing
            // an ObjectInputStream blocks until the peer's stream header is read.
            ObjectInputStream input = connection.getInputStream();
            result = (T) input.readObject();
        } catch (UnknownHostException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_OPEN_CONNECTION, e);
        } catch (IOException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_CONNECTION, e);
        } catch (ClassNotFoundException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_COMMAND, e);
        } finally {
            // If opening failed, connection is still null and this call does nothing.
            closeSocketPoolConnection(connection);
        }

        return result;
    }

    /**
     * The caller owns bis; it is read to its end but not closed here.
     */
    static void sendTransfer(String host, int port, NewMessage message, BufferedInputStream bis) throws ComunicatorException {
        Socket connection = null;

        try {
            connection = new Socket(host, port);
            connection.setReuseAddress(true);
            OutputStream os = connection.getOutputStream();
            byte[] control = message.getBytes();
            os.write(control, 0, control.length);
            os.flush();

            // Example: a 2500-byte input goes out as writes of 1024, 1024 and 452 bytes, then read
            // returns -1 and the loop ends.
            byte[] mybytearray = new byte[1024];
            int readed = -1;

            do {
                readed = bis.read(mybytearray, 0, mybytearray.length);

                if (readed != -1) {
                    os.write(mybytearray, 0, readed);
                }
            } while (readed != -1);

            os.flush();
        } catch (UnknownHostException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_OPEN_CONNECTION, e);
        } catch (IOException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_CONNECTION, e);
        } finally {
            closeFileTransferConnection(connection);
        }
    }

    /**
     * Bytes are copied until the server closes its side and read returns -1. bos is neither
     * flushed nor closed here, so the caller must flush it to push out the last buffered bytes.
     */
    static void receiveTransfer(String host, int port, NewMessage message, BufferedOutputStream bos) throws ComunicatorException {
        Socket connection = null;

        try {
            connection = new Socket(host, port);
            connection.setReuseAddress(true);
            InputStream is = connection.getInputStream();
            OutputStream os = connection.getOutputStream();
            byte[] control = message.getBytes();
            os.write(control, 0, control.length);
            os.flush();

            byte[] mybytearray = new byte[1024];
            int bytesRead = -1;

            do {
                bytesRead = is.read(mybytearray, 0, mybytearray.length);

                if (bytesRead != -1) {
                    bos.write(mybytearray, 0, bytesRead);
                }
            } while (bytesRead != -1);
        } catch (UnknownHostException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_OPEN_CONNECTION, e);
        } catch (IOException e) {
            throw new ComunicatorException(ComunicatorException.ERROR_CONNECTION, e);
        } finally {
            closeFileTransferConnection(connection);
        }
    }

    /**
     * Counts only sockets from openSocketPoolConnection; transfer sockets are excluded.
     */
    public static int getSocketPoolCount() {
        return socketPoolCount.get();
    }
}
