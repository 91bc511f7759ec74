package hr.fer.junit.grading;

import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciitable.CWC_LongestLine;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test grouping is a concept introduced by this test runner. Every test can be
 * part of the group by annotating it with {@linkplain Grading} annotation
 * containing a testing group.
 */
public class GradingReportListener implements TestExecutionListener, GradingReport {
	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Filled only in testPlanExecutionFinished. Any entry makes isPassing() false.
	 */
	private List<String> preconditionFailureMessages = new LinkedList<>();

	record TestExecution(TestIdentifier id, TestExecutionResult result) {
	}

	/**
	 * All executed tests. This list represents the data required to print a
	 * complete report.
	 */
	private List<TestExecution> allExecutions = new LinkedList<>();
	/**
	 * Map of all started test identifiers by their unique id.
	 */
	private Map<String, TestIdentifier> testIdMap = new HashMap<>();
	/**
	 * Testing groups and its associated minus score. This model is used to create
	 * report.
	 */
	private GradingMatrixModel gradingMatrixModel;
	/**
	 * Map of message that should be reported to student when a test fails. This
	 * allows having different messages for the same test when used in parameterized
	 * tests. Key in the map is test id followed by ".suppressMessage", but this map
	 * stores only the test ids of tests that have annotation on them. Tests without
	 * annotation must use throwable message.
	 */
	private Map<String, String> gradingTestIdSuppressMessage = new HashMap<>();
	/**
	 * Map of test groups. Key in a map is test id followed by ".testGroup", but
	 * this map stores only the test ids of tests that have annotation on them.
	 * Tests without annotation will be considered as belonging to group with empty
	 * testing group name.
	 */
	private Map<String, String> gradingTestIdTestGroup = new HashMap<>();

	public GradingReportListener(GradingMatrixModel model) {
		this.gradingMatrixModel = model;
	}

	@Override
	public int getTotalPercent() {
		// Example: if groups with 30 and 50 fail, this gives 100 - 80 = 20. If groups with 60 and
		// 70 fail, the sum is capped at 100, so this gives 0, never a negative value.
		return 100 - calculateMinusPercent();
	}

	private int calculateMinusPercent() {
		// Each failed group counts once, however many of its tests fail. A group with no percent
		// in the model counts as 0.
		int result = getFailedTestGroups().stream()
				.mapToInt(failedTestGroup -> Objects.requireNonNullElse(gradingMatrixModel.getMinusPercent(failedTestGroup), 0))
				.sum();
		return Math.min(result, 100);
	}

	/**
	 * Returns all the groups where a test had failed.
	 * 
	 * @return sorted names of the failed test groups
	 */
	private Collection<String> getFailedTestGroups() {
		// Only test executions count, so failed containers are ignored. The TreeSet drops
		// duplicate groups and sorts them. Ungrouped tests fall under "".
		return new TreeSet<>(allExecutions.stream()
				.filter(te -> te.result().getStatus() == TestExecutionResult.Status.FAILED)
				.filter(te -> te.id().isTest())
				.map(te -> Objects.requireNonNullElse(getTestGroupFor(te), "")) //
				.toList());
	}

	@Override
	public void printSummaryTo(Writer writer) {
		print(writer, false);
	}

	@Override
	public void printDetailedSummaryTo(Writer writer) {
		print(writer, true);
	}

	@Override
	public void printStatisticsTo(Writer writer) {
		PrintWriter pw = new PrintWriter(writer, true);
		// Ungrouped tests are keyed as "". groupingBy gives no defined row order.
		var testGroupToListOfTestIdentifier = allExecutions //
				.stream() //
				.filter(this.isTest()) //
				.map(te -> new TestGroupAndIdentifier(getTestGroupFor(te), te.id())) //
				.collect(Collectors.groupingBy(tgi -> tgi.testGroup() == null ? "" : tgi.testGroup())) //
		;
		// Groups in the model that have no executed tests still get a row, with zero tests.
		gradingMatrixModel.testGroups().forEach(tg -> {
			if (!testGroupToListOfTestIdentifier.containsKey(tg)) {
				testGroupToListOfTestIdentifier.put(tg, List.of());
			}
		});
		AsciiTable asciiTable = new AsciiTable();
		asciiTable.addRule();
		asciiTable.addRow("testGroup", "# tests", "test IDs");
		asciiTable.addRule();
		testGroupToListOfTestIdentifier //
				.entrySet() //
				.stream() //
				.forEach(entry -> {
					// AsciiTable renders "<br>" as a line break inside the cell, so each test id
					// gets its own line.
					asciiTable.addRow(entry.getKey(), entry.getValue().size(),
									entry.getValue()
											.stream()
											.map(tgi -> getTestClassMethodName(tgi.id()))
											.collect(Collectors.joining("<br>")));
					asciiTable.addRule();
				});
		// Each column is sized to its longest line.
		CWC_LongestLine cwc = new CWC_LongestLine();
		asciiTable.getRenderer().setCWC(cwc);

		pw.println(asciiTable.render());
	}

	private String getTestClassMethodName(TestIdentifier ti) {
		// Keeps only the class and method segments of the unique id. Segments of any other type
		// are dropped.
		return ti.getUniqueIdObject()
				.getSegments()
				.stream()
				.filter(s -> s.getType().equals("class") || s.getType().equals("method"))
				.map(s -> "[" + s.getType() + ":" + s.getValue() + "]")
				.collect(Collectors.joining("/"));

	}

	private void print(Writer writer, boolean printDetails) {
		PrintWriter pw = new PrintWriter(writer, true);
		// The guard skips the loop entirely when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Run tests:");
			for (TestExecution e : allExecutions) {
				log.debug("Test identifier: {} result: {}", e.id(), e.result());
			}
		}
		printTestExecutions(pw, printDetails);
		printTotalPercent(pw);
	}

	private void printTotalPercent(PrintWriter pw) {
		pw.printf("Total percent: %d%%%n", getTotalPercent());
	}

	/**
	 * The summary lists only failures, and the detailed report adds passes. Aborted tests appear
	 * in neither.
	 */
	private void printTestExecutions(PrintWriter pw, boolean printDetails) {
		Map<String, List<TestExecution>> testGroupToTestExecutionMap;
		if (printDetails) {
			testGroupToTestExecutionMap = generateTestGroupToTestExecutionMap(
					te -> te.result().getStatus() == TestExecutionResult.Status.FAILED
							|| te.result().getStatus() == TestExecutionResult.Status.SUCCESSFUL);
		} else {
			testGroupToTestExecutionMap = generateTestGroupToTestExecutionMap(
					te -> te.result().getStatus() == TestExecutionResult.Status.FAILED);
		}
		printTestExecutions(pw, testGroupToTestExecutionMap, printDetails);
	}

	private void printTestExecutions(PrintWriter pw, Map<String, List<TestExecution>> testGroupToTestExecutionMap,
			boolean printDetails) {
		// Groups arrive in sorted order from generateTestGroupToTestExecutionMap.
		testGroupToTestExecutionMap.entrySet().stream().forEach(testGroupToListOfFailureEntry -> {
			pw.printf("Testing group: %s%n",
					gradingMatrixModel.getTestGroupDisplayText(testGroupToListOfFailureEntry.getKey()));
			testGroupToListOfFailureEntry.getValue().stream().forEach(execution -> {
				// indent() appends a newline. stripTrailing() removes it so " [PASS]" or " [FAIL]"
				// stays on the same line.
				pw.print(extractTestName(execution.id()).indent(2).stripTrailing());
				if (printDetails) {
					printPassOrFail(pw, execution);
				} else {
					pw.println();
				}

				execution.result().getThrowable().ifPresent(t -> {
					// A suppress message replaces the throwable message. An empty one prints
					// nothing, because indent() of an empty string is empty.
					var message = gradingTestIdSuppressMessage.getOrDefault(execution.id().getUniqueId() + ".suppressMessage",
							t.getMessage());
					// a throwable may carry no message
					if (message == null) {
						message = "";
					}
					// Only one leading newline is dropped, so the indented message does not begin
					// with a blank line.
					if (message.startsWith("\n")) {
						message = message.substring(1);
					}
					pw.print(message.indent(4));
					if (printDetails) {
						printStackTrace(t, 6, pw);
					}
				});
			});

			// In summary mode every listed group has a failure. In detailed mode a group with only
			// passes prints no reduction.
			if (isTestGroupFailing(testGroupToListOfFailureEntry)) {
				// This is the group's own percent. The total reduction is capped at 100
				// separately.
				pw.print(String.format("--> Reducing %d%%",
						Objects.requireNonNullElse(
								gradingMatrixModel.getMinusPercent(testGroupToListOfFailureEntry.getKey()), 0)).indent(2));
			}
		});
	}

	private boolean isTestGroupFailing(Map.Entry<String, List<TestExecution>> testGroupToListOfFailureEntry) {
		return testGroupToListOfFailureEntry//
				.getValue()
				.stream()
				.filter(te -> te.result().getStatus() == TestExecutionResult.Status.FAILED)
				.count() != 0;
	}

	private void printStackTrace(Throwable throwable, int indent, PrintWriter pw) {
		Stream.of(throwable.getStackTrace()).forEach(st -> pw.print(st.toString().indent(indent)));
	}

	private void printPassOrFail(PrintWriter pw, TestExecution execution) {
		pw.format(" [%s]%n", getExecutionStatusName(execution.result().getStatus()));
	}

	/**
	 * Through printTestExecutions only FAILED and SUCCESSFUL reach here, because ABORTED is
	 * filtered out earlier.
	 */
	private String getExecutionStatusName(TestExecutionResult.Status status) {
		String s;
		switch (status) {
		case ABORTED: {
			s = "ABORTED";
			break;
		}
		case FAILED: {
			s = "FAIL";
			break;
		}
		case SUCCESSFUL: {
			s = "PASS";
			break;
		}
		default:
			throw new IllegalArgumentException("Unexpected value: " + status);
		}
		return s;
	}

	private Map<String, List<TestExecution>> generateTestGroupToTestExecutionMap(
			Predicate<TestExecution> testExecutionFilter) {
		record TestGroupAndExecution(String testGroup, TestExecution execution) {
		}
		// Sorting before collecting into a LinkedHashMap orders groups alphabetically, with ""
		// first. The sort is stable, so tests keep their finish order within a group.
		return allExecutions //
				.stream() //
				.filter(te -> te.id().isTest()) //
				.filter(testExecutionFilter) //
				.map(te -> new TestGroupAndExecution(Objects.requireNonNullElse(getTestGroupFor(te), ""), te)) //
				.sorted((o1, o2) -> o1.testGroup().compareTo(o2.testGroup())) //
				.collect(Collectors.groupingBy(TestGroupAndExecution::testGroup, LinkedHashMap::new,
						Collectors.collectingAndThen(Collectors.toList(),
								list -> list.stream().map(TestGroupAndExecution::execution).toList())));
	}

	@Override
	public void executionStarted(TestIdentifier testIdentifier) {
		// extractTestName walks up parents through this map. A container starts before its
		// children, so parents are already stored.
		testIdMap.put(testIdentifier.getUniqueId(), testIdentifier);
	}

	@Override
	public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
		// Containers are recorded too. Every consumer filters with isTest() where it matters.
		allExecutions.add(new TestExecution(testIdentifier, testExecutionResult));
	}

	@Override
	public void reportingEntryPublished(TestIdentifier testIdentifier, ReportEntry entry) {
		// GradingExtension publishes before the test body runs, so the maps are filled before that
		// test's executionFinished.
		collectTestIdAndSuppressMessages(entry);
		collectTestIdAndTestGroup(entry);
	}

	private void collectTestIdAndTestGroup(ReportEntry entry) {
		entry//
				.getKeyValuePairs().entrySet() //
				.stream()//
				.filter(e -> e.getKey().endsWith(".testGroup")) //
				.forEach(oneEntry -> {
					gradingTestIdTestGroup.put(oneEntry.getKey(), oneEntry.getValue());
				});
	}

	private void collectTestIdAndSuppressMessages(ReportEntry entry) {
		entry //
				.getKeyValuePairs().entrySet() //
				.stream() //
				.filter(e -> e.getKey().endsWith(".suppressMessage")) //
				.forEach(oneEntry -> {
					// Any value equal to EMPTY_MESSAGE becomes "", including a message that really
					// was that text.
					gradingTestIdSuppressMessage.put(oneEntry.getKey(),
							oneEntry.getValue().equals(GradingExtension.EMPTY_MESSAGE) ? "" : oneEntry.getValue());
				});
	}

	/**
	 * Example: test "add()" in container "CalcTest" becomes "CalcTest.add()". Names not ending in
	 * "()" are returned unchanged.
	 */
	private String extractTestName(TestIdentifier testIdentifier) {
		// we are expecting parent child hierarchy, implemented through JUnit 5
		// hierarchical engine
		// here we are extracting names from parents in a reverse order and
		// constructing
		// name in familiar format.
		if (!testIdentifier.getDisplayName().endsWith("()")) {
			// special test names like test factories
			// they do not end with ()
			return testIdentifier.getDisplayName();
		}
		List<String> namePath = new LinkedList<>();
		var current = testIdentifier;
		// Collects test names up to the first container. That container's display name becomes the
		// leading part.
		while (current.isTest()) {
			namePath.add(0, current.getDisplayName());
			if (current.getParentId().isPresent()) {
				current = testIdMap.get(current.getParentId().get());
			} else {
				break;
			}
		}
		// root name is class name
		namePath.add(0, current.getDisplayName());
		return namePath.stream().collect(Collectors.joining("."));
	}

	/**
	 * Runs after every test, so all group entries are known. The group order in the message comes
	 * from a HashSet and is not defined.
	 */
	@Override
	public void testPlanExecutionFinished(TestPlan testPlan) {
		// do validation of input test group names and percent grades given in grading
		// matrix model
		var testGroupMissingPercent = findTestGroupsMissingPercent();
		if (!testGroupMissingPercent.isEmpty()) {
			preconditionFailureMessages.add(String.format("Missing grade for test group(s) '%s'.",
					testGroupMissingPercent.stream().collect(Collectors.joining("', '"))));
		}
	}

	private Set<String> findTestGroupsMissingPercent() {
		Set<String> missingTestGroups = new HashSet<>();
		missingTestGroups.addAll(allTestGroups());
		// Groups used by tests minus the groups in the model. Ungrouped tests are never reported
		// here.
		missingTestGroups.removeAll(gradingMatrixModel.testGroups());
		return missingTestGroups;
	}

	private Collection<String> allTestGroups() {
		// key is full test id
		return allExecutions //
				.stream() //
				.map(te -> getTestGroupFor(te)) //
				.filter(v -> v != null) //
				.collect(Collectors.toSet());
	}

	@Override
	public boolean isPassing() {
		// A precondition failure fails the run even when no test failed.
		if (!preconditionFailureMessages.isEmpty()) {
			return false;
		}
		return getFailedTestGroups().isEmpty();
	}

	@Override
	public String getPreconditionFailure() {
		return preconditionFailureMessages.stream().collect(Collectors.joining("\n"));
	}

	/**
	 * Meant to run after execution. It throws instead of recording a precondition message.
	 */
	public void validateExecution() {
		// at least one test has to exist and it has to be run
		atLeastOneExecutedTest();
		// for every test that is run, its test group has to be defined in grading matrix
		allRunTestsShouldBeInTestGroupThatIsDefinedInGradingMatrix();
	}

	private void atLeastOneExecutedTest() {
		var executedTests = allExecutions.stream().filter(isTest()).count();
		if (executedTests == 0) {
			throw new NoTestsFoundException();
		}
	}

	/**
	 * Lists grouped tests whose group has no percent in the model. Ungrouped tests are not listed.
	 */
	private void allRunTestsShouldBeInTestGroupThatIsDefinedInGradingMatrix() {
		List<TestGroupAndIdentifier> testsWithMissingTestGroupInGradingMatrix = allExecutions.stream() //
				.filter(isTest()) //
				.map(this::testIdentifierWithoutTestGroup) //
				.filter(o -> o.isPresent()) //
				.map(o -> o.get()) //
				.toList();
		if (!testsWithMissingTestGroupInGradingMatrix.isEmpty()) {
			throw new TestsWithoutTestGroupInGradingMatrixException(testsWithMissingTestGroupInGradingMatrix);
		}
	}

	private Predicate<? super TestExecution> isTest() {
		return te -> te.id().isTest();
	}

	private Optional<TestGroupAndIdentifier> testIdentifierWithoutTestGroup(TestExecution te) {
		var testGroup = getTestGroupFor(te);
		if (testGroup == null) {
			return Optional.empty();
		}
		Integer minusPercent = gradingMatrixModel.getMinusPercent(testGroup);
		if (minusPercent == null) {
			// there is no minus percent set in the grade matrix for the given test group
			return Optional.of(new TestGroupAndIdentifier(testGroup, te.id()));
		} else {
			// this test group has a "minus percent" value
			return Optional.empty();
		}
	}

	private String getTestGroupFor(TestExecution te) {
		// Null when the test has no Grading annotation.
		return gradingTestIdTestGroup.get(te.id().getUniqueId() + ".testGroup");
	}

}
