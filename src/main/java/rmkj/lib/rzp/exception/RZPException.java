/*
 * Checked exception thrown when an archive, an entry or a write fails; one constructor also keeps
 * the underlying cause.
 */
package rmkj.lib.rzp.exception;

public class RZPException extends Exception {
	private static final long serialVersionUID = 1L;

	public RZPException(String message) {
		super(message);
	}

	public RZPException(String message, Throwable cause) {
		super(message, cause);
	}
}
