/*
 * Exports two fixed rows to a CSV file with ; as the separator and checks the lines read back for
 * quoting, null handling, embedded newlines and cancellation.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvExportTest {

    @TempDir
    Path dir;

    private List<String> export(Character quote, boolean headers, boolean newLineAsText, AtomicBoolean canceled) throws Exception {
        Path file = dir.resolve("out.csv");
        List<List<String>> rows = Arrays.asList(Arrays.asList("1", "say \"hi\""), Arrays.asList(null, "two\nlines"));
        // The export needs no connection, so the service is built with nulls.
        new QueryService(null, null).exportDataToCsv(rows, new String[] { "id", "text" }, file.toString(), "UTF-8", ';',
                quote, headers, canceled, newLineAsText);
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    @Test
    void quotedValuesDoubleTheQuoteAndNullIsEmpty() throws Exception {
        // The quote is doubled inside quoted values, null becomes an empty quoted value, and the
        // newline is written as the two characters \n.
        assertEquals(Arrays.asList("\"id\";\"text\"", "\"1\";\"say \"\"hi\"\"\"", "\"\";\"two\\nlines\""),
                export('"', true, true, new AtomicBoolean()));
    }

    @Test
    void withoutQuoteOrNewLineTextValuesAreWrittenAsTheyAre() throws Exception {
        // Unquoted and without the newline option, the embedded newline splits the second row over
        // two file lines.
        assertEquals(Arrays.asList("1;say \"hi\"", ";two", "lines"), export(null, false, false, new AtomicBoolean()));
    }

    @Test
    void cancelledExportWritesNoRows() throws Exception {
        assertEquals(Arrays.asList("id;text"), export(null, true, false, new AtomicBoolean(true)));
    }
}
