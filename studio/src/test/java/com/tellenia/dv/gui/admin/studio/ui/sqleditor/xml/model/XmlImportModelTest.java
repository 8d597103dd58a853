/*
 * Checks XmlImportModel and its row model on small DOM documents parsed in memory. A prototype
 * element turns into column definitions and an XMLTABLE query. Namespace declarations and the row
 * path are derived from the sample, and a sample that rebinds a prefix is rejected. Tests that
 * touch the model's lists run inside inRealm, while the column-only test needs no realm.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.FileSource;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The XML import: a prototype node of a sample document gives the columns, and the model an
 * XMLTABLE query. The model's column list is observable and needs a realm, no display.
 */
class XmlImportModelTest {

	private static void inRealm(Runnable test) {
		// runWithDefault makes this realm the default only while the Runnable runs. Assertion
		// failures inside the Runnable still propagate to the test.
		Realm.runWithDefault(new Realm() {
			@Override
			public boolean isCurrent() {
				return true;
			}
		}, test);
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the namespace tests: without it, prefixes and
			// default namespaces are not resolved to namespace URIs.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Parse failures become unchecked, so the helper can be called inside a Runnable
			// lambda.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the sample document but no prototype node, so the model is not yet valid, as the first
	 * test checks.
	 */
	private static XmlImportModel model(Document sample) {
		XmlImportModel model = new XmlImportModel();
		FileSource source = new FileSource(SourceModel.ContentType.XML);
		source.setSchema(new Schema("files") {
		});
		source.setFileName("data.xml");
		model.setSourceModel(source);
		model.getRowModel().setSampleDoc(sample);
		return model;
	}

	@Test
	void buildsColumnsAndQueryFromThePrototypeNode() {
		inRealm(() -> {
			// The first item has an id attribute, a name element with text and a tags element
			// holding a nested element. The second item is empty.
			Document sample = parse("<root><item id=\"1\"><name>a</name><tags><t>x</t></tags></item><item id=\"2\"/></root>");
			XmlImportModel model = model(sample);
			assertFalse(model.isValid());
			// getFirstChild is the first item because the parsed text has no whitespace between
			// elements.
			model.getRowModel().setPrototypeNode(sample.getDocumentElement().getFirstChild());
			List<String> names = new ArrayList<String>();
			for (XmlColumnDefinition column : model.getColumns()) {
				names.add(column.getName());
			}
			// The columns come from the prototype: the ordinality column, then the attribute, then
			// the child with text. tags, whose only content is a nested element, gets no column.
			assertEquals(List.of("idColumn", "id", "name"), names);
			assertTrue(model.isValid(), model.getErrors().toString());
			// The attribute gets PATH '@id' and the child element its bare name. The row path
			// /root/item is the prototype's absolute path, and to_chars with UTF-8 feeds the file
			// to XMLPARSE.
			assertEquals("SELECT \r\n\"xmlTable\".\"idColumn\",\r\n\"xmlTable\".\"id\",\r\n\"xmlTable\".\"name\"\r\nFROM \r\n"
					+ "\"files\".getFiles('data.xml') f,\r\nXMLTABLE('/root/item' PASSING XMLPARSE(DOCUMENT to_chars(f.file,'UTF-8')  WELLFORMED)\r\n"
					+ "\tCOLUMNS \r\n\t\"idColumn\" FOR ORDINALITY,\r\n\t\"id\" STRING  PATH '@id',\r\n\t\"name\" STRING  PATH 'name'\r\n) \"xmlTable\"\r\n",
					model.toString());
		});
	}

	@Test
	void declaresNamespacesAndCanIgnoreTheRowPath() {
		inRealm(() -> {
			Document sample = parse("<root xmlns=\"urn:a\" xmlns:b=\"urn:b\"><item><b:name>a</b:name></item></root>");
			XmlImportModel model = model(sample);
			model.getRowModel().setPrototypeNode(sample.getDocumentElement().getFirstChild());
			// The default namespace is declared with DEFAULT and each prefix as 'uri' as "prefix".
			// The row XQuery still uses unprefixed names.
			assertEquals("XMLNAMESPACES( DEFAULT 'urn:a','urn:b' as \"b\" ),", model.getRowModel().getNamespaceDeclaration());
			assertEquals("/root/item", model.getRowModel().getRowXQuery());
			model.getRowModel().setIgnorePath(true);
			// With setIgnorePath(true), the absolute path is replaced by a descendant search on
			// the element name alone.
			assertEquals("//item", model.getRowModel().getRowXQuery());
		});
	}

	@Test
	void parsesADateColumnOnlyForACustomFormat() {
		// The column starts as STRING and is then retyped, so the test covers a type change made
		// after construction.
		XmlColumnDefinition column = new XmlColumnDefinition(XmlImportModel.XML_TABLE_NAME, "d", DataType.STRING, "", "d", false);
		column.setDataType(DataType.DATE);
		// A DATE column without a format is selected as the plain quoted column.
		assertEquals("\"xmlTable\".\"d\"", column.getSelectClause());
		column.setDateTimeFormat("dd.MM.yyyy");
		column.setDefaultValue("01.01.2020");
		// With a format, the select clause wraps the column in PARSEDATE and aliases it back to
		// its name. The COLUMNS entry stays STRING, with the default value before the path, so the
		// text is read as written and parsed afterwards.
		assertEquals("PARSEDATE(\"xmlTable\".\"d\",'dd.MM.yyyy') AS \"d\"", column.getSelectClause());
		assertEquals("\"d\" STRING  DEFAULT '01.01.2020' PATH 'd'", column.toString());
	}

	@Test
	void refusesASampleThatRebindsANamespacePrefix() {
		inRealm(() -> {
			XmlImportModel model = model(parse("<a:root xmlns:a=\"urn:a\"><a:item xmlns:a=\"urn:other\"/></a:root>"));
			// Because item rebinds the prefix a, the sample is refused: getSampleDoc returns null
			// and the reason is added to the errors.
			assertEquals(null, model.getRowModel().getSampleDoc());
			assertTrue(model.getErrors().contains("Selected XML Document contains namespace overrides, that are not supported by the Wizard."));
		});
	}
}
