/*
 * Feeds small plan XML strings to QueryPlanParser and DataLineageParser and checks the PlanNode
 * trees they build. The assertions cover names, property order and values, parent links, sibling
 * children, lineage labels and warnings, node text, and optimization ids. Only the optimization
 * test needs a back end: it installs a realm, connects, parses, and disconnects in a finally
 * block.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tellenia.dv.gui.admin.backend.BackEnd;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.jupiter.api.Test;

/**
 * The plan and lineage views read the server's plan XML into PlanNode trees.
 */
class QueryPlanParserTest {

	/** A connected back end's model lists need a data-binding realm, which the studio's UI thread has. */
	private static class TestRealm extends Realm {
		@Override
		public boolean isCurrent() {
			// Returning true lets realm checks pass on the test thread, which has no UI loop.
			return true;
		}

		static void install() {
			// An existing default realm is kept, so repeated installs do nothing.
			if (getDefault() == null) {
				setDefault(new TestRealm());
			}
		}
	}

	private static String names(PlanNode node) {
		// Joins property names in order with commas, so the first test's root yields "Output
		// Columns,Child 0".
		return node.getProperties().stream().map(Property::getName).collect(Collectors.joining(","));
	}

	@Test
	void planXmlBecomesANodeTree() throws Exception {
		String xml = "<node name=\"ProjectNode\">"
				+ "<property name=\"Output Columns\"><value>a</value><value>b</value></property>"
				+ "<property name=\"Child 0\"><node name=\"AccessNode\">"
				+ "<property name=\"Query\"><value>SELECT a FROM t</value></property></node></property></node>";

		// A null back end is enough for plain plan parsing.
		PlanNode root = new QueryPlanParser().getRootNode(xml, null);

		assertEquals("ProjectNode", root.getName());
		// "Child 0" stays a property even though its node also becomes a child.
		assertEquals("Output Columns,Child 0", names(root));
		assertEquals(Arrays.asList("a", "b"), root.getPropertyByName("Output Columns").getValues());
		PlanNode access = root.getNodes().get(0);
		assertEquals("AccessNode", access.getName());
		// The child links back to the node whose property held it.
		assertSame(root, access.getSuperNode());
		assertEquals("SELECT a FROM t", access.getPropertyByName("Query").getFirstValue());
	}

	@Test
	void childNodesListedInOneElementAreSiblings() throws Exception {
		// Both nodes sit inside the single "Children" property.
		String xml = "<node name=\"UnionAllNode\"><property name=\"Children\">"
				+ "<node name=\"AccessNode\"/><node name=\"ProjectNode\"/></property></node>";

		PlanNode root = new QueryPlanParser().getRootNode(xml, null);

		assertEquals(List.of("AccessNode", "ProjectNode"),
				root.getNodes().stream().map(PlanNode::getName).collect(Collectors.toList()));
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

		// OUTPUT_COLS becomes "Columns" and SELECT_CRITERIA becomes "Selection"; the Project node
		// adds nothing here.
		assertEquals("Columns,Selection", names(root));
		// the Project node is left out: its child hangs under the Select node
		assertEquals(1, root.getNodes().size());
		PlanNode source = root.getNodes().get(0);
		assertEquals("Source", source.getName());
		// The TABLE type value is shown as "Table" rather than kept as a property.
		assertEquals("Table", source.getPresentableName());
		// Name comes before Columns, although OUTPUT_COLS appears first in the XML.
		assertEquals("Name,Columns", names(source));
		// The leading spaces on the second warning line are dropped.
		assertEquals("first\nsecond", source.getPresentableWarnings());
	}

	@Test
	void aCostEstimatesPropertyWithNoValueIsLeftOutOfTheNodeText() throws Exception {
		String xml = "<node name=\"ProjectNode\">"
				+ "<property name=\"Cost Estimates\"><value/></property>"
				+ "<property name=\"Row Offset\"><value>5</value></property></node>";

		PlanNode root = new QueryPlanParser().getRootNode(xml, null);

		// The empty Cost Estimates property is omitted, so the text is the name followed by one
		// name=value line.
		assertEquals("ProjectNode\nRow Offset=5", root.toString());
	}

	@Test
	void anOptimizationWithNoMaterializedTableGetsNoReplicationDate() throws Exception {
		String xml = "<node name=\"AccessNode\">"
				+ "<property name=\"REC_OPT_IDS\"><value>42</value></property></node>";
		// The realm must exist before the back end is built.
		TestRealm.install();
		BackEnd backEnd = new BackEnd();
		backEnd.connect("localhost", 31000, false, "admin", "admin", "test_plan", "test server", null);
		try {
			PlanNode root = new QueryPlanParser().getRootNode(xml, backEnd);

			// The REC_OPT_IDS value "42" comes back as a Long.
			assertEquals(List.of(42L), root.getOptimizationIds());
			assertEquals(Map.of(), root.getMatTableToReplicationDateMap());
		} finally {
			// Disconnecting in finally closes the connection even when an assertion fails.
			backEnd.disconnect();
		}
	}
}
