/*
 * Checks GAQueryModel against GAMetadata filled by reflection with two cubes, two metrics and
 * three dimensions. The model helper loads the metadata, calls init and sets a data source name
 * and a one-month date range. The element helper then finds a metric or dimension by name among
 * the model's categories. The tests cover the generated SQL call, the disabling of elements that
 * share no cube with the checked ones, and the messages validate throws.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.google.GAMetadata;
import com.tellenia.dv.gui.admin.backend.google.GAProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The Google Analytics query builder's model: metadata as GoogleService loads it, checked
 * elements, the cube rule and the query.
 */
class GAQueryModelTest {

	/** Fills the metadata through its package-private loaders, as GoogleService does. */
	private static void load(GAMetadata metadata, String method, Object... args) throws Exception {
		// addCube takes two String parameters, and the other loaders take three Strings followed
		// by two Integers. getDeclaredMethod needs the exact parameter types, so they are picked
		// by the method name.
		Class<?>[] types = method.equals("addCube") ? new Class<?>[] { String.class, String.class }
				: new Class<?>[] { String.class, String.class, String.class, Integer.class, Integer.class };
		Method loader = GAMetadata.class.getDeclaredMethod(method, types);
		// setAccessible is needed because the loaders are not public. invoke wraps any exception a
		// loader throws in InvocationTargetException.
		loader.setAccessible(true);
		loader.invoke(metadata, args);
	}

	private static GAQueryModel model() throws Exception {
		GAMetadata metadata = new GAMetadata("ga", new ArrayList<GAProfile>());
		// Each addCube call puts one name into a cube. The visits cube holds ga:visits and
		// ga:browser, the goals cube holds ga:goalCompletions and ga:country, and ga:dimension(n)
		// is added to no cube.
		load(metadata, "addCube", "visits", "ga:visits");
		load(metadata, "addCube", "visits", "ga:browser");
		load(metadata, "addCube", "goals", "ga:goalCompletions");
		load(metadata, "addCube", "goals", "ga:country");
		load(metadata, "addMetric", "Session", "ga:visits", "Visits", null, null);
		load(metadata, "addMetric", "Goals", "ga:goalCompletions", "Goal Completions", null, null);
		load(metadata, "addDimension", "Platform", "ga:browser", "Browser", null, null);
		load(metadata, "addDimension", "Geo", "ga:country", "Country", null, null);
		// The templated dimension gets the bounds 1 and 20, where the other loader calls pass
		// null.
		load(metadata, "addDimension", "Custom", "ga:dimension(n)", "Custom Dimension", 1, 20);
		GAQueryModel model = new GAQueryModel();
		// init is called once the metadata is complete. The data source name set next appears as
		// the quoted prefix "ga" throughout the generated SQL.
		model.init(metadata);
		model.setDatasourceName("ga");
		model.setStartDate(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
		model.setEndDate(new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime());
		return model;
	}

	/**
	 * Searches the metric categories first, then the dimension categories, and returns the first
	 * element whose name matches exactly. A name found in neither throws IllegalArgumentException,
	 * so a mistyped name fails the test at once.
	 */
	private static GAElement element(GAQueryModel model, String name) {
		for (GACategory category : model.getMetricCategories()) {
			for (GAElement element : category.getElements()) {
				if (element.getName().equals(name)) {
					return element;
				}
			}
		}
		for (GACategory category : model.getDimensionCategories()) {
			for (GAElement element : category.getElements()) {
				if (element.getName().equals(name)) {
					return element;
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	@Test
	void buildsTheQueryOfTheCheckedElements() throws Exception {
		GAQueryModel model = model();
		model.setViewId("123");
		model.setMaxResultsEnabled(true);
		model.setMaxResults(50);
		model.setFilterEnabled(true);
		model.setFilter("ga:browser==Firefox");
		element(model, "ga:visits").setChecked(true);
		element(model, "ga:browser").setChecked(true);
		// validate throws IllegalArgumentException on a bad setup, so reaching toSQL means these
		// settings passed.
		model.validate();
		// Column names drop the ga: prefix and the dates appear as yyyy-MM-dd. The enabled filter
		// and max results become the filters and maxResults arguments, and samplingLevel is
		// DEFAULT because nothing sets it.
		assertEquals("SELECT \"ga\".visits, \"ga\".browser FROM TABLE(EXEC \"ga\".get( profile => '123', startDate => '2024-01-01', "
				+ "endDate => '2024-01-31', metrics => 'ga:visits', dimensions => 'ga:browser', filters => 'ga:browser==Firefox', "
				+ "maxResults => 50, samplingLevel => 'DEFAULT' )) AS \"ga\"", model.toSQL(false));
	}

	@Test
	void disablesWhatSharesNoCubeWithTheCheckedElements() throws Exception {
		GAQueryModel model = model();
		element(model, "ga:visits").setChecked(true);
		// With ga:visits checked, both members of the goals cube are disabled. Its cube sibling
		// ga:browser stays enabled, and so does ga:dimension(n), which belongs to no cube.
		assertTrue(element(model, "ga:goalCompletions").isDisabled());
		assertTrue(element(model, "ga:country").isDisabled());
		assertFalse(element(model, "ga:browser").isDisabled());
		assertFalse(element(model, "ga:dimension(n)").isDisabled());
		// Unchecking enables the goals cube's elements again, so the disabled state follows each
		// change rather than being kept.
		element(model, "ga:visits").setChecked(false);
		assertFalse(element(model, "ga:country").isDisabled());
	}

	@Test
	void refusesSettingsTheReportingServiceWouldNot() throws Exception {
		GAQueryModel model = model();
		// With nothing checked, the metric message comes first. Once a metric is checked, a start
		// date later than the end date is the failure reported.
		assertEquals("Select at least one metric.", assertThrows(IllegalArgumentException.class, model::validate).getMessage());
		element(model, "ga:visits").setChecked(true);
		model.setStartDate(new GregorianCalendar(2024, Calendar.FEBRUARY, 1).getTime());
		assertEquals("The start date is after the end date.", assertThrows(IllegalArgumentException.class, model::validate).getMessage());
	}
}
