/*
 * Lists the time windows, each with its span in milliseconds; for example, 3600000 = 60 × 60 ×
 * 1000 is one hour.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

public enum TimeType {

    THE_PAST_HOUR(3600000L),
    THE_PAST_DAY(86400000L),
    THE_PAST_WEEK(604800000L),
    THE_PAST_4_WEEKS(2419200000L),
    THE_SELECTED_PAST_TIME(-1L),
    THE_BEGINNIG_OF_TIME(0L);

    private long deltaTime;

    private TimeType(long deltaTime) {
        this.deltaTime = deltaTime;
    }

    public long getDeltaTime() {
        return deltaTime;
    }
}
