/*
 * Checks the display text that ScheduleDescription builds for interval, run-once, cron and chained
 * schedules.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScheduleDescriptionTest {

    @Test
    void intervalAndRunOnceTexts() {
        assertEquals("Run every 5 minutes", ScheduleDescription.createIntervalExpression(5, 0).toString());
        // A delay of 1 takes the singular "minute".
        assertEquals("Run every 5 minutes, with 1 minute delay", ScheduleDescription.createIntervalExpression(5, 1).toString());
        assertEquals("Run once immediately", ScheduleDescription.createRunOnceExpression(0).toString());
        // 1565 minutes is 1440 + 120 + 5, so 1 day 2 hours 5 minutes, with a trailing space.
        assertEquals("Run once after 1 day 2 hours 5 minutes ", ScheduleDescription.createRunOnceExpression(1565).toString());
        assertEquals("Run once immediately and remove", ScheduleDescription.createRunOnceAndRemoveExpression().toString());
    }

    @Test
    void cronTextsByKindOfSchedule() {
        // The fields are seconds, minutes, hours, day of month, month and day of week; a * day of
        // month with a ? weekday reads as daily.
        assertTrue(ScheduleDescription.createCronExpression("0 31 3 * * ?").toString().startsWith("Run daily at "));
        assertTrue(ScheduleDescription.createCronExpression("0 0 4 ? * MON,FRI").toString().endsWith(" on MON,FRI"));
        // L in the day-of-month field means the last day.
        assertTrue(ScheduleDescription.createCronExpression("0 0 4 L * ?").toString().endsWith("on the last day of month"));
        // Too few fields fall back to the raw-expression text, which ends in a space.
        assertEquals("Run with Cron expression: 0 0 ", ScheduleDescription.createCronExpression("0 0").toString());
        assertTrue(ScheduleDescription.createCronExpression("0 0 4 1 * ?").isCronExpression());
    }

    @Test
    void chainedShowsConditionsByDisplayName() {
        String chain = "J12345678-1234-1234-1234-123456789abc=SUCCESS | 12345678-1234-1234-1234-123456789abd=FAILURE";
        ScheduleDescription description = ScheduleDescription.createChainedDescription(chain);
        assertEquals(ScheduleDescription.CHAINED, description.getType());
        // Statuses are shown as Success and Failure, while the ids, J prefix included, stay as
        // given.
        assertEquals("Run with dependent expression: J12345678-1234-1234-1234-123456789abc=Success | 12345678-1234-1234-1234-123456789abd=Failure",
                description.toString());
        assertEquals("(Unsupported dependent expression)", ScheduleDescription.createChainedDescription("not a chain").toString());
    }
}
