/*
 * Parses query plan XML into a PlanNode tree by walking the top-level node element recursively.
 * Each accepted node element becomes a child of the nearest accepted ancestor, and each property
 * element with its value texts is attached to the current node. For a REC_OPT_IDS property the
 * backend is queried to map materialized tables to their earliest lastModified value. The
 * protected hooks let subclasses reject nodes or properties, create other property types and
 * post-process results; getRootNode sets the backend field used during the walk.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryPlanParser {
	private static final String XPATH = "/node"; //$NON-NLS-1$
	/**
	 * Set during the walk and not cleared at the start of getRootNode.
	 */
	private PlanNode rootNode;
	private IBackEnd backEnd;

	public PlanNode getRootNode(String xmlString,  IBackEnd backEnd) throws Exception {
		this.backEnd = backEnd;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		InputStream is = new ByteArrayInputStream(xmlString.getBytes("utf-8")); //$NON-NLS-1$
		Document doc = builder.parse(is);
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile(XPATH);
		NodeList nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		// A null parent marks the top level, so the first accepted node becomes rootNode.
		analyzeNode(nodeList, null, false);
		return rootNode;
	}

	/**
	 * Recursive walk in which parent is the nearest accepted ancestor; prevNodeIgnored tells the
	 * hook that the latest node was rejected.
	 */
	private void analyzeNode(NodeList nodeList, PlanNode parent, boolean prevNodeIgnored)
			throws BackEndException {
		for (int count = 0; count < nodeList.getLength(); count++) {
			// Each sibling starts from the parent again, so a node accepted earlier in this loop
			// does not become the parent of later siblings.
			PlanNode current = parent;

			Node tempNode = nodeList.item(count);

			// make sure it's element node.
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {

				if (tempNode.getNodeName().equalsIgnoreCase("node")) { //$NON-NLS-1$
					if(isValid(current, tempNode)) {
						final PlanNode newNode;
						if(current == null){
							// The node name is the first entry of the element's attribute map; an
							// accepted node with no accepted ancestor replaces rootNode, so the
							// last such node wins.
							newNode = new PlanNode(tempNode.getAttributes().item(0).getNodeValue(), null);
							rootNode = newNode;
						}else {
							newNode = new PlanNode(tempNode.getAttributes().item(0).getNodeValue(), current);
							current.getNodes().add(newNode);
						}
						// The node's own properties and descendants are attached under the new
						// node; later siblings in this loop stay under the parent.
						current = newNode;
						processCurrentNode(current);
						prevNodeIgnored = false;
					} else {
						// A rejected node leaves current at the parent, so its properties and
						// descendants attach to the nearest accepted ancestor, and the flag
						// reaches ignoreProperty.
						prevNodeIgnored = true;
					}
				}
				if (tempNode.getNodeName().equalsIgnoreCase("property")) { //$NON-NLS-1$
					if (!ignoreProperty(prevNodeIgnored, tempNode, current)) {
						String propertyName = tempNode.getAttributes().item(0).getNodeValue();
						final Property property = createProperty(propertyName, current);
						addProperty(current, property);
						NodeList list = tempNode.getChildNodes();
						if (list.getLength() > 0) {
							for (int count2 = 0; count2 < list.getLength(); count2++) {
								final Node node = list.item(count2);
								// Only value elements with content count, each adding its first
								// child's text, so <value>12</value> adds "12" and an empty
								// <value/> adds nothing.
								if (node.getNodeName().equals("value") && node.getChildNodes().getLength() > 0) { //$NON-NLS-1$
									final String propertyValue=node.getChildNodes().item(0).getNodeValue();
									property.addValue(propertyValue);
								}
							}
						}
						// Runs one backend query per optimization id and keeps the first row's
						// name and lastModified; ids with no rows are skipped.
						if (property.getName().equalsIgnoreCase(Property.PROPERTY_REC_OPT_IDS)) {
							for (Long optimizaionId : current.getOptimizationIds()) {
								List<List<String>> rows = backEnd.getQueryService().getRows("select name, lastModified from SYSADMIN.MaterializedTable where recOptID = '" + optimizaionId + "' ORDER by lastModified ASC", 2); //$NON-NLS-1$ //$NON-NLS-2$
								if (!rows.isEmpty()) {
									// Rows are ordered by lastModified ascending, so the first
									// row's date is the earliest; a table name already in the map
									// is overwritten.
									current.getMatTableToReplicationDateMap().put(rows.get(0).get(0), rows.get(0).get(1));
								}
							}
						}
						processProperty(current, property);
					}
				}
				// Recurses into every element's children, properties included, with current as
				// parent and the rejection flag carried down.
				if (tempNode.hasChildNodes()) {
					analyzeNode(tempNode.getChildNodes(), current, prevNodeIgnored);
				}
			}
		}
	}

	/**
	 * Hook called after a property is added and its values are read; it does nothing by default.
	 */
	protected void processProperty(final PlanNode node, final Property property) {
	}

	protected Property createProperty(String propertyName, PlanNode currentNode) {
		return new Property(propertyName);
	}

	protected void addProperty(final PlanNode current, final Property property) {
		current.getProperties().add(property);
	}

	protected boolean isValid(PlanNode current, Node currentNode) {
		return true;
	}

	protected void processCurrentNode(PlanNode current) {
	}

	protected boolean ignoreProperty(boolean prevNodeIgnored, Node propertyNode, PlanNode currentNode) {
		return false;
	}
}
