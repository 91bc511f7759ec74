/*
 * Unchecked exception thrown by the grading matrix model for a duplicate or unknown group or a
 * percent outside 0 to 100.
 */
package hr.fer.junit.grading;

/**
 * This class contains only class constructors.
 */
public class GradingMatrixException extends RuntimeException {

	/**
	 * No message is set, so getMessage returns null.
	 */
	public GradingMatrixException() {
	}

	public GradingMatrixException(String message, Throwable cause) {
		super(message, cause);
	}

	public GradingMatrixException(String message) {
		super(message);
	}

	public GradingMatrixException(Throwable cause) {
		super(cause);
	}

}
