package pro.caltalio.ota.util;

/**
 * Thrown by OS when a file operation or a command fails. The message names what failed and on
 * which path or command.
 */
public class OTAException extends Exception {

	private static final long serialVersionUID = 1L;

	public OTAException(String message, Throwable cause) {
		super(message, cause);
	}

	public OTAException(String message) {
		super(message);
	}

}
