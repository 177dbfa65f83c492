/*
 * Carries a numeric error code with either a cause or a message; getMessage wraps the base text in
 * a prefix chosen by that code, and callers dispatch on getCode.
 */
package chat.client;

public class ComunicatorException extends Exception {

	public static final int ERROR_OPEN_CONNECTION = -1;
	public static final int ERROR_CONNECTION = -2;
	public static final int ERROR_COMMAND = -3;
	public static final int ERROR_STATUS = -4;
	public static final int ERROR_OTHER = -5;

	private static final long serialVersionUID = -5910820521605992750L;

	private int code;

	/**
	 * With a cause, super.getMessage() is the cause's toString.
	 */
	public ComunicatorException(int code, Exception cause) {
		super(cause);
		this.code = code;
	}

	public ComunicatorException(int code, String message) {
		super(message);
		this.code = code;
	}

	@Override
	public String getMessage() {
		String msg = "";
		// ERROR_OTHER and any unlisted code match no case and give an empty message.
		switch (code) {
		case ERROR_STATUS:
			msg = super.getMessage();
			break;
		case ERROR_COMMAND:
			msg = "(Error sending command: " + super.getMessage() + ")";
			break;
		case ERROR_CONNECTION:
			msg = "(Error in connection: " + super.getMessage() + ")";
			break;
		case ERROR_OPEN_CONNECTION:
			msg = "(Error while setting connection: " + super.getMessage() + ")";
			break;
		}
		return msg;
	}

	public int getCode() {
		return code;
	}
}
