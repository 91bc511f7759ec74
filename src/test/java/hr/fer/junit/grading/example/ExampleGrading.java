package hr.fer.junit.grading.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.fer.junit.grading.Grading;
import hr.fer.junit.grading.SuppressMessage;

/**
 * The README's example: graded tests of a small solution, in which the group
 * "division" fails. Its name keeps Surefire from running it; the project's
 * tests grade it with src/test/resources/gradingMatrix.csv.
 */
class ExampleGrading {

	static int add(int a, int b) {
		return a + b;
	}

	static int divide(int a, int b) {
		return a - b;
	}

	/**
	 * Group names must match the matrix rows used by the runner tests. Both addition tests pass.
	 */
	@Grading(testGroup = "addition")
	void addsPositives() {
		assertEquals(5, add(2, 3));
	}

	@Grading(testGroup = "addition")
	void addsNegatives() {
		assertEquals(-5, add(-2, -3));
	}

	@Grading(testGroup = "division")
	void dividesEvenly() {
		// "6 / 2" prefixes the failure text that the runner tests expect.
		assertEquals(3, divide(6, 2), "6 / 2");
	}

	@Grading(testGroup = "division")
	@SuppressMessage("Division by one is wrong.")
	void dividesByOne() {
		assertEquals(6, divide(6, 1));
	}
}
