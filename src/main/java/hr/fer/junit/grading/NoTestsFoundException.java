/*
 * An unchecked exception type whose four constructors pass an optional message and cause straight
 * to RuntimeException, so callers need not declare it.
 */
package hr.fer.junit.grading;

/**
 * If no test methods where discovered.
 */
public class NoTestsFoundException extends RuntimeException {
    public NoTestsFoundException() {
    }

    public NoTestsFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoTestsFoundException(String message) {
        super(message);
    }

    public NoTestsFoundException(Throwable cause) {
        super(cause);
    }
}
