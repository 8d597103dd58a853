/*
 * Builds a document whose command partitioning is done by a FastPartitioner over
 * SQLCommandPartitionScanner, with ;; as the command separator, and checks the typed regions it
 * yields. partitions lists each region that is not blank as its type and trimmed text, so
 * whitespace between commands does not show.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.junit.jupiter.api.Test;

/**
 * The command partitioning that error marking runs on: one partition per SQL command.
 */
class SQLCommandPartitionScannerTest {

	private static List<String> partitions(String text) throws Exception {
		Document document = new Document(text);
		FastPartitioner partitioner = new FastPartitioner(new SQLCommandPartitionScanner(";;"), SQLCommandPartitionScanner.SQL_PARTITION_TYPES);
		document.setDocumentPartitioner(SQLCommandPartitionScanner.SQL_COMMAND_PARTITIONING, partitioner);
		// connect computes the initial partitions over the whole text of the document.
		partitioner.connect(document);
		List<String> result = new ArrayList<String>();
		for (ITypedRegion region : SQLCommandPartitionScanner.getDocumentRegions(document)) {
			String part = document.get(region.getOffset(), region.getLength()).trim();
			if (!part.isEmpty()) {
				result.add(region.getType() + ": " + part);
			}
		}
		return result;
	}

	@Test
	void splitsCommandsAtTheSeparatorOutsideQuotesAndComments() throws Exception {
		// The ;; inside a string and inside a block comment do not end the command, the line
		// comment becomes a comment partition of its own, and the last command needs no separator.
		assertEquals(List.of("sql_command_code: select ';;' /* ;; */ from t;;", "sql_command_comment: -- note",
				"sql_command_code: Insert into t values (1)"),
				partitions("select ';;' /* ;; */ from t;;\n-- note\nInsert into t values (1)"));
	}

	@Test
	void startsACommandOnlyAtAWholeStatementWord() throws Exception {
		// selection only begins with a statement word, so it stays in the default content type and
		// forms no command.
		assertEquals(List.of(IDocument.DEFAULT_CONTENT_TYPE + ": selection"), partitions("selection"));
	}
}
