package hr.fer.junit.grading;

import java.io.Writer;

/**
 * Generates various reports of test executions of the given
 * {@linkplain GradingMatrixModel}. Details of the test results for every
 * testing group, detailed testing results, or the summary result.
 */
public interface GradingReport {

	/**
	 * @return A grading report overall score as a percentage of the predefined
	 *         value.
	 */
	public int getTotalPercent();

	/**
	 * Prints a summary of the test results. A summary for every testing group
	 * are separately printed out.
	 *
	 * @param writer Prints report result to this writer
	 */
	public void printSummaryTo(Writer writer);

	/**
	 * Prints a detailed test report.
	 *
	 * @param writer Prints report result to this writer
	 */
	public void printDetailedSummaryTo(Writer writer);

	/**
	 * Prints detailed test statistics.
	 *
	 * @param writer Prints report result to this writer
	 */
	public void printStatisticsTo(Writer writer);

	/**
	 * @return {@code true} if all test executed successfully, {@code false} otherwise.
	 */
	public boolean isPassing();

	/**
	 * Text explaining why the run could not be graded. GradingReportListener joins its messages
	 * with newlines and returns an empty string when there are none.
	 */
	public String getPreconditionFailure();
	
}
