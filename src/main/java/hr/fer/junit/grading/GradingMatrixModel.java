/*
 * Holds the grading matrix: group names in insertion order, each with a minus percent from 0 to
 * 100 and an optional description. A group must be registered through a public addTestGroup
 * overload before setPercent or setDescription will accept it. Lookups for unknown groups return
 * null.
 */
package hr.fer.junit.grading;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Model that binds testing group with the minus percentage and
 * optional description of test group. Instance of this class
 * is normally built using {@link GradingMatrixModelBuilder}.
 */
public class GradingMatrixModel {

	/**
	 * A LinkedHashSet, so testGroups() yields groups in the order they were added.
	 */
	private Set<String> testGroupNames;
	private Map<String, String> groupToDescription;
	private Map<String, Integer> groupToMinusPercent;

	public GradingMatrixModel() {
		testGroupNames = new LinkedHashSet<>();
		groupToDescription = new HashMap<>();
		groupToMinusPercent = new HashMap<>();
	}

	public String getDescription(String testGroup) {
		return groupToDescription.get(testGroup);
	}

	/**
	 * Returns null, not zero, for a group with no stored percent.
	 */
	public Integer getMinusPercent(String testGroup) {
		return groupToMinusPercent.get(testGroup);
	}

	public void setPercent(String testGroup, int minusPercent) {
		if (!testGroupNames.contains(testGroup)) {
			throw new GradingMatrixException("Can not set percent for test group '" + testGroup
					+ "' that is not in the model.");
		}
		// Both bounds are inclusive: 0 and 100 pass, while -1 or 101 throw.
		if (minusPercent < 0) {
			throw new GradingMatrixException(String.format(
					"MinusPercent for group '%s' can not be %d. It should be >= 0.", testGroup, minusPercent));
		}
		if (minusPercent > 100) {
			throw new GradingMatrixException(String.format(
					"MinusPercent for group '%s' can not be %d. It should be <= 100.", testGroup, minusPercent));
		}
		groupToMinusPercent.put(testGroup, minusPercent);
	}

	/**
	 * Only registers the name; a name already present, compared with equals, throws.
	 */
	private void addTestGroup(String testGroup) {
		if (testGroupNames.contains(testGroup)) {
			throw new GradingMatrixException("Duplicate test group '" + testGroup + "'.");
		}
		testGroupNames.add(testGroup);
	}

	public void setDescription(String testGroup, String description) {
		if (!testGroupNames.contains(testGroup)) {
			throw new GradingMatrixException("Can not set description for test group '" + testGroup
					+ "' that is not in the model.");
		}
		groupToDescription.put(testGroup, description);
	}

	/**
	 * A missing or empty description falls back to the group name, e.g. group "A" with description
	 * "" displays "A".
	 */
	public String getTestGroupDisplayText(String testGroup) {
		if (groupToDescription.containsKey(testGroup) && !groupToDescription.get(testGroup).isEmpty()) {
			return groupToDescription.get(testGroup);
		} else {
			return testGroup;
		}
	}

	/**
	 * Returns the field itself, so callers see later additions and can change the model's set.
	 */
	public Set<String> testGroups() {
		return testGroupNames;
	}

	public void addTestGroup(String testGroup, int minusPercent) {
		addTestGroup(testGroup);
		setPercent(testGroup, minusPercent);
	}

	public void addTestGroup(String testGroup, int minusPercent, String description) {
		// Registering first is required, since setPercent and setDescription throw for groups not
		// yet in the set.
		addTestGroup(testGroup);
		setPercent(testGroup, minusPercent);
		setDescription(testGroup, description);
	}
}
