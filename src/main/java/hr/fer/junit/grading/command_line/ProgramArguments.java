/*
 * Holds command-line options that JCommander fills in from the annotated public fields; each field
 * has a default except -p, which is required and takes several values. The -m value is turned into
 * a Mode by ModeConverter without regard to case.
 */
package hr.fer.junit.grading.command_line;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.util.EnumSet;
import java.util.List;

public class ProgramArguments {
    @Parameter(names = "-tg", description = "test group (default is all test groups)")
    public String testGroup = "all";
    @Parameter(names = "-p", description = "package names to find tests", required = true, variableArity = true)
    public List<String> packages;
    @Parameter(names = "-gm", description = "Grading matrix file (default is looking for 'gradingMatrix.csv' in CWD and in classpath)")
    public String gradingFilePath = "";
    @Parameter(names = "-h", help = true, description = "help")
    public boolean help;
    @Parameter(names = "-m", description = "Running modes: normal - prints summary, details - prints details, statistics - print statistics (testGroup, number of tests, test IDs)", converter = ModeConverter.class)
    public Mode mode = Mode.NORMAL;

    public enum Mode {
        NORMAL, DETAILS, STATISTICS
    }

    public static class ModeConverter implements IStringConverter<Mode> {
        private String param;

        public ModeConverter(String param) {
            this.param = param;
        }

        @Override
        public Mode convert(String value) {
            try {
                // Upper-casing lets "details" or "Details" both map to DETAILS; a name that
                // matches no constant makes valueOf throw IllegalArgumentException.
                return Mode.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Rethrowing as ParameterException lets JCommander report the bad option value,
                // with the message listing every allowed mode.
                throw new ParameterException("Invalid value for " + param + " parameter. Allowed values:" + EnumSet.allOf(Mode.class));
            }
        }
    }

}
