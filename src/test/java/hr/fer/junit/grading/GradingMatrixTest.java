/*
 * Checks the grading matrix model from two sides: the builder's validation of group names and
 * percents, and loading the matrix from CSV. One builder is reused after rejected calls, so a
 * failed and() must leave it usable. The CSV test reads both the bundled comma-separated matrix
 * and a semicolon-separated file that starts with a byte order mark.
 */
package hr.fer.junit.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import hr.fer.junit.grading.csv.GradingMatrixCsvLoader;

class GradingMatrixTest {

	@Test
	void builderRejectsWhatMatrixCanNotHold() {
		GradingMatrixModelBuilder builder = new GradingMatrixModelBuilder().and("a", 10);
		assertEquals("Duplicate test group 'a'.",
				assertThrows(GradingMatrixException.class, () -> builder.and("a", 20)).getMessage());
		// Percents outside 0..100 are refused; the 100 accepted for "d" below shows that the upper
		// bound is inclusive.
		assertThrows(GradingMatrixException.class, () -> builder.and("b", -1));
		assertThrows(GradingMatrixException.class, () -> builder.and("c", 101));
		GradingMatrixModel model = builder.and("d", 100, "Group D").build();
		assertThrows(GradingMatrixException.class, () -> model.setPercent("unknown", 10));
		assertThrows(GradingMatrixException.class, () -> model.setDescription("unknown", "Unknown"));
		assertEquals("Group D", model.getTestGroupDisplayText("d"));
		// With no description given, the display text falls back to the group name itself.
		assertEquals("a", model.getTestGroupDisplayText("a"));
	}

	@Test
	void csvLoadsCommaFromClasspathAndSemicolonWithBomFromFile(@TempDir Path dir) throws IOException {
		GradingMatrixModel fromClasspath = GradingMatrixCsvLoader.loadFromClasspath();
		assertEquals(List.of("addition", "division", "rounding"), List.copyOf(fromClasspath.testGroups()));
		assertEquals(30, fromClasspath.getMinusPercent("division"));
		assertEquals("Adding two numbers", fromClasspath.getDescription("addition"));

		Path file = dir.resolve("matrix.csv");
		Files.writeString(file, "\uFEFFtest group;minus percent;description\n2. grupa;15;Opis, s zarezom\n",
				StandardCharsets.UTF_8);
		GradingMatrixModel fromFile = GradingMatrixCsvLoader.loadFromFile(file);
		assertEquals(15, fromFile.getMinusPercent("2. grupa"));
		assertEquals("Opis, s zarezom", fromFile.getTestGroupDisplayText("2. grupa"));
	}
}
