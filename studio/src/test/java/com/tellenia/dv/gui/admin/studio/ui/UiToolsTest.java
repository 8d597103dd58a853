/*
 * Unit tests for the static text and file helpers of UiTools: tooltip wrapping, putting multi-line
 * cell text on one line, running an action with error reporting, and the size line shown for an
 * exported file. Each test calls a helper directly and checks only its return value.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiToolsTest {

    @Test
    void wrapLineBreaksLongTooltipsAtSpaces() {
        String word = "abcdefghi";
        // Ten nine-letter words joined by single spaces make 99 characters, so keeping every line
        // at 70 or less forces a break inside this first line.
        String text = String.join(" ", word, word, word, word, word, word, word, word, word, word);

        String wrapped = UiTools.wrapLine(text + "\nshort");

        for (String line : wrapped.split("\n")) {
            assertTrue(line.length() <= 70, line);
        }
        // Turning the first newline back into a space restores the input, which shows that the
        // wrap added exactly one break, at a space, and dropped no characters.
        assertEquals(text + "\nshort", wrapped.replaceFirst("\n", " "));
        assertTrue(wrapped.endsWith("\nshort"));
        assertNull(UiTools.wrapLine(null));
    }

    @Test
    void fixNewLinePutsCellTextOnOneLine() {
        assertEquals("SELECT 1 FROM t WHERE x", UiTools.fixNewLine("SELECT 1\r\nFROM t\nWHERE x"));
        assertNull(UiTools.fixNewLine(null));
    }

    @Test
    void safeExecuteRunsAndReportsSuccess() {
        AtomicBoolean ran = new AtomicBoolean();
        assertTrue(UiTools.safeExecute(() -> ran.set(true), "title", () -> "N/A"));
        assertTrue(ran.get());
    }

    @Test
    void generatedFileStatsGiveTheSize(@TempDir File dir) throws Exception {
        File file = new File(dir, "export.csv");
        // 1536 bytes are 1.5 times 1024, which the stats text shows as 1.5 KB; a path to a file
        // that does not exist gives an empty string.
        Files.write(file.toPath(), new byte[1536]);

        assertEquals("File size: 1.5 KB.", UiTools.getGeneratedFileStats(file.getPath()));
        assertEquals("", UiTools.getGeneratedFileStats(new File(dir, "missing.csv").getPath()));
    }
}
