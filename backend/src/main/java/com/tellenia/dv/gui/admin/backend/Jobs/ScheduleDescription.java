/*
 * Describes when a job runs: one of five type strings (interval, cron, once, once-and-remove,
 * chained) plus the fields that type uses, namely interval and start delay in minutes, a cron
 * expression, or a parsed ChainItem. Static factories fill only the relevant fields and leave the
 * rest 0 or null. toString turns each type into a readable sentence; for cron it recognizes daily,
 * weekly and monthly patterns by field position and prints the raw expression when no pattern
 * matches or parsing throws.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;

import java.util.Calendar;

public class ScheduleDescription {

    /**
     * The constants are uppercase and the constructor uppercases the given type, so type
     * comparisons in isCronExpression and toString match regardless of the input's case.
     */
    public static final String INTERVAL = "interval".toUpperCase();
    public static final String CRON = "cron".toUpperCase();
    public static final String ONCE = "once".toUpperCase();
    public static final String ONCE_AND_REMOVE = "ONCE_AND_REMOVE".toUpperCase();
    public static String CHAINED = "chained".toUpperCase();

    public static ScheduleDescription createCronExpression(String cronExpr) {
        return new ScheduleDescription(CRON, 0, 0, cronExpr, null);
    }

    public static ScheduleDescription createIntervalExpression(long intervalInMinutes, long delayInMinutes) {
        return new ScheduleDescription(INTERVAL, intervalInMinutes, delayInMinutes, null, null);
    }

    public static ScheduleDescription createRunOnceExpression(long delayInMinutes) {
        return new ScheduleDescription(ONCE, 0, delayInMinutes, null, null);
    }

    public static ScheduleDescription createRunOnceAndRemoveExpression() {
        return new ScheduleDescription(ONCE_AND_REMOVE, 0, 0, null, null);
    }

    public static ScheduleDescription createChainedDescription(String jobsString) {
        return new ScheduleDescription(CHAINED, 0, 0, null, ChainItem.parseChainString(jobsString));
    }

    public static ScheduleDescription createChainedDescription(ChainItem chainItem) {
        return new ScheduleDescription(CHAINED, 0, 0, null, chainItem);
    }

    private final String type;
    private final long interval;
    private final long startDelay;
    private final String cronExpression;
    private ChainItem chain;

    protected ScheduleDescription(String type, long interval, long startDelay, String cron, ChainItem chain) {
        this.chain = chain;
        // The type must be non-null because toUpperCase is called on it.
        this.type = type.toUpperCase();
        this.interval = interval;
        this.startDelay = startDelay;
        this.cronExpression = cron;
    }

    public String getType() {
        return this.type;
    }

    public boolean isCronExpression() {
        return this.type.equals(CRON);
    }
    public long getInterval() {
        return this.interval;
    }

    public long getStartDelay() {
        return this.startDelay;
    }

    public String getCronExpression() {
        return this.cronExpression;
    }

    public ChainItem getChain() {
        return this.chain;
    }

    public String getChainString() {
        if(this.chain != null) {
            return this.chain.toString();
        }
        return null;
    }

    private static final String UNSUPPORTED_CHAINED = "(Unsupported dependent expression)";

    public String toString() {
        if(this.type.equals(CRON)) {
        	try{
        		// A null or empty expression is printed as is, so null shows as "null".
        		if(this.cronExpression == null || this.cronExpression.isEmpty()) {
        			return String.format("Run with Cron expression: %s ", this.cronExpression);
        		}
	        	//seconds minutes hour dayOfMonth month dayOfWeek optionalYear
	        	//0 31 3 7 * ? 2013
	        	String[] cronValues = this.cronExpression.split(" ");
	        	// Fields follow the layout above: [1] minute, [2] hour, [3] day of month, [4]
	        	// month, [5] day of week. Daily needs "*" for both day of month and month, e.g. "0
	        	// 31 3 * * ?" gives minute 31 and hour 3, shown as 03:31 in short-time format.
	        	if(cronValues[3].equals("*") &&
	        			cronValues[4].equals("*")) { // run daily
	        		int min = Integer.valueOf(cronValues[1]);
	        		int hr = Integer.valueOf(cronValues[2]);
	        		// The calendar holds today's date with only hour and minute replaced; it is
	        		// used just to format the time.
	        		Calendar cal = Calendar.getInstance();
	        		cal.set(Calendar.MINUTE, min);
	        		cal.set(Calendar.HOUR_OF_DAY, hr);
	        		return String.format("Run daily at %s", DateFormatUtil.toShortTime(cal.getTime()));

	        	} else if(cronValues[3].equals("?") &&
	        			cronValues[4].equals("*")) { // run weekly

	        		int min = Integer.valueOf(cronValues[1]);
	        		int hr = Integer.valueOf(cronValues[2]);
	        		Calendar cal = Calendar.getInstance();
	        		cal.set(Calendar.MINUTE, min);
	        		cal.set(Calendar.HOUR_OF_DAY, hr);
	        		// The day-of-week field is shown verbatim, e.g. "MON,WED". Weekly is tested
	        		// before monthly, so a "?" day of month with "*" month is always treated as
	        		// weekly.
	        		String onDays = cronValues[5];
	        		return String.format("Run weekly at %s on %s", DateFormatUtil.toShortTime(cal.getTime()), onDays);

	        	} else if(cronValues[4].equals("*") &&
	        			cronValues[5].equals("?")) { // run monthly

	        		int min = Integer.valueOf(cronValues[1]);
	        		int hr = Integer.valueOf(cronValues[2]);
	        		Calendar cal = Calendar.getInstance();
	        		cal.set(Calendar.MINUTE, min);
	        		cal.set(Calendar.HOUR_OF_DAY, hr);
	        		// "L" means the last day of the month, a comma list such as "1,15" uses the
	        		// plural "days", and anything else is shown as a single day.
	        		String onDays = cronValues[3];
	        		if(onDays.equalsIgnoreCase("L")) {
			        	return String.format("Run monthly at %s on the last day of month", DateFormatUtil.toShortTime(cal.getTime()));
	        		} else if(onDays.contains(",")) {
			        	return String.format("Run monthly at %s on days %s", DateFormatUtil.toShortTime(cal.getTime()), onDays);
	        		} else {
			        	return String.format("Run monthly at %s on day %s", DateFormatUtil.toShortTime(cal.getTime()), onDays);
	        		}
	        	} else {
	        		return String.format("Run with Cron expression: %s ", this.cronExpression);
	        	}
        	} catch (Exception e) {
        		// Any failure, such as fewer than six fields or a non-numeric minute or hour,
        		// falls back to printing the raw expression.
        		return String.format("Run with Cron expression: %s ", this.cronExpression);
        	}
        } else if(this.type.equals(INTERVAL)) {
        	// A delay of exactly 1 uses the singular, e.g. interval 60 with delay 1 gives "Run
        	// every 60 minutes, with 1 minute delay".
        	if(startDelay == 0) {
	        	return String.format("Run every %d minutes", this.interval);
        	} else if (startDelay == 1) {
	        	return String.format("Run every %d minutes, with %d minute delay", this.interval, this.startDelay);
        	} else {
	        	return String.format("Run every %d minutes, with %d minutes delay", this.interval, this.startDelay);
        	}
        } else if(this.type.equals(CHAINED)) {
            if(this.chain == null) {
                return UNSUPPORTED_CHAINED;
            } else {
                String displayName = String.format("Run with dependent expression: %s", chainToString(this.chain));
                return displayName;
            }
        } else {
        	// ONCE, ONCE_AND_REMOVE and any other unmatched type end up here; a nonzero delay is
        	// spelled out by calculteDelay.
        	String displayName = this.startDelay == 0 ? "Run once immediately" : "Run once after " + calculteDelay();
        	if(this.type.equals(ONCE_AND_REMOVE)) {
        		displayName +=" and remove";
        	}
        	return displayName;
        }
    }

    private String chainToString(ChainItem chainItem) {
        // Replaces each ChainCondition constant name in the chain text with its display name, e.g.
        // SUCCESS becomes "Success"; it is a plain substring replace, so every occurrence anywhere
        // in the text is changed.
        String string = chainItem.toString();
        for(ChainCondition condition: ChainCondition.values()) {
            string = string.replace(condition.toString(), condition.getDisplayName());
        }
        return string;
    }

    private String calculteDelay() {
        // Splits minutes into days, hours and minutes: 1530 gives 1530%60 = 30 minutes,
        // (1530/60)%24 = 1 hour and 1530/1440 = 1 day, rendered as "1 day 1 hour 30 minutes " with
        // a trailing space.
        int minutes = (int)(this.startDelay%60);
        int hours = (int)((this.startDelay/60)%24);
        int days = (int)this.startDelay/(24*60);

        StringBuilder sb = new StringBuilder();
        sb.append(pluralizedString(days, "day"));
        sb.append(pluralizedString(hours, "hour"));
        sb.append(pluralizedString(minutes, "minute"));

        return sb.toString();
    }

    private String pluralizedString(long val, String word) {
        // Zero parts are omitted, values above one get an "s", and each part ends with a space so
        // parts can be concatenated.
        if(val == 0) {
            return "";
        }
        if(val > 1) {
            word += "s";
        }
        return String.format("%d %s ", val, word);
    }

    /**
     * Condition names appearing in chain text, each mapped to the label chainToString puts in its
     * place.
     */
    public enum ChainCondition {
        UNCONDITIONAL("Always"),
        SUCCESS("Success"),
        FAILURE("Failure");

        private final String displayName;

        private ChainCondition(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

}
