/*
 * Checks that PriorityAnalyzer ranks a frequency against the frequencies it was last given, and
 * that a frequency under MIN_FREQ_DEF is always LOW.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PriorityAnalyzerTest {

    @Test
    void ranksFrequenciesByTheirShareOfAllFrequencies() {
        List<Long> freqs = new ArrayList<Long>();
        // Ten values: 100, 90, and so on down to 10.
        for (long f = 100; f > 0; f -= 10) {
            freqs.add(f);
        }
        PriorityAnalyzer analyzer = new PriorityAnalyzer();
        analyzer.update(freqs);
        // 10 values: mid threshold is the 5th smallest (50), hi the 8th (80); below 20 is always low
        assertEquals(Optimization.Priority.LOW, analyzer.getPriority(50));
        // 60 is above the mid threshold of 50 but below 80, so it is MID.
        assertEquals(Optimization.Priority.MID, analyzer.getPriority(60));
        assertEquals(Optimization.Priority.HI, analyzer.getPriority(80));
    }

    @Test
    void belowMinimumFrequencyIsLowEvenWithoutData() {
        PriorityAnalyzer analyzer = new PriorityAnalyzer();
        assertEquals(Optimization.Priority.LOW, analyzer.getPriority(PriorityAnalyzer.MIN_FREQ_DEF - 1));
        // With no data at all, MIN_FREQ_DEF itself is already HI.
        assertEquals(Optimization.Priority.HI, analyzer.getPriority(PriorityAnalyzer.MIN_FREQ_DEF));
    }
}
