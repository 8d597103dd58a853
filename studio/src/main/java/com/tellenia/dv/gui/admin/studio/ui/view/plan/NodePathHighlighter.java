/*
 * Highlights the lineage of one output column through the plan tree shown in a Zest graph viewer.
 * The start is the viewer's root node, or its first child when the root exposes no columns. All
 * previous highlight state in the tree is cleared first. The walk then goes downward: at each
 * node, the path values that match its exposed output columns (the part before " AS ", compared
 * case-insensitively) are kept. The node is marked as a path part and its "Columns" presentation
 * is set to the matching columns. The values are then translated through the node's symbol map and
 * passed to every child. The walk shares state with the rest of the view through
 * `PlanNode.isPathPart` and `LineageProperty.columnsPresentation`, and a final refresh makes them
 * visible.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.zest.core.viewers.GraphViewer;

public class NodePathHighlighter {

	private final GraphViewer graphViewer;

	public NodePathHighlighter(GraphViewer graphViewer) {
		this.graphViewer = graphViewer;
	}

	/**
	 * columnIndex selects both the seed value from the start node's exposed columns and the
	 * display text from its "Columns" list, so the two lists must line up position by position.
	 */
	public void highlightColumn(Integer columnIndex) {
		Pair<PlanNode, String> start = findStart(columnIndex);
		if (start != null) {
			PlanNode node = start.getKey();
			String startPathValue = getColumnsFor(node).get(columnIndex);
			String startExposedPathValue = start.getValue();
			highlightPathPart(node, startPathValue, Arrays.asList(startExposedPathValue));
		}
	}

	private Pair<PlanNode, String> findStart(Integer columnIndex) {
		// The viewer's input is the root of the plan tree.
		PlanNode start = (PlanNode) graphViewer.getInput();
		if (start == null) {
			return null;
		}
		List<String> columns = getExposedColumnsFor(start);
		// The fallback goes down only one level, to the first child.
		if (columns.isEmpty()) {
			if (start.getNodes().size() > 0) {
				start = start.getNodes().get(0);
				columns = getExposedColumnsFor(start);
			}
		}
		if (!columns.isEmpty()) {
			// An index outside the exposed list returns null, so `highlightColumn` does nothing.
			if (columnIndex < columns.size())
				return new ImmutablePair<PlanNode, String>(start, columns.get(columnIndex));
		}
		return null;
	}

	private List<String> getExposedColumnsFor(PlanNode node) {
		Property outputColsProp = node.getPropertyByName("EXPOSED_OUTPUT_COLS");
		if (outputColsProp != null) {
			return DataLineageUtil.normalizeOutputColsValue(outputColsProp.getFirstValue());
		}
		return Collections.emptyList();
	}

	private List<String> getColumnsFor(PlanNode node) {
		Property colsProp = node.getPropertyByName("Columns");
		if (colsProp != null) {
			return DataLineageUtil.normalizeOutputColsValue(colsProp.getFirstValue());
		}
		return Collections.emptyList();
	}

	public void highlightPathPart(PlanNode selected, String startPathValue, List<String> startPathValues) {
		if (graphViewer.getInput() == null) {
			return;
		}

		PlanNode root = (PlanNode) graphViewer.getInput();
		// Clearing must come before marking; otherwise flags and presentations from an earlier
		// highlight would remain.
		clearHighlightState(root);
		List<String> cleanedStartPathValues = startPathValues.stream().map(DataLineageUtil::removeAlias)
				.collect(Collectors.toList());

		markPathNodes(selected, cleanedStartPathValues);
		// This runs after marking, so it replaces the presentation that `setSelectedPresentation`
		// computed for the start node with the clicked column's text.
		LineageProperty outputColsProp = (LineageProperty) selected.getPropertyByName("Columns");
		outputColsProp.setColumnsPresentation(startPathValue);
		graphViewer.refresh();
	}

	private void markPathNodes(PlanNode start, List<String> startPathValues) {
		processPathNodes(start, startPathValues);
	}

	/**
	 * Recursion stops at a node whose exposed columns match none of the incoming values, or when
	 * translation yields no values. Each child receives the same translated list, and branches
	 * that don't match drop out at their own filter.
	 */
	private void processPathNodes(PlanNode node, List<String> pathValues) {
		List<String> relevantPathValues = filterRelevantPathValues(node, pathValues);
		if (relevantPathValues.isEmpty()) {
			return;
		}

		final List<String> selectedPathValues = relevantPathValues;
		setSelectedPresentation(node, selectedPathValues);

		node.setPathPart(true);

		List<String> newPathValues = getPathValue(node, relevantPathValues);
		if (!newPathValues.isEmpty()) {
			for (PlanNode child : node.getNodes()) {
				processPathNodes(child, newPathValues);
			}
		}
	}

	private List<String> filterRelevantPathValues(PlanNode node, List<String> pathValues) {
		Property outputColsProp = node.getPropertyByName("EXPOSED_OUTPUT_COLS");
		if (outputColsProp != null) {
			List<String> outputColsValues = DataLineageUtil.normalizeOutputColsValue(outputColsProp.getFirstValue());
			// Only the expression before " AS " is compared; for example, "col1 AS c" is compared
			// as "col1".
			List<String> transformedOutputColsValues = outputColsValues.stream().map(v -> v.split("\\s+AS\\s+")[0])
					.collect(Collectors.toList());
			return pathValues.stream().filter(v -> isRelevantPathValue(transformedOutputColsValues, v))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private boolean isRelevantPathValue(List<String> transformedOutputColsValues, String pathValue) {
		return transformedOutputColsValues.stream().filter(v -> v.equalsIgnoreCase(pathValue)).findFirst().isPresent();
	}

	private void setSelectedPresentation(PlanNode node, List<String> pathValues) {
		Property exposedColsProp = node.getPropertyByName("EXPOSED_OUTPUT_COLS");
		// This is reached only after `filterRelevantPathValues` found matches, which requires
		// EXPOSED_OUTPUT_COLS to exist.
		List<String> exposedColsValues = DataLineageUtil.normalizeOutputColsValue(exposedColsProp.getFirstValue());

		List<String> selectedPresentations = exposedColsValues.stream()
				.filter(v -> isSelectedPresentationRelevant(pathValues, v)).collect(Collectors.toList());

		// Positions in the exposed list are used as positions in "Columns". Example: exposed ["a
		// AS x", "b AS y"] with path ["b"] selects "b AS y", index 1, so Columns[1] is shown.
		List<Integer> selectedPresentationIndexes = getSelectedPresentationIndexes(exposedColsValues,
				selectedPresentations);

		LineageProperty outputColsProp = (LineageProperty) node.getPropertyByName("Columns");
		List<String> outputColsValues = DataLineageUtil.normalizeOutputColsValue(outputColsProp.getFirstValue());

		String columnPresentation = getColumnsPresentation(outputColsValues, selectedPresentationIndexes);


		outputColsProp.setColumnsPresentation(columnPresentation);
	}

	private boolean isSelectedPresentationRelevant(List<String> pathValues, String exposedColValue) {
		String splittedValue = exposedColValue.split("\\s+AS\\s+")[0];
		return pathValues.stream().filter(v -> splittedValue.equalsIgnoreCase(v)).findFirst().isPresent();
	}

	private List<Integer> getSelectedPresentationIndexes(List<String> exposedColsValues,
			List<String> selectedPresentations) {
        List<Integer> selectedPresentationIndexes = new ArrayList<>(selectedPresentations.size());
		for (String selectedPresentation : selectedPresentations) {
			// indexOf returns the first occurrence, so a duplicated exposed entry always maps to
			// its first position.
			int index = exposedColsValues.indexOf(selectedPresentation);
			selectedPresentationIndexes.add(index);
		}
		return selectedPresentationIndexes;
	}

	private String getColumnsPresentation(List<String> outputColsValues, List<Integer> selectedPresentationIndexes) {
        List<String> columnsPresentation = new ArrayList<>(selectedPresentationIndexes.size());
		for (Integer index : selectedPresentationIndexes) {
			// Indexes past the end of the "Columns" list are skipped.
			if (index < outputColsValues.size()) {
				String columnPresentation = outputColsValues.get(index);
				columnsPresentation.add(columnPresentation);
			}
		}
		// Joined with "\n" because `LineageProperty.shouldAppendShortcut` counts lines by
		// splitting on that character.
		return String.join("\n", columnsPresentation);
	}

	/**
	 * Each exposed column that matches a path value yields its alias-stripped form, translated
	 * through the symbol map; the results are collected as the values for the children.
	 */
	private List<String> getPathValue(PlanNode node, List<String> pathValues) {
		Property outputColsProp = node.getPropertyByName("EXPOSED_OUTPUT_COLS");
		if (outputColsProp != null) {
			List<String> outputColsValues = DataLineageUtil.normalizeOutputColsValue(outputColsProp.getFirstValue());

			List<String> relevantOutputColsValues = outputColsValues.stream()
					.filter(v -> isOutputColValueRelevant(pathValues, v)).collect(Collectors.toList());
			if (relevantOutputColsValues.isEmpty()) {
				return Collections.emptyList();
			}

			List<String> newPathValues = new ArrayList<>(relevantOutputColsValues.size());
			for (String relevantOutputColValue : relevantOutputColsValues) {
				newPathValues.addAll(getNewPathValues(node, relevantOutputColValue));
			}
			return newPathValues;
		}
		return Collections.emptyList();
	}

	private boolean isOutputColValueRelevant(List<String> pathValues, String outputColValue) {
		String splittedOutputColValue = outputColValue.split("\\s+AS\\s+")[0];
		return pathValues.stream().filter(v -> v.equalsIgnoreCase(splittedOutputColValue)).findFirst().isPresent();
	}

	private List<String> getNewPathValues(PlanNode node, String relevantOutputColValue) {
		String cleanedValue = DataLineageUtil.removeAlias(relevantOutputColValue);
		Property symbolMapProp = node.getPropertyByName("EXPOSED_SYMBOL_MAP");
		// Without a symbol map, the value passes to the children unchanged.
		if (symbolMapProp == null) {
			return Collections.singletonList(cleanedValue);
		}
		// Index 0 matches the left side of each "left is right" pair and returns the right side.
		return getSymbolMappings(cleanedValue, symbolMapProp.getFirstValue(), 0);
	}

	private void clearHighlightState(PlanNode root) {
		root.setPathPart(false);
		// Every property in the tree is cast to `LineageProperty`, so the tree must be built only
		// from that type.
		root.getProperties().forEach(this::clearColumnsPresentation);
		for (PlanNode child : root.getNodes()) {
			clearHighlightState(child);
		}
	}

	private void clearColumnsPresentation(Property property) {
		LineageProperty lineageProperty = (LineageProperty) property;
		lineageProperty.setColumnsPresentation(null);
	}

	private List<String> normalizeSymbolMapValue(String original) {
		String noBrackets = original.replaceAll("\\{|\\}", "");
		// Braces are removed, the text is split on commas, and each pair is trimmed.
		return Arrays.stream(noBrackets.split(",")).map(e -> e.trim()).collect(Collectors.toList());
	}

	private List<String> getSymbolMappings(String outputColsValue, String symbolMapValues, int insideIndex) {
		List<String[]> keyValues = normalizeSymbolMapValue(symbolMapValues).stream().map(e -> e.split(" is "))
				.collect(Collectors.toList());
		// An exact match is tried first, then a match on the last dotted segment. Example: map
		// "t.a is x" with value "a" has no exact match, but the last segment "a" matches, so "x"
		// is returned. With no match at all, the value itself is returned so the path keeps its
		// name.
		List<String[]> matches = keyValues.stream().filter(a -> a[insideIndex].equals(outputColsValue))
				.collect(Collectors.toList());
		if (matches.isEmpty()) {
			matches = keyValues.stream().filter(a -> isMappingAlias(a, outputColsValue, insideIndex))
					.collect(Collectors.toList());
		}
		if (!matches.isEmpty()) {
			return createMappings(matches, insideIndex);
		}
		return Collections.singletonList(outputColsValue);
	}

	private List<String> createMappings(List<String[]> matches, int insideIndex) {
        List<String> mappings = new ArrayList<>(matches.size());
		for (String[] match : matches) {
			// 1 - insideIndex picks the side of the pair opposite the one that was matched.
			mappings.add(match[1 - insideIndex]);
		}
		return mappings;
	}

	private boolean isMappingAlias(String[] keyValue, String outputColsValue, int aliasIndex) {
		String key = keyValue[aliasIndex];
		// Only the text after the last dot is compared, so qualified names also match their bare
		// column name.
		String[] aliases = key.split("\\.");
		return aliases[aliases.length - 1].equals(outputColsValue);
	}

}
