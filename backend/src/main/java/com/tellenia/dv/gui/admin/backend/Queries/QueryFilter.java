/*
 * Builds the text of an SQL WHERE condition and an ORDER BY suffix for a query-log table from
 * criteria that callers set and clear one by one. Each setter only stores a value, and nothing is
 * computed until getConstraints, hasConstraints or getOrderBy is called. At that point
 * getConstraintList turns every non-null field or non-empty set into one condition string.
 * getConstraints joins those strings with AND. Criteria left null, or sets left empty, add no
 * condition.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryFilter {

	private String statement     = null;
	private String failureLike   = null;
	/**
	 * Together these decide how many warning lines a row may have; createWarningsFilter shows how
	 * the three combine.
	 */
	private Integer waringsMin   = null;
	private Integer waringsMax   = null;
	private Integer warningCount = null;

	/**
	 * Minutes back from the current clock; the cutoff is computed each time the constraints are
	 * built, not when the value is set.
	 */
	private Integer startMinutesOld = null;
	private Integer endMinutesOld   = null;

	private Integer durationMin     = null;
	private Integer durationMax     = null;


	/**
	 * Raw text that getOrderBy appends after a single space, for example "startTime DESC" becomes
	 * " startTime DESC".
	 */
	private String order = null;

	/**
	 * Hash sets collapse duplicate values, and the order of the OR terms built from them is
	 * unspecified.
	 */
	private Set<String> states           = new HashSet<>();
	private String      stateLike        = null;

	private Set<String> issuers          = new HashSet<>();
	private Set<String> vdbNames         = new HashSet<>();

	private String vdbNameLike       = null;
	private String issuerLike        = null;
	/**
	 * Epoch milliseconds, turned into timestamp literals with strict greater-than and less-than
	 * bounds.
	 */
	private Long startTimeFrom;
	private Long startTimeTo;
	private Long idEqual;

	/**
	 * Rebuilds the whole list on every call, so its result and getConstraints can differ in their
	 * time cutoffs by the time between the two calls.
	 */
	public boolean hasConstraints(){
		return !getConstraintList().isEmpty();
	}

	public String getConstraints(){
		// With no criteria this joins to an empty string.
		return Joiner.on(" AND ").join(getConstraintList());
	}

	public String getOrderBy(){
		return  (order == null ?  "": (" " + order)) ;
	}

	public void setWarnings(Integer min,Integer max){
		waringsMin = min;
		waringsMax = max;
	}

	public void setWarningCount(Integer count) {
		this.warningCount = count;
	}

	public void clearWarnings(){
		waringsMin = null ;
		waringsMax = null ;
	}

    public void clearWarningCount() {
        warningCount = null ;
    }


	public void setDuration(Integer min,Integer max){
		durationMin = min;
		durationMax = max;
	}

	public void clearDuration(){
		durationMin = null ;
		durationMax = null ;
	}

	/**
	 * Emits conditions in a fixed order: id, statement text, relative times, warnings, failure
	 * text, duration, absolute start times, then the three OR groups.
	 */
	private List<String> getConstraintList(){

		List<String> constraints = new ArrayList<>();

		if(idEqual != null){
			constraints.add("id=" + idEqual);
		}

		if(statement != null){
			constraints.add(createStatementFilter(statement));
		}

		if(startMinutesOld != null){
			constraints.add(createStartTimeFiler(startMinutesOld));
		}

		if(endMinutesOld != null){
			constraints.add(createEndTimeFiler(endMinutesOld));
		}

		// A warning minimum set without a maximum or a count adds no condition.
		if(waringsMax != null || warningCount != null){
			constraints.add(createWarningsFilter(waringsMin,waringsMax,warningCount));
		}

		if(failureLike != null){
			constraints.add(createFailureLikeFilter(failureLike));
		}

        // A duration minimum alone is ignored; only a maximum triggers the condition.
        if(durationMax != null){
            constraints.add(createDurationFilter(durationMin,durationMax));
        }

        if(startTimeFrom != null){
            constraints.add(createStartTimeFromFilter(startTimeFrom));
        }

        if(startTimeTo != null){
            constraints.add(createStartTimeToFilter(startTimeTo));
        }

		// The parentheses keep these OR terms from mixing with the surrounding ANDs. For example,
		// states {A} with stateLike "x" gives "( state = ... OR state LIKE '%x%' )".
		if( (!states.isEmpty()) || stateLike != null ){

			List<String> stateConstraints = new ArrayList<>();

			for(String state : states){
				stateConstraints.add(createStateFilter(state));
			}

			if(stateLike != null){
				stateConstraints.add(createStateLikeFilter(stateLike));
			}

			constraints.add(String.format("( %s )",Joiner.on(" OR ").join(stateConstraints)));
		}

		if( (!vdbNames.isEmpty()) || vdbNameLike != null ){

			List<String> vdbNameConstraints = new ArrayList<>();

			for(String vdbName : vdbNames){
				vdbNameConstraints.add(createVdbNameFilter(vdbName));
			}

			if(vdbNameLike != null){
				vdbNameConstraints.add(createVdbNameLikeFilter(vdbNameLike));
			}

			constraints.add(String.format("( %s )",Joiner.on(" OR ").join(vdbNameConstraints)));

		}

		if( (!issuers.isEmpty()) || issuerLike != null ){

			List<String> issuerConstraints = new ArrayList<>();

			for(String state : issuers ){
				issuerConstraints.add(createIssuerFilter(state));
			}

			if(issuerLike != null){
				issuerConstraints.add(createIssuerLikeFilter(issuerLike));
			}

			constraints.add(String.format("( %s )",Joiner.on(" OR ").join(issuerConstraints)));

		}

		return constraints;

	}

    private String createStartTimeFromFilter(Long startTime) {
        // Timestamp.toString renders the milliseconds in the JVM's default time zone as yyyy-mm-dd
        // hh:mm:ss.f.
        return String.format("startTime > '%s'",(new Timestamp(startTime).toString()));
    }

    private String createStartTimeToFilter(Long startTime) {
        return String.format("startTime < '%s'",(new Timestamp(startTime).toString()));
    }

    /**
     * Returns this so the call can be chained; the other setters return nothing.
     */
    public QueryFilter setIdEqual(Long idEqual) {
        this.idEqual = idEqual;
        return this;
    }

    public void setStatement(String statement){
		this.statement = statement;
	}

	public void setStateLike(String stateLike){
		this.stateLike = stateLike;
	}

	public void setVdbNameLike(String vdbNameLike) {
		this.vdbNameLike = vdbNameLike;
	}

	public void clearVdbNameLike(){
		vdbNameLike = null;
	}

	public void setIssuerLike(String issuerLike){
		this.issuerLike = issuerLike;
	}

	public void clearIssuerLike(){
		this.issuerLike = null;
	}

	public void clearStateLike(){
		stateLike = null;
	}

	public void setFailureLike(String failureLike){
		this.failureLike = failureLike;
	}

	public void  clearFailureLike(){
		failureLike = null;
	}

	public void addStates(String state){
		states.add(state);
	}

	public void clearStates(){
		states.clear();
	}

	public void addVdbName(String vdbName){
		vdbNames.add(vdbName);
	}

	public void clearVdbNames(){
		vdbNames.clear();
	}

	public void addIssuer( String issuer){
		issuers.add(issuer);
	}

	public void clearIssuers(){
		issuers.clear();
	}

	public void setStartMinutesOld(Integer minutesOld){
		startMinutesOld = minutesOld;
	}

	public void setEndMinutesOld(Integer minutesOld){
		endMinutesOld = minutesOld;
	}

	public void setOrder(String order){
		this.order = order;
	}

	public void clearStatement(){
		statement = null;
	}

	public void clearStartMinutesOld(){
		startMinutesOld = null ;
	}

	public void clearEndMinutesOld(){
		endMinutesOld = null ;
	}

	public void clearOrder(){
		order = null;
	}

	private String createStatementFilter(String constraint){
		// The slash is doubled first, so the slashes added before _ and % are not doubled again.
		// For example, 50%_a'b becomes 50/%/_a''b, and the pattern matches it literally anywhere
		// in the query, ignoring case.
		String escapedContaints = constraint.replace("/", "//").replace("_", "/_").replace("%", "/%");
		String escapedQuotes = escapedContaints.replace("'","''");
		return "lower(query) LIKE lower('%"+escapedQuotes+"%') ESCAPE '/'";
	}


	/**
	 * When neither a minimum nor a count is given, the minimum defaults to 0. Each line of the
	 * warnings column becomes a row, and only rows whose first 9 characters equal the prefix are
	 * counted.
	 */
	private String createWarningsFilter(Integer min, Integer max,Integer count) {
		// the server puts this at the beginning of every warning message
		String warningPrefix = "<warning>";
		// a maximum alone counts from zero
		if(min == null && count == null) min = 0;

		// With min 1, max 5 and count 3, only the BETWEEN 1 AND 5 test is emitted. With count 7,
		// "= 7 OR BETWEEN 1 AND 5" is emitted inside parentheses.
		if(max != null && min != null ){
			String warCountBetweenSql =     String.format("(SELECT COUNT(a.warning) FROM TEXTTABLE(warnings COLUMNS warning string) AS a WHERE SUBSTRING(a.warning, 0, 9) = '" + warningPrefix + "')" +
					"BETWEEN %d AND %d",min,max);

			// add OR condition if warning Count number is not between min and max
			if(count != null && ( count < min|| count > max)){
				return "(" + String.format("(SELECT COUNT(a.warning) FROM TEXTTABLE(warnings COLUMNS warning string) AS a WHERE SUBSTRING(a.warning, 0, 9) = '" + warningPrefix + "') = %d", count)
						+ " OR " + warCountBetweenSql + ")";
			}

			return warCountBetweenSql;
		}

		// Reached when the maximum is null, or when the minimum is null but a count is set; the
		// count then becomes the only test.
		return String.format("(SELECT COUNT(a.warning) FROM TEXTTABLE(warnings COLUMNS warning string) AS a WHERE SUBSTRING(a.warning, 0, 9) = '" + warningPrefix + "') = %d", count);

	}

	private String createFailureLikeFilter(String failureLike) {
		// The text is lowercased in Java as well, although the SQL lower() already makes the match
		// case-insensitive.
		String escapedContaints = failureLike.replace("/", "//").replace("_", "/_").replace("%", "/%").toLowerCase();
		String escapedQuotes = escapedContaints.replace("'","''");
		return "lower(failureReason) LIKE lower('%"+escapedQuotes+"%') ESCAPE '/'";
	}

	private String createDurationFilter(Integer min, Integer max) {
        // longValue is taken before multiplying, so a maximum of 3000 gives 3000000000 without int
        // overflow.
        long max_nano = max.longValue() * 1000000;
        long min_nano = min == null ? 0 : min.longValue() * 1000000;
		// The range is half-open: the duration must be at least the minimum and less than the
		// maximum.
		return "TIMESTAMPDIFF(SQL_TSI_FRAC_SECOND,QueryLogs.startTime,QueryLogs.endTime)<"+max_nano+
				" AND TIMESTAMPDIFF(SQL_TSI_FRAC_SECOND,QueryLogs.startTime,QueryLogs.endTime)>="+min_nano;
	}

	private String createIssuerFilter(String issuer) {
		return "issuer = " + JDBCUtils.toSqlString(issuer);
	}

	private String createIssuerLikeFilter(String issuerLike) {
		// Only single quotes are doubled here, so % and _ typed by the user still act as LIKE
		// wildcards.
		return "issuer LIKE '%" + issuerLike.replace("'","''") + "%'";
	}

	private String createVdbNameFilter(String vdbName) {
		return "vdbName = " +JDBCUtils.toSqlString(vdbName);
	}

	private String createVdbNameLikeFilter(String vdbNameLike) {
		return "vdbName LIKE '%" + vdbNameLike.replace("'","''") + "%'";
	}

	private String createStateFilter(String state){
		return "state = " + JDBCUtils.toSqlString(state);
	}

	private String createStateLikeFilter(String stateLike){
		return "state LIKE '%" + stateLike.replace("'","''") + "%'";
	}

	private String createStartTimeFiler(long startMinutesOld){
		// For 15 minutes, the cutoff is the current time minus 900000 ms; only rows that started
		// after it match.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis() - startMinutesOld *60 * 1000L);
		return String.format("startTime > '%s'",timestamp.toString());
	}

	private String createEndTimeFiler(long endMinutesOld) {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis() -  endMinutesOld *60 * 1000L);
		// Selects rows that ended within the last N minutes.
		return String.format("endTime > '%s'",timestamp.toString());
	}

    public void setStartTimeFrom(Long startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public void setStartTimeTo(Long startTimeTo) {
        this.startTimeTo = startTimeTo;
    }
}
