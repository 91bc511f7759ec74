/*
 * Runs GradingTestRunner over small nested test classes and over the example package, then checks
 * what the report gives back: summary and detailed text, total percent, the passing flag, and the
 * exceptions run() throws. Each test builds its own matrix, so every expected total is 100 minus
 * the percents of the failing groups.
 */
package hr.fer.junit.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.discovery.DiscoverySelectors;

class GradingTestRunnerTest {

	/** Graded tests beside plain ones, which the report counts under the group "". */
	static class WithPlainTests {
		@Grading(testGroup = "g")
		void graded() {
		}

		@Grading(testGroup = "h")
		@SuppressMessage
		void gradedFailing() {
			// @SuppressMessage without text hides this failure message, so the summary lists the
			// test under h with no message line.
			fail("h fails");
		}

		@Test
		void plain() {
		}

		@Test
		void plainFailing() {
			fail("plain fails");
		}
	}

	/** Group names of GradingMatrixModelBuilder's javadoc, all tests passing. */
	static class DottedGroups {
		@Grading(testGroup = "2. grupa")
		@SuppressMessage
		void second() {
		}

		@Grading(testGroup = "GroupA")
		void first() {
		}
	}

	/**
	 * Shared setup that grades WithPlainTests against the given matrix; it calls build() here, so
	 * callers pass the builder unbuilt.
	 */
	private static GradingTestRunner runner(GradingMatrixModelBuilder matrix) {
		GradingTestRunner runner = new GradingTestRunner(matrix.build());
		runner.addTestClasses(WithPlainTests.class);
		return runner;
	}

	@Test
	void runsSelectedClassesAndGroups() {
		var matrix = new GradingMatrixModelBuilder().and("addition", 40).and("division", 30);
		GradingTestRunner runner = new GradingTestRunner(matrix.build());
		runner.addDiscoverySelector(DiscoverySelectors.selectPackage("hr.fer.junit.grading.example"));
		// The Simple display name generator yields bare method names such as dividesByOne, and the
		// expected text below relies on them.
		runner.setConfigParameters(
				Map.of("junit.jupiter.displayname.generator.default", "org.junit.jupiter.api.DisplayNameGenerator$Simple"));
		// Only the division group runs, so its 30% is the whole deduction: 100 - 30 = 70.
		runner.setTestGroupExpressionFilter("division");
		GradingReport report = runner.run();
		StringWriter details = new StringWriter();
		report.printDetailedSummaryTo(details);
		// The regexes drop the six-space stack trace lines and the closing reduction and total
		// lines, which leaves only headers, results and messages.
		assertEquals("""
				Testing group: division
				  dividesByOne [FAIL]
				    Division by one is wrong.
				  dividesEvenly [FAIL]
				    6 / 2 ==> expected: <3> but was: <4>
				""", details.toString().replaceAll("(?m)^      .*\n", "").replaceAll("  --> [^\n]*\nTotal.*\n", ""));
		assertEquals(70, report.getTotalPercent());
		assertFalse(report.isPassing());
	}

	@Test
	void plainTestsCountUnderEmptyGroup() {
		GradingReport report = runner(new GradingMatrixModelBuilder().and("g", 40).and("h", 15)).run();
		StringWriter summary = new StringWriter();
		report.printSummaryTo(summary);
		// The failing plain test is listed under the empty group and deducts 0% because "" is not
		// in this matrix; h's failure costs 15, which gives 85.
		assertEquals("""
				Testing group:\s
				  GradingTestRunnerTest$WithPlainTests.plainFailing()
				    plain fails
				  --> Reducing 0%
				Testing group: h
				  GradingTestRunnerTest$WithPlainTests.gradedFailing()
				  --> Reducing 15%
				Total percent: 85%
				""", summary.toString());
		StringWriter details = new StringWriter();
		report.printDetailedSummaryTo(details);
		assertTrue(details.toString().contains("  GradingTestRunnerTest$WithPlainTests.plain() [PASS]"));
		report.printStatisticsTo(new StringWriter());
		assertFalse(report.isPassing());

		// Once "" carries 90, its plain failure plus h's 15 would take the total to 100 - 105 =
		// -5, yet the report gives 0.
		assertEquals(0, runner(new GradingMatrixModelBuilder().and("", 90).and("g", 40).and("h", 15)).run()
				.getTotalPercent());
	}

	@Test
	void dottedGroupNamesAreGraded() {
		GradingTestRunner runner = new GradingTestRunner(new GradingMatrixModelBuilder()
				.and("GroupA", 50, "Description Group A").and("2. grupa", 100, "Opis druge grupe").build());
		runner.addTestClasses(DottedGroups.class);
		GradingReport report = runner.run();
		assertEquals("", report.getPreconditionFailure());
		assertTrue(report.isPassing());
		assertEquals(100, report.getTotalPercent());
	}

	@Test
	void runWithoutTestsOrWithGroupsMissingFromMatrix() {
		GradingTestRunner withoutTests = runner(new GradingMatrixModelBuilder().and("g", 40).and("h", 15));
		withoutTests.setTestGroupExpressionFilter("none");
		// A filter matching no group leaves nothing to run, and run() signals that by throwing.
		assertThrows(NoTestsFoundException.class, withoutTests::run);

		var missing = assertThrows(TestsWithoutTestGroupInGradingMatrixException.class,
				() -> runner(new GradingMatrixModelBuilder().and("g", 40)).run());
		assertEquals("Missing testGroups: h", missing.getMessage());
		assertEquals("h", missing.getTests().get(0).testGroup());
		assertEquals(1, missing.getTests().size());
	}
}
