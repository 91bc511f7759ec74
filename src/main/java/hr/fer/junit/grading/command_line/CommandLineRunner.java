package hr.fer.junit.grading.command_line;

import com.beust.jcommander.JCommander;

import hr.fer.junit.grading.GradingMatrixModel;
import hr.fer.junit.grading.GradingReport;
import hr.fer.junit.grading.GradingTestRunner;
import hr.fer.junit.grading.csv.GradingMatrixCsvLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;

/**
 * CommandLineRunner allows command line invocation of grading.
 */
public class CommandLineRunner {


    public static void main(String[] args) throws IOException {
        ProgramArguments programArguments = new ProgramArguments();
        JCommander commander = JCommander.newBuilder()
                .addObject(programArguments)
                .build();
        // Because -h is a help parameter, the required -p check is skipped when it is given, so
        // help works on its own.
        commander.parse(args);

        if (programArguments.help) {
            commander.usage();
            return;
        }

        GradingMatrixModel gradingMatrix = loadGradingMatrix(programArguments);
        Writer output = new PrintWriter(System.out);
        GradingReport gradingReport = runGrading(gradingMatrix,
                programArguments.testGroup,
                programArguments.packages);
        // Every Mode constant has a branch; default is reached only if Mode gains a constant
        // without one here.
        switch (programArguments.mode) {
            case NORMAL -> gradingReport.printSummaryTo(output);
            case DETAILS -> gradingReport.printDetailedSummaryTo(output);
            case STATISTICS -> gradingReport.printStatisticsTo(output);
            default -> throw new IllegalArgumentException("Unexpected value: " + programArguments.mode);
        }
    }

    private static GradingMatrixModel loadGradingMatrix(ProgramArguments programArguments) throws IOException {
        GradingMatrixModel gradingMatrix;
        // The empty default means look in the working directory first, then on the classpath.
        if (programArguments.gradingFilePath.isEmpty()) {
            gradingMatrix = GradingMatrixCsvLoader.load();
        } else {
            gradingMatrix = GradingMatrixCsvLoader.loadFromFile(Path.of(programArguments.gradingFilePath));
        }
        return gradingMatrix;
    }

    /**
     * Allows to run grading from test code by providing gradingMatrix, test group and
     * packages to search into. Package filtering is hierarchical, when you the package
     * "hr.fer.junit.grading" it means that tests inside package
     * "hr.fer.junit.grading.test1" will also be executed.
     *
     * @param gradingMatrix
     * @param testGroup     testGroup to execute, testGroup can be "all" which means that all
     *                      test groups will be executed.
     * @param packageNames  list of packages to search for tests with @Test annotation. Search is
     *                      hierarchical including packages inside those packages
     * @return
     */
    public static GradingReport runGrading(GradingMatrixModel gradingMatrix,
                                           String testGroup,
                                           Collection<String> packageNames) throws IOException {
        // Each name becomes a package selector, which also covers subpackages.
        return runGradingWithDiscoverySelectors(gradingMatrix,
                testGroup,
                packageNames.stream().<DiscoverySelector>map(pn -> DiscoverySelectors.selectPackage(pn)).toList());

    }

    /**
     * Allows to run grading from test code with discovery selector
     *
     * @param gradingMatrix
     * @param testGroup
     * @param selectors
     * @return
     * @throws IOException
     */
    public static GradingReport runGradingWithDiscoverySelectors(GradingMatrixModel gradingMatrix,
                                                                 String testGroup,
                                                                 Collection<DiscoverySelector> selectors) throws IOException {
        GradingTestRunner runner = new GradingTestRunner(gradingMatrix);
        // An empty selector collection leaves the runner with no selectors, so it scans the whole
        // classpath rather than nothing.
        for (DiscoverySelector selector : selectors) {
            runner.addDiscoverySelector(selector);
        }
        // "all", null or blank runs every test group.
        runner.setTestGroupExpressionFilter(testGroup);
        return runner.run();
    }
}
