/*
 * Runs the CSV and structured-data import builders against a live server connection. There are two
 * data sources: a file source over a temporary folder and a web service source pointing at an
 * in-process HttpServer. addSources installs a realm and an event broker, connects, writes the
 * three sample files and registers both sources before any test runs; disconnect closes the
 * connection and the server. csvRows and orderRows build a model the way the wizards do, check the
 * derived column names and return rows of the generated query for each test to compare.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.RemoteFile;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaPropertiesParser;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvColumnBuilder;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvColumnDefinition;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvImportModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel.ContentType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlColumnDefinition;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.event.EventHandler;
import org.w3c.dom.Document;

/**
 * The import wizards' queries, as their query builders make them, run on the server stand-in: a file
 * data source's files (a ;-separated CSV, an XML and a JSON file) and a web service source that answers
 * with the CSV from an HTTP server on this machine.
 */
class ImportSourcesTest {

	/**
	 * Semicolon-separated with a header line. The second row's item is quoted because it contains
	 * the delimiter, so a correct read yields "ink; blue" as one value, as CSV_ROWS expects.
	 */
	private static final String CSV = "id;item;price\n1;pen;2.50\n2;\"ink; blue\";4.00\n3;pad;1.25\n";
	private static final List<List<String>> CSV_ROWS = List.of(List.of("1", "pen", "2.50"), List.of("2", "ink; blue", "4.00"),
			List.of("3", "pad", "1.25"));
	/**
	 * Both the XML file and the JSON file must give these rows: the idColumn ordinal, the id and
	 * the item of each order.
	 */
	private static final List<List<String>> ORDER_ROWS = List.of(List.of("1", "1", "pen"), List.of("2", "2", "ink"));

	@TempDir
	static Path folder;
	/**
	 * One BackEnd is shared by all tests: it is connected in addSources and disconnected in
	 * disconnect.
	 */
	private static BackEnd backEnd = new BackEnd();
	private static HttpServer http;

	/** The model lists need a data-binding realm, which the studio's UI thread has. */
	private static class TestRealm extends Realm {
		@Override
		public boolean isCurrent() {
			// Claiming to be current on every thread lets the observable lists be changed without
			// a UI thread.
			return true;
		}

		static void install() {
			// Installs only when no default realm exists, so a realm already set is kept.
			if (getDefault() == null) {
				setDefault(new TestRealm());
			}
		}
	}

	/**
	 * Registers a data source through the datasource service. The translator name doubles as the
	 * CLI template name, and the model and translator properties are left empty.
	 */
	private static void addSource(String name, String translator, String properties) throws Exception {
		DatasourceTemplate template = new DatasourceTemplate();
		template.setJndiName(name);
		template.setJbossCliTemplateName(translator);
		template.setConnectionOrResourceAdapterProperties(properties);
		template.setTranslatorName(translator);
		template.setModelProperties("");
		template.setTranslatorProperties("");
		backEnd.getDatasourceService().addDatasource(template, null, Collections.emptySet(), new SchemaPropertiesParser());
	}

	@BeforeAll
	static void addSources() throws Exception {
		TestRealm.install();
		// Sends and posts report success and subscriptions report failure, so the back end can
		// raise events without any handler running.
		backEnd.setEventBroker(new IEventBroker() {
			public boolean send(String topic, Object data) {
				return true;
			}

			public boolean post(String topic, Object data) {
				return true;
			}

			public boolean subscribe(String topic, EventHandler handler) {
				return false;
			}

			public boolean subscribe(String topic, String filter, EventHandler handler, boolean headless) {
				return false;
			}

			public boolean unsubscribe(EventHandler handler) {
				return false;
			}
		});
		backEnd.connect("localhost", 31000, false, "admin", "admin", "test_import", "test server", null);
		// The listing test expects exactly these three names, in alphabetical order.
		Files.writeString(folder.resolve("sales.csv"), CSV);
		Files.writeString(folder.resolve("orders.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<orders><order id=\"1\"><item>pen</item></order><order id=\"2\"><item>ink</item></order></orders>");
		Files.writeString(folder.resolve("orders.json"), "[{\"id\": 1, \"item\": \"pen\"}, {\"id\": 2, \"item\": \"ink\"}]");
		addSource("files", "ufile", "ParentDirectory=" + folder);
		// Binding to the loopback address with port 0 lets the system pick a free port, which is
		// read back through getAddress().getPort(). A backlog of 0 uses the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers every request on this path with the CSV text as UTF-8. The length passed to
		// sendResponseHeaders matches the number of bytes written.
		http.createContext("/sales.csv", exchange -> {
			byte[] body = CSV.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The server is started before the web source is registered. The source's EndPoint holds
		// only the base address, and the test supplies the full path of the CSV.
		http.start();
		addSource("web", "ws", "EndPoint=http://localhost:" + http.getAddress().getPort());
	}

	@AfterAll
	static void disconnect() {
		backEnd.disconnect();
		http.stop(0);
	}

	private static Schema schema(String name) throws Exception {
		return backEnd.getSchemaService().getSchema(name);
	}

	/** The CSV builder: columns from the header line, then the rows of its query. */
	private static List<List<String>> csvRows(SourceModel source) throws Exception {
		CsvImportModel model = new CsvImportModel();
		model.setSourceModel(source);
		// The delimiter is set before parseHeader, since the header line has to split on ';' to
		// give the three names checked below.
		model.setDelimiter(";");
		model.setColumns(CsvColumnBuilder.parseHeader(new RequestManager(backEnd), model, 1000));
		List<String> names = new ArrayList<>();
		for (CsvColumnDefinition column : model.getColumns()) {
			names.add(column.getName());
		}
		assertEquals(List.of("id", "item", "price"), names);
		// Runs model.toString() as SQL, with 3 as getRows' second argument. The sample has three
		// data rows.
		return backEnd.getQueryService().getRows(model.toString(), 3);
	}

	/** The structured data wizard: the sample document, its first order as the prototype node, the rows. */
	private static List<List<String>> orderRows(ContentType type, String fileName, String prototype) throws Exception {
		// For JSON the preview also comes back as an XML Document. The caller passes root as the
		// prototype tag, so each object of the array appears there as a root element.
		FileSource source = new FileSource(type);
		source.setSchema(schema("files"));
		source.setFileName(fileName);
		XmlImportModel model = new XmlImportModel();
		model.setSourceModel(source);
		Document sample = backEnd.getQueryService().getXML(source.getPreviewQuery());
		model.getRowModel().setSampleDoc(sample);
		// The first element with the prototype tag becomes the row template. Setting it gives the
		// model the columns read next.
		model.getRowModel().setPrototypeNode(sample.getDocumentElement().getElementsByTagName(prototype).item(0));
		List<String> names = new ArrayList<>();
		for (XmlColumnDefinition column : model.getColumns()) {
			names.add(column.getName());
		}
		// idColumn comes ahead of the element's own fields, and id comes before item.
		assertEquals(List.of("idColumn", "id", "item"), names);
		return backEnd.getQueryService().getRows(model.toString(), 3);
	}

	@Test
	void csvFileIsListedAndRead() throws Exception {
		FileSource source = new FileSource(ContentType.SSV);
		source.setSchema(schema("files"));
		List<String> files = new ArrayList<>();
		// RequestManager lists the files under the source's schema. The expected order is
		// alphabetical, not the order the files were written in.
		for (RemoteFile file : new RequestManager(backEnd).getFileList(source.getSchema())) {
			files.add(file.getName());
		}
		assertEquals(List.of("orders.json", "orders.xml", "sales.csv"), files);
		source.setFileName("sales.csv");
		assertEquals(CSV_ROWS, csvRows(source));
	}

	@Test
	void csvFromAWebService() throws Exception {
		// The schema name is the one given to addSource, and the endpoint carries the full URL of
		// the CSV path, so the same CSV builder reads it as it reads a file.
		WebServiceSource source = new WebServiceSource(ContentType.SSV);
		source.setSchemaName("web");
		source.setEndpoint("http://localhost:" + http.getAddress().getPort() + "/sales.csv");
		assertEquals(CSV_ROWS, csvRows(source));
	}

	@Test
	void xmlFileGivesARowForEachElement() throws Exception {
		// The order element is the prototype, so each order becomes one row.
		assertEquals(ORDER_ROWS, orderRows(ContentType.XML, "orders.xml", "order"));
	}

	@Test
	void jsonFileGivesARowForEachObject() throws Exception {
		assertEquals(ORDER_ROWS, orderRows(ContentType.JSON, "orders.json", "root"));
	}
}
