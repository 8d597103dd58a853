/*
 * Plain holder for the cleanup dialog's editable values, where null means a setting was not loaded
 * for the job. The Properties names serve as job property keys, and the Fields names are compared
 * with the stored calendar field type.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public class EditCleanUpJobModel {

    public static enum Properties {
        CALENDAR_FIELD_TYPE, CALENDAR_FIELD_VALUE, FREQUENCY
    }

    public static enum Fields {
        DAY_OF_MONTH
    }

    /**
     * Number of days back, kept as a negative value such as -3.
     */
    private Integer dayOfMonth;
    private Integer frequency;

    private Integer daysToKeep;
    private Integer stagesToKeep;

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getDaysToKeep() {
        return daysToKeep;
    }

    public void setDaysToKeep(Integer daysToKeep) {
        this.daysToKeep = daysToKeep;
    }

    public Integer getStagesToKeep() {
        return stagesToKeep;
    }

    public void setStagesToKeep(Integer stagesToKeep) {
        this.stagesToKeep = stagesToKeep;
    }

}
