package hr.fer.junit.grading;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 * SuppressMessage annotation, by default, prints all messages. Because GradingExtension
 * prints all messages to enable full grading report even when log messages are too
 * long. With this annotation one can suppress output of console messages.
 */
@ExtendWith(GradingExtension.class)
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SuppressMessage {
    /**
     * value is a optional message. Normally, there is no need for additional
     * explanations.
     *
     * @return
     */
    String value() default "";
}
