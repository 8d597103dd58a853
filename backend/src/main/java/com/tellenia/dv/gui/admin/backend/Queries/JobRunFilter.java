/*
 * Collects optional search criteria for job runs and turns them into a condition fragment: each
 * active criterion becomes one SQL condition, and getConstraints joins them with AND. Within the
 * id, state and job type groups, exact values and the LIKE pattern are ORed inside parentheses.
 * setJobId, setOptimizationId and setStatement each clear the other two, so at most one of those
 * three single values is active. The add methods accumulate into sets, and the clear methods reset
 * single criteria.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JobRunFilter {
	/**
	 * Sets, so adding the same value twice yields one condition.
	 */
	private Set<String> jobType = new HashSet<String>();
	private String jobTypeLike = null;
	private String statement = null;
	/**
	 * Range of warning counts; it takes effect when waringsMax or warningCount is set, and a
	 * missing min counts from zero only when no exact count is given.
	 */
	private Integer waringsMin = null;
	private Integer waringsMax = null;
    /**
     * Exact warning count: alone it gives an equality test, and with a full range it is ORed in
     * only when it falls outside that range.
     */
    private Integer warningCount = null;
	private Long optId = null;
	private Set<Long> optIds = new HashSet<Long>();
	private String optIdLike = null;
	private Long jobId = null;
	private Set<Long> jobIds = new HashSet<Long>();
	private String jobIdLike = null;
	/**
	 * Ages in minutes, turned into absolute cutoffs from the current clock each time the
	 * constraints are built, not when they are set.
	 */
	private Integer startMinutesOld = null;
	private Integer endMinutesOld = null;
	/**
	 * Milliseconds, converted to nanoseconds in createDurationFilter.
	 */
	private Integer durationMin = null;
	private Integer durationMax = null;
	private Set<String> states = new HashSet<String>();
	private String stateLike = null;
	/**
	 * Appended as it stands, after one space, by getOrderBy.
	 */
	private String order = null;

	public void addJobId(Long jobId) {
		this.jobIds.add( jobId );
	}
	
	public void addJobType(String type) {
		this.jobType.add( type );
	}
	
	public void addOptId(Long optId) {
		this.optIds.add( optId );
	}
	
	public void addStates(String state) {
		this.states.add( state );
	}
	
	public  void clearDuration() {
		this.durationMin = null;
		this.durationMax = null;
	}
	
	public  void clearWarnings() {
		this.waringsMin = null;
		this.waringsMax = null;
	}

    public  void clearWarningCount() {
        this.warningCount = null;
    }

	public  void clearEndMinutesOld() {
		this.endMinutesOld = null;
	}
	
	public void clearJobId() {
		this.jobId = null;
	}
	
	public void clearJobIdLike() {
		this.jobIdLike = null;
	}
	
	public void clearJobIds() {
		this.jobIds.clear();
	}
	
	public void clearJobTypeLike() {
		this.jobTypeLike = null;
	}
	
	public void clearJobTypes() {
		this.jobType.clear();
	}
	
	public void clearOptIdLike() {
		this.optIdLike = null;
	}
	
	public void clearOptIds() {
		this.optIds.clear();
	}
	
	public void clearOptimizationId() {
		this.optId = null;
	}
	
	public void clearOrder() {
		this.order = null;
	}
		
	public void clearStartMinutesOld() {
		this.startMinutesOld = null;
	}

	public void clearStateLike() {
		this.stateLike = null;
	}
	
	public void clearStatement() {
		this.statement = null;
	}
	
	public void clearStates() {
		this.states.clear();
	}
	
	/**
	 * Empty string when no criterion is set, which hasConstraints tells apart. The result carries
	 * no leading keyword, so callers add their own.
	 */
	public String getConstraints() {
		return Joiner.on(" AND ").join( this.getConstraintList() );
	}
	
	public String getOrderBy() {
		return order == null ? "" : (" " + order);
	}
	
	public boolean hasConstraints() {
		List<String> list = getConstraintList() ;
		return !list.isEmpty();	
	}
	
	public void setDuration(Integer min, Integer max) {
		this.durationMin = min;
		this.durationMax = max;
	}
	
	public void setWarnings(Integer min, Integer max) {
		this.waringsMin = min;
		this.waringsMax = max;
	}

    public void setWarningCount(Integer count) {
        this.warningCount = count;
    }

	public void setEndMinutesOld(Integer minutesOld) {
		this.endMinutesOld = minutesOld;
	}

	public void setJobId(long id) {
		this.jobId = id;
		this.clearOptimizationId();		
		this.clearStatement();
	}
	
	public void setJobIdLike(String jobIdLike) {
		this.jobIdLike = jobIdLike;
	}
	
	public void setJobTypeLike(String jobTypeLike) {
		this.jobTypeLike = jobTypeLike;
	}
	
	public void setOptIdLike(String optIdLike) {
		this.optIdLike = optIdLike;
	}
	
	public void setOptimizationId(long id) {
		this.optId = id;		
		this.clearJobId();
		this.clearStatement();
	}
	
	public void setOrder(String order) {
		this.order = order;
	}
	
	public void setStartMinutesOld(Integer minutesOld) {
		this.startMinutesOld = minutesOld;
	}
	
	public void setStateLike(String stateLike) {
		this.stateLike = stateLike;
	}
	
	public void setStatement(String statement) {
		this.statement = statement;
		this.clearOptimizationId();
		this.clearJobId();
	}
	
	/**
	 * max must not be null because it is unboxed; a null min counts from zero. Milliseconds are scaled
	 * by 10^6 to nanoseconds, e.g. 1500 ms becomes 1500000000, giving the range [min, max).
	 */
	private String createDurationFilter(Integer min, Integer max) {
		// convert to nanos to match the SQL_TSI_FRAC_SECOND difference
		long durMax = max * 1000L * 1000L; // ms==millis(10 to -3) -> nanos(10 to -9) =>
																	// so 10^6
		long durMin = min == null ? 0L : min * 1000L * 1000L;

		// Measured from JobLogs.startTime, whereas JobRun.getDuration measures from the execution
		// start.
		return new StringBuilder(
				"TIMESTAMPDIFF(SQL_TSI_FRAC_SECOND,JobLogs.startTime,JobLogs.endTime)")
				.append("<").append(durMax)
				.append(" AND TIMESTAMPDIFF(SQL_TSI_FRAC_SECOND,JobLogs.startTime,JobLogs.endTime)")
				.append(">=").append(durMin).toString();
	}
	
	/**
	 * Cutoff is now minus the age, e.g. 90 minutes gives now minus 5400000 ms. Timestamp.toString
	 * renders it in the JVM default time zone, and only runs ending after that moment match.
	 */
	private String createEndTimeFiler(long endMinutesOld) {
		long old = System.currentTimeMillis() - endMinutesOld * 60L * 1000L;
		Timestamp ts = new Timestamp(old);
		return String.format("endTime > '%s'", ts.toString());
	}

	private String createJobIdFilter(Long jobId) {
		return new StringBuilder("jobId=").append( jobId ).toString();
	}
	
	private String createJobIdLikeFilter(String jobIdLike) {
		return new StringBuilder("jobId LIKE ").append(
				JDBCUtils.createLikeLiteral(jobIdLike.toLowerCase())).toString();
	}

	/**
	 * Both sides are lowercased, so matching ignores case; the parameter named state holds a job
	 * type.
	 */
	private String createJobTypeFilter(String state) {
		return new StringBuilder("lower(jobType) = ").append(
				JDBCUtils.toSqlString(state.toLowerCase())).toString();
	}
	
	private String createJobTypeLikeFilter(String jobTypeLike) {
		return new StringBuilder("lower(jobType) LIKE ").append(
				JDBCUtils.createLikeLiteral(jobTypeLike.toLowerCase())).toString();
	}

	private String createOptFilter(long optId) {
		return new StringBuilder("groupId=").append(optId).toString();
	}

	private String createOptIdLikeFilter(String optIdLike) {
		return new StringBuilder("groupId LIKE ").append(
				JDBCUtils.createLikeLiteral(optIdLike.toLowerCase())).toString();
	}
	
	/**
	 * Same cutoff arithmetic as createEndTimeFiler, applied to startTime.
	 */
	private String createStartTimeFiler(long startMinutesOld) {
		long old = System.currentTimeMillis() - startMinutesOld * 60L * 1000L;
		Timestamp ts = new Timestamp(old);
		return String.format("startTime > '%s'", ts.toString());
	}

	/**
	 * Uses '/' as the LIKE escape character. The slash is doubled first so that slashes inserted
	 * by later replacements are not escaped again; then _ and % are prefixed and single quotes are
	 * doubled. Example: 50%_a'b becomes 50/%/_a''b, used as a lowercased contains match on either
	 * details or jobDescr.
	 */
	private String createStatementFilter(String constraint) {

		String c = constraint
				.replace("/", "//")
				.replace("_", "/_")
				.replace("%", "/%")
				.replace("'","''"); // escaping

		return new StringBuilder("(")
			.append("lower(details) LIKE lower('%")
			.append(c)
			.append("%') ESCAPE '/' ")
			.append( "OR " )
			.append("lower(jobDescr) LIKE lower('%")
			.append(c)
			.append("%') ESCAPE '/'")
			.append(")")
		.toString();
		
	}
	
	/**
	 * Counts lines of warnings that start with '<warning>'. With both bounds set, a count outside
	 * the range is ORed with the range; with only a count, it matches equality. The range text is
	 * formatted before the null check and reads "null" when a bound is missing, except that a
	 * missing min counts from zero when no exact count is set.
	 */
	private String createWarningsFilter(Integer min, Integer max, Integer count) {
        StringBuilder resultStatementBuilder = new StringBuilder();
        // With a count and a max but no min, min stays null, so the range branch below is skipped
        // and only the equality is used.
        if (min == null && count == null) min = 0;
        String waringCountEqualsCountSql = "(SELECT COUNT(a.warning) FROM TEXTTABLE(warnings COLUMNS warning string) AS a WHERE SUBSTRING(a.warning, 0, 9) = '<warning>') = %d";
        String warCountBetweenSql = String.format("(SELECT COUNT(a.warning) FROM TEXTTABLE(warnings COLUMNS warning string) AS a WHERE SUBSTRING(a.warning, 0, 9) = '<warning>')BETWEEN %d AND %d", min, max);

        // Example: min 1, max 3, count 5 gives the equality ORed with BETWEEN 1 AND 3, while count
        // 2 or no count gives only BETWEEN 1 AND 3.
        if (min != null && max != null) {
            if (count != null && (count < min || count > max)) {
                // The range text is already formatted, so the count placeholder is the only %d
                // left for the next format call.
                waringCountEqualsCountSql = "(" + waringCountEqualsCountSql + " OR " + warCountBetweenSql + ")";
                resultStatementBuilder.append(String.format(waringCountEqualsCountSql, count));
            } else {
                resultStatementBuilder.append(warCountBetweenSql);
            }

            return resultStatementBuilder.toString();
        }


        // When called from getConstraintList, count is non-null here, since reaching this line
        // with a null count would require a null max.
        return String.format(waringCountEqualsCountSql, count);
	}
	
	private String createStatusFilter(String status) {
		return new StringBuilder("status = ").append(
				JDBCUtils.toSqlString(status)).toString();
	}
	
	/**
	 * % and _ in statusLike keep their LIKE meaning, only single quotes are doubled, and no
	 * lower() is applied. Example: run becomes status LIKE '%run%'.
	 */
	private String createStatusLikeFilter(String statusLike) {
		return new StringBuilder("status LIKE '%")
					.append( statusLike.replace("'", "''") )
					.append( "%'" ).toString();
	}
	
	/**
	 * Conditions appear in the order of the checks below. optId and the optIds set are
	 * independent: optId 7 with optIds {8} gives groupId=7 and, separately, ( groupId=8 ).
	 */
	private List<String> getConstraintList() {
		
		List<String> constraints = new ArrayList<String>();
		if (this.statement != null)
			constraints.add( createStatementFilter( this.statement ) );
		
		// min alone adds nothing.
		if (this.waringsMax != null || this.warningCount != null)
			constraints.add( createWarningsFilter(this.waringsMin, this.waringsMax, this.warningCount) );
		
		if (this.optId != null)
			constraints.add( createOptFilter( this.optId.longValue() ) );
		
		// Exact values and the pattern become one parenthesized OR, e.g. optIds {3} with a pattern
		// gives ( groupId=3 OR groupId LIKE ... ).
		if (this.optIdLike != null || !this.optIds.isEmpty()) {
			List<String> list = new ArrayList<String>();
			for (Long optId : this.optIds)
				list.add( createOptFilter( optId.longValue() ) );
			
			if (this.optIdLike != null)
				list.add( createOptIdLikeFilter( this.optIdLike ) );
			
			constraints.add(String.format("( %s )", Joiner.on(" OR ").join(list)));
		}
		
		if (this.jobId != null)
			constraints.add(createJobIdFilter(this.jobId));
		
		if (this.jobIdLike != null || !this.jobIds.isEmpty()) {
			List<String> list = new ArrayList<String>();
			for (Long jobId : this.jobIds)
				list.add( createJobIdFilter( jobId ) );
		
			if (this.jobIdLike != null)
				list.add( createJobIdLikeFilter( this.jobIdLike ) );
			
			constraints.add(String.format("( %s )", Joiner.on(" OR ").join(list)));
		}
		
		if (this.startMinutesOld != null)
			constraints.add( createStartTimeFiler(this.startMinutesOld.intValue() ) );
		
		if (this.endMinutesOld != null)
			constraints.add( createEndTimeFiler(this.endMinutesOld.intValue() ) );
		
		// Triggered only by durationMax; a missing durationMin counts from zero.
		if (this.durationMax != null)
			constraints.add(createDurationFilter(this.durationMin, this.durationMax));
		
		if (!this.states.isEmpty() || this.stateLike != null) {
			List<String> list = new ArrayList<String>();
			for (String state : this.states)
				list.add( createStatusFilter( state ) );
			
			if (this.stateLike != null)
				list.add( createStatusLikeFilter( this.stateLike ) );
			
			constraints.add(String.format("( %s )", Joiner.on(" OR ").join(list)));
		}

		if (!this.jobType.isEmpty() || this.jobTypeLike != null) {
			List<String> list = new ArrayList<String>();
			for (String state : this.jobType)
				list.add( createJobTypeFilter( state ) );
			
			if (this.jobTypeLike != null)
				list.add( createJobTypeLikeFilter( this.jobTypeLike ) );
			
			constraints.add(String.format("( %s )", Joiner.on(" OR ").join(list)));
		}

		return constraints;
	}

}
