/*
 * Drives a combined export of recommended optimizations and their scheduled jobs into one script
 * held by an OptimizationAndJobWriter. Either the validating or the full optimization exporter
 * writes optimizations into the writer's shared internal buffer. A JobExporter then writes only
 * the jobs tied to the optimizations actually exported, and the caller's id lists are trimmed in
 * place to what was written. Finally the current MAX_DECODER_OBJECT_SIZE default is read and
 * handed to the writer, which wraps the buffered body in a BEGIN/END block and may adjust that
 * option around it.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.option.OptionsExporter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.veltanex.core.util.StringUtil;

public class OptimizationAndJobExporter {
	
	private OptimizationAndJobWriter writer;
	private Connection conn;
	private ISqlFacade sql;
	/**
	 * Set only by exportOptimizations; it stays null until then, and getWarnings relies on that.
	 */
	private JobExporter jobExporter;

	public OptimizationAndJobExporter(Connection conn, ISqlFacade sql, OptimizationAndJobWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	@SuppressWarnings("unused")
	public void exportOptimizations(List<Long> optIds,
			List<Long> jobIds,
			boolean useOptimizationValidation,
			boolean exportIndexes,
			boolean exportMatTablesInfo,
			boolean skipMatAggrOptimizations,
			boolean skipJobValidation,
			boolean exportJobEmailNotifications,
			boolean exportJobSlackNotifications)
			throws SQLException {
		List<Long> exportedOpts = null;
		// Both branches return the ids actually written, which then filter the job export and trim
		// optIds.
		if (useOptimizationValidation) {
			OptimizationExporter optExporter = new OptimizationExporter(conn, sql, writer.getOptimizationWriter());
			exportedOpts = optExporter.exportOptimizations(optIds, exportIndexes, skipMatAggrOptimizations);
		} else {
			FullOptimizationExporter optExporter = new FullOptimizationExporter(conn, sql, writer.getFullOptimizationWriter());
			exportedOpts = optExporter.exportOptimizations(optIds, exportIndexes, exportMatTablesInfo, skipMatAggrOptimizations);
		}
		
		// All sub-writers append to the writer's one internal buffer, so jobs follow the
		// optimizations in the body.
		jobExporter = new JobExporter(conn, sql, writer.getJobWriter(skipJobValidation));
		List<Long> exportJobs = jobExporter.exportJobsFiltered(exportedOpts, jobIds, exportJobEmailNotifications, exportJobSlackNotifications);
		// Mutates the caller's lists so they show what was written: optIds keeps only exported
		// optimizations and jobIds only exported jobs; both lists must be modifiable, or retainAll
		// throws UnsupportedOperationException.
		optIds.retainAll(exportedOpts);
		jobIds.retainAll(exportJobs);
		
		//The current MAX_DECODER_OBJECT_SIZE is passed to the writer, which raises the
		//value at the beginning of the script if the exported body needs more than that.
		OptionsExporter optionsExporter = new OptionsExporter(conn, sql, null, false);
		String maxDecoderObjectSize = optionsExporter.getDefaultValue("MAX_DECODER_OBJECT_SIZE");
		
		// Only an all-digit value is passed on; otherwise the writer's current size stays null,
		// and printBody then always emits the raise statement.
		if ( StringUtil.isDigits(maxDecoderObjectSize) ) {
			writer.setCurrentMaxObjectSize(Integer.valueOf(maxDecoderObjectSize));
		}
		
		// Must come after both exporters, because it copies out everything they buffered.
		writer.printBody();
		writer.printNewline();
	}
	
	/**
	 * Same export, passing true for skipJobValidation.
	 */
	public void exportOptimizations(List<Long> optIds,
			List<Long> jobIds,
			boolean useOptimizationValidation,
			boolean exportIndexes,
			boolean exportMatTablesInfo,
			boolean skipMatAggrOptimizations,
			boolean exportJobEmailNotifications,
			boolean exportJobSlackNotifications)
			throws SQLException {
		this.exportOptimizations(optIds, jobIds, useOptimizationValidation, exportIndexes, exportMatTablesInfo, skipMatAggrOptimizations, true, exportJobEmailNotifications, exportJobSlackNotifications);
	}

	/**
	 * Returns the warnings of the last job export, or an empty immutable map if no export has run
	 * on this instance.
	 */
	public Map<String, Set<Long>> getWarnings() {
	    if (jobExporter != null) {
	        return jobExporter.getWarnings();
	    }
	    return Collections.emptyMap();
	}

	/**
	 * Lists every scheduled job id from the id column, independent of any export.
	 */
	public List<Long> listJobIds() throws SQLException {
		return ExportJDBCUtils.listQueryLongRows(conn, sql.getScheduleJobs(), "id"); //$NON-NLS-1$
	}
	
	public List<Long> listOptimizationIds() throws SQLException {
		return ExportJDBCUtils.listQueryLongRows(conn, sql.getRecommendedOptimizations(), "ID"); //$NON-NLS-1$
	}
}
