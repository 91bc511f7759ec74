/*
 * An unchecked exception that carries the tests whose test group is missing from the grading
 * matrix; its message names each distinct group once, in the order first seen, while getTests
 * returns the full list with duplicates.
 */
package hr.fer.junit.grading;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Thrown when @Test defines test group in command {@link Grading#testGroup()} that could
 * not be found in grading matrix.
 */
public class TestsWithoutTestGroupInGradingMatrixException extends RuntimeException {
    private List<TestGroupAndIdentifier> tests;

    public TestsWithoutTestGroupInGradingMatrixException(List<TestGroupAndIdentifier> testsWithMissingTestGroupInGradingMatrix) {
        super("Missing testGroups: " + collectTestGroups(testsWithMissingTestGroupInGradingMatrix));
        tests = testsWithMissingTestGroupInGradingMatrix;
    }

    private static String collectTestGroups(List<TestGroupAndIdentifier> testsWithMissingTestGroupInGradingMatrix) {
        // LinkedHashSet drops repeats but keeps encounter order, so groups [a, b, a] give the
        // message "Missing testGroups: a, b".
        return new LinkedHashSet<>(testsWithMissingTestGroupInGradingMatrix.stream()
                .map(tgi -> tgi.testGroup()).toList()
                )
                .stream()
                .collect(Collectors.joining(", "));
    }

    public List<TestGroupAndIdentifier> getTests() {
        return tests;
    }
}
