/*
 * Holds the settings of a Google Analytics query and turns them into SQL that selects from the
 * data source's get procedure. init fills the metric and dimension categories from metadata and
 * puts the check listener on each category. After that, every check change recomputes which
 * elements stay enabled and fires a checked event from the model. validate reports settings the
 * reporting service would refuse, and toSQL performs none of those checks itself. Each setter
 * fires a property change carrying the old and new value.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.google.GACube;
import com.tellenia.dv.gui.admin.backend.google.GAElementDescriptor;
import com.tellenia.dv.gui.admin.backend.google.GAMetadata;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings of a Google Analytics query: data source, profile, dates, options and the checked
 * metrics and dimensions, which it turns into a query of the data source's get procedure.
 * Metrics and dimensions go together only when one cube holds them all, so every element that
 * shares no cube with the checked ones is disabled; an element that belongs to no cube goes with
 * any other.
 */
public class GAQueryModel extends DomainBean {

	/**
	 * toSQL sends the constant's name() as the samplingLevel argument.
	 */
	public enum Sampling {
		DEFAULT, FASTER, HIGHER_PRECISION
	}

	/**
	 * These are the property names in the events the setters fire, so listeners can match on the
	 * constants.
	 */
	public static final String START_DATE_PROPERTY = "startDate";
	public static final String END_DATE_PROPERTY = "endDate";
	public static final String SAMPLING_PROPERTY = "sampling";
	public static final String START_INDEX_ENABLED_PROPERTY = "startIndexEnabled";
	public static final String START_INDEX_PROPERTY = "startIndex";
	public static final String MAX_RESULTS_ENABLED_PROPERTY = "maxResultsEnabled";
	public static final String MAX_RESULTS_PROPERTY = "maxResults";
	public static final String FILTER_ENABLED_PROPERTY = "filterEnabled";
	public static final String FILTER_PROPERTY = "filter";
	public static final String SORT_ENABLED_PROPERTY = "sortEnabled";
	public static final String SORT_PROPERTY = "sort";
	public static final String SEGMENT_ENABLED_PROPERTY = "segmentEnabled";
	public static final String SEGMENT_PROPERTY = "segment";

	/** Most metrics and dimensions one query of the reporting service takes. */
	private static final int MAX_METRICS = 10;
	/**
	 * validate counts checked dimensions against this limit, so an eighth checked dimension makes
	 * it throw.
	 */
	private static final int MAX_DIMENSIONS = 7;

	/**
	 * init refills these final lists in place, so a list already returned by a getter shows the
	 * new categories after a reload.
	 */
	private final List<GACategory> metricCategories = new ArrayList<GACategory>();
	private final List<GACategory> dimensionCategories = new ArrayList<GACategory>();

	private String datasourceName;
	private String viewId;
	private boolean useUiNames;
	private Date startDate;
	/**
	 * The end defaults to the moment the model is built, and the constructor sets the start one
	 * month earlier.
	 */
	private Date endDate = new Date();
	private Sampling sampling = Sampling.DEFAULT;
	private boolean startIndexEnabled;
	private int startIndex;
	private boolean maxResultsEnabled;
	private int maxResults;
	private boolean filterEnabled;
	private String filter = "";
	private boolean sortEnabled;
	private String sort = "";
	private boolean segmentEnabled;
	private String segment = "";

	/**
	 * fill puts this on every category. It recomputes enablement before firing, so listeners of
	 * the model see updated enabled states along with the CHECKED_PROPERTY event, whose old and
	 * new values are both null.
	 */
	private final PropertyChangeListener checkListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateEnablement();
			firePropertyChange(new PropertyChangeEvent(GAQueryModel.this, GACategory.CHECKED_PROPERTY, null, null));
		}
	};

	public GAQueryModel() {
		// the last month up to today
		Calendar calendar = Calendar.getInstance();
		// Calendar clamps the day to the shorter month, so building the model on March 31 gives a
		// start of the last day of February.
		calendar.add(Calendar.MONTH, -1);
		startDate = calendar.getTime();
	}

	/**
	 * Fills the categories, in the same lists, from the metadata of a data source, nothing
	 * checked.
	 */
	public void init(GAMetadata metadata) {
		fill(metricCategories, metadata.getMetricCategories());
		fill(dimensionCategories, metadata.getDimensionCategories());
		// Fired only after both lists are refilled, with the metadata as the new value.
		firePropertyChange(new PropertyChangeEvent(this, "categories", null, metadata));
	}

	private void fill(List<GACategory> categories, Map<String, List<GAElementDescriptor>> descriptors) {
		// Clearing first makes a second init replace the categories rather than append to them.
		categories.clear();
		for (Map.Entry<String, List<GAElementDescriptor>> entry : descriptors.entrySet()) {
			GACategory category = new GACategory(entry.getKey());
			for (GAElementDescriptor descriptor : entry.getValue()) {
				// Parametric descriptors also carry a min and max into the element. Both kinds
				// keep the descriptor's name, UI name and cubes.
				category.addElement(descriptor.isParametric()
						? new GAParamElement(descriptor.getName(), descriptor.getUiName(), descriptor.getCubes(), descriptor.getMin(), descriptor.getMax())
						: new GAElement(descriptor.getName(), descriptor.getUiName(), descriptor.getCubes()));
			}
			// Added once the category holds all its elements.
			category.addPropertyChangeListener(checkListener);
			categories.add(category);
		}
	}

	private void updateEnablement() {
		// Computed once and applied to every element, checked or not.
		Set<GACube> common = getCommonCubes();
		for (GAElement element : getElements(metricCategories, false)) {
			enable(element, common);
		}
		for (GAElement element : getElements(dimensionCategories, false)) {
			enable(element, common);
		}
	}

	private void enable(GAElement element, Set<GACube> common) {
		// An element stays enabled when nothing cube-bound is checked, when it is itself checked
		// (so it can still be unchecked), when it has no cube, or when it shares a cube with the
		// common set. For example, with common {A,B}, an element in {C} is disabled and one in
		// {B,C} is enabled.
		if (common == null || element.isChecked() || element.getCube().isEmpty() || !Collections.disjoint(common, element.getCube())) {
			element.setEnabled();
		} else {
			element.setDisabled();
		}
	}

	/**
	 * The cubes that hold every checked element, or null when no checked element belongs to a
	 * cube.
	 */
	private Set<GACube> getCommonCubes() {
		// null means no checked element constrains the cubes yet, which differs from an empty set,
		// where the checked elements share no cube.
		Set<GACube> common = null;
		List<GAElement> checked = getElements(metricCategories, true);
		checked.addAll(getElements(dimensionCategories, true));
		for (GAElement element : checked) {
			// Cube-less elements go with anything, so they do not narrow the set.
			if (element.getCube().isEmpty()) {
				continue;
			}
			if (common == null) {
				// A copy, so retainAll never alters the element's own cube set. For example, {A,B}
				// then {B,C} leaves {B}, and a further {C} leaves it empty.
				common = new HashSet<GACube>(element.getCube());
			} else {
				common.retainAll(element.getCube());
			}
		}
		return common;
	}

	private static List<GAElement> getElements(List<GACategory> categories, boolean checkedOnly) {
		List<GAElement> elements = new ArrayList<GAElement>();
		for (GACategory category : categories) {
			for (GAElement element : category.getElements()) {
				// With checkedOnly false every element is returned, which updateEnablement needs.
				if (!checkedOnly || element.isChecked()) {
					elements.add(element);
				}
			}
		}
		return elements;
	}

	/**
	 * Throws IllegalArgumentException, with the reason, for settings the reporting service would
	 * refuse.
	 */
	public void validate() {
		// The checks run in order, and the first that fails gives the message.
		List<GAElement> metrics = getElements(metricCategories, true);
		int dimensions = getElements(dimensionCategories, true).size();
		if (datasourceName == null) {
			throw new IllegalArgumentException("No Google Analytics data source is selected.");
		}
		if (startDate == null || endDate == null) {
			throw new IllegalArgumentException("Start date and end date must be set.");
		}
		if (startDate.after(endDate)) {
			throw new IllegalArgumentException("The start date is after the end date.");
		}
		if (metrics.isEmpty()) {
			throw new IllegalArgumentException("Select at least one metric.");
		}
		// A single check covers both limits, so the message names both.
		if (metrics.size() > MAX_METRICS || dimensions > MAX_DIMENSIONS) {
			throw new IllegalArgumentException(String.format("A query takes at most %d metrics and %d dimensions.", MAX_METRICS, MAX_DIMENSIONS));
		}
		Set<GACube> common = getCommonCubes();
		// A null set passes because nothing checked belongs to a cube. Only an empty set means no
		// cube holds them all.
		if (common != null && common.isEmpty()) {
			throw new IllegalArgumentException("The checked metrics and dimensions cannot be queried together.");
		}
		if (startIndexEnabled && startIndex < 1) {
			throw new IllegalArgumentException("The start index begins at 1.");
		}
		if (maxResultsEnabled && maxResults < 1) {
			throw new IllegalArgumentException("Max results must be at least 1.");
		}
	}

	/**
	 * The query: the checked metrics and dimensions as columns, the profile (all profiles when no
	 * view id is set), the dates and the enabled options as named arguments of the data source's
	 * get procedure. With multiLine each column and argument stands on a line of its own.
	 */
	public String toSQL(boolean multiLine) {
		// The escaped name serves as the procedure's qualifier, as the table alias and as the
		// argument to each column projection.
		String source = JDBCUtils.escape(datasourceName);
		List<String> columns = new ArrayList<String>();
		List<String> metrics = new ArrayList<String>();
		List<String> dimensions = new ArrayList<String>();
		// Metrics come before dimensions, so the columns follow the same order as the metrics and
		// dimensions arguments.
		for (GAElement element : getElements(metricCategories, true)) {
			columns.add(element.getColumnsProjection(source));
			// Display names are collected here and joined with commas further down.
			metrics.add(element.getDisplayName());
		}
		for (GAElement element : getElements(dimensionCategories, true)) {
			columns.add(element.getColumnsProjection(source));
			dimensions.add(element.getDisplayName());
		}
		// A new formatter on each call, using the JVM's default time zone, so each date is written
		// as that zone's calendar day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		List<String> arguments = new ArrayList<String>();
		// Without a view id the profile argument is left out entirely.
		if (viewId != null) {
			arguments.add("profile => " + JDBCUtils.toSqlString(viewId));
		}
		arguments.add("startDate => " + JDBCUtils.toSqlString(dateFormat.format(startDate)));
		arguments.add("endDate => " + JDBCUtils.toSqlString(dateFormat.format(endDate)));
		arguments.add("metrics => " + JDBCUtils.toSqlString(String.join(",", metrics)));
		// With no checked dimension the dimensions argument is left out rather than sent empty.
		if (!dimensions.isEmpty()) {
			arguments.add("dimensions => " + JDBCUtils.toSqlString(String.join(",", dimensions)));
		}
		addTextArgument(arguments, "filters", filterEnabled, filter);
		addTextArgument(arguments, "sort", sortEnabled, sort);
		addTextArgument(arguments, "segment", segmentEnabled, segment);
		if (startIndexEnabled) {
			arguments.add("startIndex => " + startIndex);
		}
		if (maxResultsEnabled) {
			arguments.add("maxResults => " + maxResults);
		}
		// Only null omits the argument. The default DEFAULT is still sent by name.
		if (sampling != null) {
			arguments.add("samplingLevel => " + JDBCUtils.toSqlString(sampling.name()));
		}
		// With multiLine false, two columns and one argument give "SELECT a, b FROM TABLE(EXEC
		// s.get( x => 1 )) AS s". With multiLine true, each item sits on its own tab-indented
		// line.
		String newLine = multiLine ? "\n" : " ";
		String listSeparator = multiLine ? ",\n\t" : ", ";
		String indent = multiLine ? "\t" : "";
		return "SELECT" + newLine + indent + String.join(listSeparator, columns) + newLine
				+ "FROM TABLE(EXEC " + source + ".get(" + newLine + indent + String.join(listSeparator, arguments) + newLine
				+ ")) AS " + source;
	}

	private static void addTextArgument(List<String> arguments, String name, boolean enabled, String value) {
		// The text is trimmed, and blank text counts as absent, so an enabled filter of only
		// spaces adds nothing.
		if (enabled && value != null && !value.trim().isEmpty()) {
			arguments.add(name + " => " + JDBCUtils.toSqlString(value.trim()));
		}
	}

	/**
	 * Every setter fires through here with the property's old and new value.
	 */
	private void set(String property, Object oldValue, Object newValue) {
		firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
	}

	/**
	 * Both getters return the live lists that init refills, not copies.
	 */
	public List<GACategory> getMetricCategories() {
		return metricCategories;
	}

	public List<GACategory> getDimensionCategories() {
		return dimensionCategories;
	}

	/**
	 * validate checks the name only for null before a query is built.
	 */
	public void setDatasourceName(String datasourceName) {
		String old = this.datasourceName;
		this.datasourceName = datasourceName;
		set("datasourceName", old, datasourceName);
	}

	/**
	 * @param viewId the profile to query, null for all profiles
	 */
	public void setViewId(String viewId) {
		String old = this.viewId;
		this.viewId = viewId;
		set("viewId", old, viewId);
	}

	public boolean useUiNames() {
		return useUiNames;
	}

	public void setUseUiNames(boolean useUiNames) {
		boolean old = this.useUiNames;
		this.useUiNames = useUiNames;
		set("useUiNames", old, useUiNames);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		Date old = this.startDate;
		this.startDate = startDate;
		set(START_DATE_PROPERTY, old, startDate);
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		Date old = this.endDate;
		this.endDate = endDate;
		set(END_DATE_PROPERTY, old, endDate);
	}

	public Sampling getSampling() {
		return sampling;
	}

	public void setSampling(Sampling sampling) {
		Sampling old = this.sampling;
		this.sampling = sampling;
		set(SAMPLING_PROPERTY, old, sampling);
	}

	public boolean isStartIndexEnabled() {
		return startIndexEnabled;
	}

	public void setStartIndexEnabled(boolean startIndexEnabled) {
		boolean old = this.startIndexEnabled;
		this.startIndexEnabled = startIndexEnabled;
		set(START_INDEX_ENABLED_PROPERTY, old, startIndexEnabled);
	}

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * validate requires a value of at least 1 only while the start index is enabled. toSQL writes
	 * it as a bare number.
	 */
	public void setStartIndex(int startIndex) {
		int old = this.startIndex;
		this.startIndex = startIndex;
		set(START_INDEX_PROPERTY, old, startIndex);
	}

	public boolean isMaxResultsEnabled() {
		return maxResultsEnabled;
	}

	public void setMaxResultsEnabled(boolean maxResultsEnabled) {
		boolean old = this.maxResultsEnabled;
		this.maxResultsEnabled = maxResultsEnabled;
		set(MAX_RESULTS_ENABLED_PROPERTY, old, maxResultsEnabled);
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Like the start index, this is validated and sent only while enabled.
	 */
	public void setMaxResults(int maxResults) {
		int old = this.maxResults;
		this.maxResults = maxResults;
		set(MAX_RESULTS_PROPERTY, old, maxResults);
	}

	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	public void setFilterEnabled(boolean filterEnabled) {
		boolean old = this.filterEnabled;
		this.filterEnabled = filterEnabled;
		set(FILTER_ENABLED_PROPERTY, old, filterEnabled);
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Stored as typed. Trimming happens only when toSQL builds the argument.
	 */
	public void setFilter(String filter) {
		String old = this.filter;
		this.filter = filter;
		set(FILTER_PROPERTY, old, filter);
	}

	public boolean isSortEnabled() {
		return sortEnabled;
	}

	public void setSortEnabled(boolean sortEnabled) {
		boolean old = this.sortEnabled;
		this.sortEnabled = sortEnabled;
		set(SORT_ENABLED_PROPERTY, old, sortEnabled);
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		String old = this.sort;
		this.sort = sort;
		set(SORT_PROPERTY, old, sort);
	}

	public boolean isSegmentEnabled() {
		return segmentEnabled;
	}

	public void setSegmentEnabled(boolean segmentEnabled) {
		boolean old = this.segmentEnabled;
		this.segmentEnabled = segmentEnabled;
		set(SEGMENT_ENABLED_PROPERTY, old, segmentEnabled);
	}

	public String getSegment() {
		return segment;
	}

	public void setSegment(String segment) {
		String old = this.segment;
		this.segment = segment;
		set(SEGMENT_PROPERTY, old, segment);
	}
}
