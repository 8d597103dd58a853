/*
 * Formats the import statements for optimizations, creation parameters and indexes. Each
 * optimization declares a variable optId<N> named after its exported id. Creation parameters and
 * indexes refer to that variable, so they must be printed after their optimization within the same
 * block.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class OptimizationWriter extends AbstractWriter {

	public OptimizationWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printOptimizationHeader() {
		printComment("Exported optimizations"); //$NON-NLS-1$
	}

	public void printIndexHeader() {
		printComment("Exported indexes"); //$NON-NLS-1$
	}

	public void printImportIndex(RecIndexDefinition def) {
		// Each index gets its own idxId<N> variable, so its status can be set from the id that the
		// create call returns.
		printStatement(String.format("DECLARE BIGINTEGER idxId%d", def.indexId)); //$NON-NLS-1$
			final String optIdString = "optId" + def.optId; //$NON-NLS-1$
            // A null parent becomes the literal NULL; otherwise the value names the parent's optId
            // variable, which must already be declared.
            final String parentOptIdString = def.parentOptId == null?"NULL":"optId"+def.parentOptId; //$NON-NLS-1$
            printFormatStatement("idxId%d = EXEC SYSADMIN.createIndex(\"recOptId\" => %s, \"columnName\" => %s, \"indexType\" => %s, \"indexKind\" => %s, \"parentRecOptID\" => %s) OPTION $NOFAIL", //$NON-NLS-1$ 
				def.indexId, optIdString, ExportJDBCUtils.toSqlString(def.columnName),
				ExportJDBCUtils.toSqlString(def.type), ExportJDBCUtils.toSqlString(def.kind), parentOptIdString);
			printFormatStatement("EXEC SYSADMIN.setIndexStatus(\"indexId\" => idxId%d, \"indexStatus\" => '%s') OPTION $NOFAIL", def.indexId, def.status); //$NON-NLS-1$
	}

	public void printImportOptimization(OptimizationDefinition opt) {
		printFormatStatement("DECLARE BIGINTEGER optId%d", opt.optId); //$NON-NLS-1$
		// Created with the descriptor or query text as the only argument; frequency, enabled state
		// and index-creation settings are applied by the calls that follow.
		printFormatStatement("optId%d = EXEC SYSADMIN.createOptimization(\"matchDescriptorOrSelectQuery\" => %s) OPTION $NOFAIL", opt.optId, ExportJDBCUtils.toSqlString(opt.queryOrDescriptor)); //$NON-NLS-1$
		printFormatStatement("EXEC SYSADMIN.setOptimizationFrequency(\"optimizationId\" => optId%d, \"frequency\" => %d) OPTION $NOFAIL", opt.optId, opt.frequency); //$NON-NLS-1$
		// Disabled optimizations get no enable call.
		if (opt.enabled) {
			printFormatStatement("EXEC SYSADMIN.enableOptimization(\"id\" => optId%d, \"enable\" => true, \"materializeNow\" => false) OPTION $NOFAIL", opt.optId); //$NON-NLS-1$
		}
		printFormatStatement("EXEC SYSADMIN.setRecOptAllowIndexCreationByType(\"recOptId\" => optId%d, \"allowIndexCreationByType\" => '%s') OPTION $NOFAIL", opt.optId, opt.allowIndexCreationByType); //$NON-NLS-1$
		printFormatStatement("EXEC SYSADMIN.setRecOptAllowIndexCreationByStatus(\"recOptId\" => optId%d, \"allowIndexCreationByStatus\" => '%s') OPTION $NOFAIL", opt.optId, opt.allowIndexCreationByStatus); //$NON-NLS-1$
	}

	public void printCreationParam(CreationParam creationParam) {
		// Refers to the optId variable of its optimization, so it must follow
		// printImportOptimization for the same id.
		printFormatStatement("EXEC SYSADMIN.createCreationParam(\"recOptId\" => optId%d, \"paramKey\" => %s, \"paramValue\" => %s) OPTION $NOFAIL", creationParam.recOptId, ExportJDBCUtils.toSqlString(creationParam.key), ExportJDBCUtils.toSqlString(creationParam.value)); //$NON-NLS-1$
	}
}
