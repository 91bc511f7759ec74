package hr.fer.junit.grading.csv;

import hr.fer.junit.grading.GradingMatrixModel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * GradingMatrixCsvLoader is used to load CSV file with test groups and minus percents.
 * Normally, when using grading tool one will create a file named gradingMatrix.csv and put
 * it in project root. GradingMatrixCsvLoader will search ".", when using load method.
 */
public class GradingMatrixCsvLoader {

    public static final String DEFAULT_FILE_NAME = "gradingMatrix.csv";
    private static final String DESCRIPTION_HEADER = "description";
    private static final String MINUS_PERCENT_HEADER = "minus percent";
    private static final String TEST_GROUP_HEADER = "test group";

    /**
     * The supplier may be called twice, so it must return a fresh stream each time.
     */
    static CSVParser loadCsv(Supplier<InputStream> inputStreamSupplier) throws IOException {
		Reader in = new InputStreamReader(skippBomIfExists(inputStreamSupplier.get()),StandardCharsets.UTF_8);
        // Column names come from the first row, and that row is not returned as a record.
        CSVParser records = createExcelParserWithCommaDelimiter().parse(in);

        // Fewer than three columns means commas did not split the header, e.g. "test group;minus
        // percent;description" reads as one column, so it is re-read from a new stream with ';'.
        if (records.getHeaderNames().size() < 3) {
            in = new InputStreamReader(skippBomIfExists(inputStreamSupplier.get()),StandardCharsets.UTF_8);
            records = createExcelParserWithSemiColonDelimiter().parse(in);
        }
        return records;
    }

    private static CSVFormat createExcelParserWithCommaDelimiter() {
        return CSVFormat.DEFAULT.builder()
                .setIgnoreEmptyLines(false)
                .setAllowMissingColumnNames(true)
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
    }

    private static CSVFormat createExcelParserWithSemiColonDelimiter() {
        return CSVFormat.DEFAULT.builder()
                .setIgnoreEmptyLines(false)
                .setAllowMissingColumnNames(true)
                .setDelimiter(';')
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
    }

    /**
     * mark/reset needs a stream that supports marking; callers wrap their streams in
     * BufferedInputStream.
     */
    private static InputStream skippBomIfExists(InputStream in) {
        try {
            in.mark(10);
            byte bom[] = new byte[3];
            // If the file is shorter than three bytes, the unread bytes stay zero, the BOM check
            // fails, and the stream is reset to the start.
            in.read(bom);
            // Only the UTF-8 BOM is skipped; any other start is read again from the first byte.
            if (!(bom[0] == (byte)0xef && bom[1] == (byte)0xbb && bom[2] == (byte)0xbf)) {
                in.reset();
            }
            return in;
        } catch (IOException e) {
            throw new RuntimeException("Can not read CSV file",e);
        }

    }

    /**
     * Loads grading matrix from supplied input stream. Expected input stream contains CSV
     * grading matrix file.
     *
     * @param inputStreamSupplier
     * @return
     * @throws IOException
     */
    public static GradingMatrixModel loadGradingMatrix(Supplier<InputStream> inputStreamSupplier) throws IOException {
        return convertToGradingMatrix(loadCsv(inputStreamSupplier));
    }

    private static GradingMatrixModel convertToGradingMatrix(Iterable<CSVRecord> iterator) {
        GradingMatrixModel model = new GradingMatrixModel();
        for (CSVRecord record : iterator) {
            // Columns are looked up by header name, so their order does not matter. "minus
            // percent" must be an integer, or parseInt throws NumberFormatException.
            model.addTestGroup(record.get(TEST_GROUP_HEADER), Integer.parseInt(record.get(MINUS_PERCENT_HEADER)), record.get(DESCRIPTION_HEADER));
        }
        return model;
    }

    /**
     * Load gradingMatrix.csv from classpath.
     *
     * @return
     * @throws IOException
     */
    public static GradingMatrixModel loadFromClasspath() throws IOException {
        return loadGradingMatrix(() -> new BufferedInputStream(GradingMatrixCsvLoader.class.getResourceAsStream("/" + DEFAULT_FILE_NAME)));
    }


    /**
     * Loads grading matrix from specified path. Path can be relative or absolute.
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static GradingMatrixModel loadFromFile(Path path) throws IOException {
        return loadGradingMatrix(() -> {
            try {
                return new BufferedInputStream(Files.newInputStream(path));
            } catch (IOException e) {
                // Supplier cannot throw checked exceptions, so the IOException is wrapped; load()
                // relies on catching that RuntimeException.
                throw new RuntimeException("Can not load file " + path, e);
            }
        });
    }
    /**
     * Load "gradingMatrix.csv" from project root. If file is not found in project root
     * loadFromClasspath method is called.
     *
     * @return
     * @throws IOException
     */
    public static GradingMatrixModel load() throws IOException {
        try {
            return loadFromFile(Path.of(DEFAULT_FILE_NAME));
        } catch (RuntimeException | IOException re) {
            return loadFromClasspath();
        }
    }
}
