package hr.fer.junit.grading;

/**
 * This builder builds {@linkplain GradingMatrixModel}. Example use is shown below:
 * 
 * <pre>
 * GradingMatrixModel model = new GradingMatrixModelBuilder().and("GroupA", 50, "Description Group A").and("2. grupa",
 * 		100, "Opis druge grupe").build();
 * </pre>
 * 
 */
public class GradingMatrixModelBuilder {

	private GradingMatrixModel model;

	public GradingMatrixModelBuilder() {
		model = new GradingMatrixModel();
	}

	/**
	 * Adds a testing group name with provided minus percent score.
	 * 
	 * @param testGroupName name of the testing group
	 * @param minusPercent  percent reduced when a test in the group fails
	 * @return Builder fluent
	 */
	public GradingMatrixModelBuilder and(String testGroupName, int minusPercent) {
		// The empty description makes the display text fall back to the group name.
		model.addTestGroup(testGroupName, minusPercent, "");
		return this;
	}

	public GradingMatrixModelBuilder and(String testGroupName, int minusPercent, String description) {
		model.addTestGroup(testGroupName, minusPercent, description);
		return this;
	}

	/**
	 * Returns the same instance on every call, so a later and() also changes a model already
	 * built.
	 */
	public GradingMatrixModel build() {
		return model;
	}
}
