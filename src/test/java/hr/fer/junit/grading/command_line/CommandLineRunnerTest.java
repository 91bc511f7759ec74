/*
 * Drives CommandLineRunner.main with argument arrays and compares what it prints, covering the
 * three output modes, the group filter, where the matrix is read from, and argument errors. The
 * last test calls the static grading methods directly. Every run grades the example package, whose
 * division group fails, so a matrix that deducts 30 for division yields 70%.
 */
package hr.fer.junit.grading.command_line;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.discovery.DiscoverySelectors;

import com.beust.jcommander.ParameterException;

import hr.fer.junit.grading.GradingMatrixModelBuilder;
import hr.fer.junit.grading.GradingReport;

class CommandLineRunnerTest {

	private static final String EXAMPLE = "hr.fer.junit.grading.example";
	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	private static final String MATRIX = "src/test/resources/gradingMatrix.csv";

	/**
	 * main prints to System.out, so the stream is swapped for a byte buffer and restored in
	 * finally even when main throws, which the argument-error tests rely on.
	 */
	private static String run(String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			CommandLineRunner.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void summaryListsFailedTestsByGroupAndTotal() throws IOException {
		String output = run("-p", EXAMPLE, "-gm", MATRIX);
		assertEquals("""
				Testing group: division
				  ExampleGrading.dividesByOne()
				    Division by one is wrong.
				  ExampleGrading.dividesEvenly()
				    6 / 2 ==> expected: <3> but was: <4>
				  --> Reducing 30%
				Total percent: 70%
				""", output);
	}

	@Test
	void detailsListEveryTestWithItsStackTrace() throws IOException {
		String output = run("-p", EXAMPLE, "-gm", MATRIX, "-m", "details");
		// In details mode the group header shows the matrix description instead of the name, and
		// passing tests are listed as well.
		assertTrue(output.startsWith("Testing group: Adding two numbers\n"), output);
		assertTrue(output.contains("  ExampleGrading.addsPositives() [PASS]\n"), output);
		assertTrue(output.contains("""
				  ExampleGrading.dividesEvenly() [FAIL]
				    6 / 2 ==> expected: <3> but was: <4>
				""" + "      org.junit."), output);
		assertTrue(output.contains("      hr.fer.junit.grading.example.ExampleGrading.dividesEvenly("), output);
		assertTrue(output.endsWith("Total percent: 70%\n"), output);
	}

	@Test
	void statisticsCountTestsOfEveryMatrixGroup() throws IOException {
		String output = run("-p", EXAMPLE, "-gm", MATRIX, "-m", "statistics");
		// Statistics mode prints a box-drawn table whose rows hold a group, its test count and its
		// tests' selectors; rounding's count of 0 and blank selector cell show a matrix group with
		// no tests.
		assertTrue(output.matches("(?s).*│addition *│2 *│\\[class:hr.fer.junit.grading.example.ExampleGrading]/\\[method:adds.*"),
				output);
		assertTrue(output.matches("(?s).*│division *│2 *│.*"), output);
		assertTrue(output.matches("(?s).*│rounding *│0 *│ *│.*"), output);
	}

	@Test
	void testGroupOptionRunsOnlyThatGroup() throws IOException {
		// Only addition runs and both of its tests pass, so no group section is printed, only the
		// total.
		assertEquals("Total percent: 100%\n", run("-p", EXAMPLE, "-gm", MATRIX, "-tg", "addition"));
	}

	@Test
	void matrixComesFromWorkingDirectoryElseClasspath() throws IOException {
		assertTrue(run("-p", EXAMPLE).endsWith("Total percent: 70%\n"));
		Path inWorkingDirectory = Path.of("gradingMatrix.csv");
		// The file must not exist beforehand because the test creates and then deletes it; its
		// division deduction of 50 changes the total to 50%.
		assertFalse(Files.exists(inWorkingDirectory));
		Files.writeString(inWorkingDirectory, "test group;minus percent;description\naddition;5;\ndivision;50;\n");
		try {
			assertTrue(run("-p", EXAMPLE).endsWith("Total percent: 50%\n"));
		} finally {
			Files.delete(inWorkingDirectory);
		}
	}

	@Test
	void helpAndWrongArguments() throws IOException {
		assertTrue(run("-h").startsWith("Usage: "));
		// Leaving out -p is an argument error.
		assertThrows(ParameterException.class, () -> run("-gm", MATRIX));
		// An unknown mode is rejected, and the message lists the accepted values.
		assertTrue(assertThrows(ParameterException.class, () -> run("-p", EXAMPLE, "-m", "loud")).getMessage()
				.contains("[NORMAL, DETAILS, STATISTICS]"));
	}

	@Test
	void gradingFromCode() throws IOException {
		var matrix = new GradingMatrixModelBuilder().and("addition", 10).and("division", 25).build();
		// The expression "all" runs both groups, so division's 25 is deducted, giving 75;
		// filtering to addition below leaves only passing tests.
		GradingReport byPackage = CommandLineRunner.runGrading(matrix, "all", List.of(EXAMPLE));
		assertEquals(75, byPackage.getTotalPercent());
		GradingReport bySelector = CommandLineRunner.runGradingWithDiscoverySelectors(matrix, "addition",
				List.of(DiscoverySelectors.selectClass(EXAMPLE + ".ExampleGrading")));
		assertEquals(100, bySelector.getTotalPercent());
	}
}
