package hr.fer.junit.grading;

import org.junit.platform.launcher.TestIdentifier;

/**
 * TestGroupAndIdentifier represents {@link TestIdentifier} and {@link Grading#testGroup()}
 * on @Test annotated method.
 *
 * @param testGroup defined in {@link Grading}
 * @param id        testIdentifier from JUnit
 */
public record TestGroupAndIdentifier(String testGroup, TestIdentifier id) {

}
