package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The plan and lineage views read the server's plan XML into PlanNode trees.
 */
class QueryPlanParserTest {

	private static String names(PlanNode node) {
		return node.getProperties().stream().map(Property::getName).collect(Collectors.joining(","));
	}

	@Test
	void planXmlBecomesANodeTree() throws Exception {
		String xml = "<node name=\"ProjectNode\">"
				+ "<property name=\"Output Columns\"><value>a</value><value>b</value></property>"
				+ "<property name=\"Child 0\"><node name=\"AccessNode\">"
				+ "<property name=\"Query\"><value>SELECT a FROM t</value></property></node></property></node>";

		PlanNode root = new QueryPlanParser().getRootNode(xml, null);

		assertEquals("ProjectNode", root.getName());
		assertEquals("Output Columns,Child 0", names(root));
		assertEquals(Arrays.asList("a", "b"), root.getPropertyByName("Output Columns").getValues());
		PlanNode access = root.getNodes().get(0);
		assertEquals("AccessNode", access.getName());
		assertSame(root, access.getSuperNode());
		assertEquals("SELECT a FROM t", access.getPropertyByName("Query").getFirstValue());
	}

	@Test
	void lineageSkipsIgnoredNodesAndTurnsPropertiesIntoLabels() throws Exception {
		String xml = "<node name=\"Select\">"
				+ "<property name=\"OUTPUT_COLS\"><value>a</value></property>"
				+ "<property name=\"SELECT_CRITERIA\"><value>a &gt; 1</value></property>"
				+ "<property name=\"Child 0\"><node name=\"Project\">"
				+ "<property name=\"OUTPUT_COLS\"><value>a</value></property>"
				+ "<property name=\"Child 0\"><node name=\"Source\">"
				+ "<property name=\"type\"><value>TABLE</value></property>"
				+ "<property name=\"OUTPUT_COLS\"><value>a</value></property>"
				+ "<property name=\"name\"><value>ds.t</value></property>"
				+ "<property name=\"WARNINGS\"><value>first\n   second</value></property>"
				+ "</node></property></node></property></node>";

		PlanNode root = new DataLineageParser().getRootNode(xml, null);

		assertEquals("Columns,Selection", names(root));
		// the Project node is left out: its child hangs under the Select node
		assertEquals(1, root.getNodes().size());
		PlanNode source = root.getNodes().get(0);
		assertEquals("Source", source.getName());
		assertEquals("Table", source.getPresentableName());
		assertEquals("Name,Columns", names(source));
		assertEquals("first\nsecond", source.getPresentableWarnings());
	}
}
