/*
 * Logs each JUnit Platform test-plan and test-execution event at DEBUG level, passing the plan,
 * identifier, skip reason or result to SLF4J as placeholder arguments.
 */
package hr.fer.junit.grading;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implements various methods to format output in DEBUG log level. These
 * methods are mostly used to help identify various runs.
 */
public class DebugExecutionListener implements TestExecutionListener {
	/**
	 * Named after the runtime class, so a subclass logs under its own logger name.
	 */
	private Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void testPlanExecutionStarted(TestPlan testPlan) {
		log.debug("Start execution of test plan: {}", testPlan);
	}

	@Override
	public void testPlanExecutionFinished(TestPlan testPlan) {
		log.debug("Finished execution of test plan: {}", testPlan);
	}

	@Override
	public void executionSkipped(TestIdentifier testIdentifier, String reason) {
		log.debug("SKIPPED {}, reason: {}", testIdentifier, reason);
	}

	@Override
	public void executionStarted(TestIdentifier testIdentifier) {
		log.debug("STARTED {}", testIdentifier);
	}

	@Override
	public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
		log.debug("FINISHED {}, result: {}", testIdentifier, testExecutionResult);
		// The throwable is passed as the only argument with no placeholder, so SLF4J logs its
		// stack trace and not just its toString.
		testExecutionResult.getThrowable().ifPresent(t -> {
			log.debug("Reason", t);
		});
	}
}
