/*
 * Formats the queue handler section: a header comment, then one editQueueHandler or
 * createQueueHandler call per handler, with the name quoted by toSqlString and the thread count
 * written as a plain integer.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class QueueHandlerWriter extends AbstractWriter {

	public QueueHandlerWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printHeader() {
		printComment("Exported Queue handlers"); //$NON-NLS-1$
	}

	public void printEditQueueHandler(String queueHandler, int threadCount) {
		printFormatStatement("EXEC SYSADMIN.editQueueHandler(\"queueHandler\" => %s, \"threadCount\" => %d) OPTION $NOFAIL", ExportJDBCUtils.toSqlString(queueHandler), threadCount); //$NON-NLS-1$
	}

	public void printCreateQueueHandler(String queueHandler, int threadCount) {
		printFormatStatement("EXEC SYSADMIN.createQueueHandler(\"queueHandler\" => %s, \"threadCount\" => %d) OPTION $NOFAIL", ExportJDBCUtils.toSqlString(queueHandler), threadCount); //$NON-NLS-1$
	}
}
