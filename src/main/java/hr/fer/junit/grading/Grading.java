package hr.fer.junit.grading;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * This annotation is meta-annotated with {@linkplain GradingExtension} extension
 * and {@linkplain Test} annotation. It can be used in tests instead of
 * {@linkplain Test}.
 */
@ExtendWith(GradingExtension.class)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Test
public @interface Grading {
	/**
	 * <pre>
	 * &#64;Grading(testGroup = "Some group")
	 * void myTest() {
	 *   ...
	 * }
	 * </pre>
	 *
	 * @return test group for a given test
	 */
	String testGroup();
}
