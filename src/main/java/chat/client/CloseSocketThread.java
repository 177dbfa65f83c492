/*
 * Calls ComunicatorUtil.closeASocket, then sleeps SLEEP_TIME, in an endless loop on a background
 * thread.
 */
package chat.client;

public class CloseSocketThread extends Thread {

	/**
	 * 1000 * 60 ms is one minute between calls.
	 */
	public static long SLEEP_TIME = 1000 * 60;

	public CloseSocketThread() {
		setName("Chat-CloseSocketThread");
		setContextClassLoader(null);
		setDaemon(true);
	}

	public void run() {
		while (true) {
			ComunicatorUtil.closeASocket();

			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
