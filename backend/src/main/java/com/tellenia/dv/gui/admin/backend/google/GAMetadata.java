/*
 * Gathers what is known about one analytics data source: its cubes, its profiles, and its
 * dimensions and metrics grouped by category. All cubes must be added before any dimension or
 * metric, because each descriptor takes a one-time snapshot of the matching cubes when it is
 * created. GoogleService keeps this order by calling fetchCubes before fetchMetricsDimensions. The
 * getters return the live maps, not copies made here.
 */
package com.tellenia.dv.gui.admin.backend.google;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GAMetadata {

	private Map<String, GACube> cubes = new LinkedHashMap<String, GACube>();
	
	private String datasourceName;
	
	public GAMetadata(String datasourceName, final List<GAProfile> profiles) {
		this.datasourceName = datasourceName;
		this.profiles = profiles;
	}
	
	/**
	 * The cube is created the first time its name appears; later calls add more element names to
	 * the same cube. The LinkedHashMap keeps cubes in first-seen order.
	 */
	void addCube(String cubeName, String elementName) {
		if (!cubes.containsKey(cubeName))
			cubes.put(cubeName, new com.tellenia.dv.gui.admin.backend.google.GACube(cubeName));
		GACube gaCube = cubes.get(cubeName);
		gaCube.add(elementName);
	}
	
	void addDimension(String category, String name, String uiName, Integer min, Integer max) {
		GAElementDescriptor gaElementDescriptor = new GAElementDescriptor(name, uiName, min, max, findCubes(name));
		getOrCreateCategory(dimensionCategories, category).add(gaElementDescriptor);
	}
	
	void addMetric(String category, String name, String uiName, Integer min, Integer max) {
		GAElementDescriptor gaElementDescriptor = new GAElementDescriptor(name, uiName, min, max, findCubes(name));
		getOrCreateCategory(metricCategories, category).add(gaElementDescriptor);
	}
	
	/**
	 * This scans every known cube and returns a new set, which is empty when no cube matches. It
	 * never returns null, so descriptors always hold a set.
	 */
	private Set<GACube> findCubes(String elementName) {
		Set<GACube> cubeNames = new HashSet<GACube>();
		for (GACube cube : cubes.values()) {
			if (cube.contains(elementName))
				cubeNames.add(cube);
		}
		return cubeNames;
	}

	public Map<String, GACube> getCubes() {
		return cubes;
	}
	
	public String getDatasourceName() {
		return this.datasourceName;
	}

	/**
	 * Keyed by category name in first-seen order; each list keeps descriptors in the order they
	 * were added.
	 */
	private final Map<String, List<GAElementDescriptor>> dimensionCategories = new LinkedHashMap<String, List<GAElementDescriptor>>();
	
	private final Map<String, List<GAElementDescriptor>> metricCategories = new LinkedHashMap<String, List<GAElementDescriptor>>();
	
	public Map<String, List<GAElementDescriptor>> getDimensionCategories() {
		return dimensionCategories;
	}
	
	public Map<String, List<GAElementDescriptor>> getMetricCategories() {
		return metricCategories;
	}
	
	/**
	 * Creates an empty list the first time a category is seen, so callers can always append to the
	 * result.
	 */
	private List<GAElementDescriptor> getOrCreateCategory(Map<String, List<GAElementDescriptor>> collection, String name) {
		if (!collection.containsKey(name))
			collection.put(name, new ArrayList<GAElementDescriptor>());
		return collection.get(name);
	}
	
	private List<GAProfile> profiles;
	
	public List<GAProfile> getProfiles(){
		return this.profiles;
	}

}
