/*
 * Writes script statements that recreate recommended optimizations, their creation parameters and,
 * optionally, their indexes, all read from the server through ISqlFacade queries.
 * exportOptimizations loads the matching optimizations and parameters by scanning full result sets
 * and keeping requested ids. It prints each kept optimization with its parameters, then prints
 * indexes limited to the optimizations written. It returns the ids written, which callers use to
 * filter jobs.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OptimizationExporter {
	
	private static final String MAT_AGGR = "MAT_AGGR";
	private Connection conn;
	private OptimizationWriter writer;
	private ISqlFacade sql;

	public OptimizationExporter(Connection conn, ISqlFacade sql, OptimizationWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
    }

    public List<Long> exportOptimizations(List<Long> optIds, boolean exportIndexes, boolean skipMatAggrOptimizations) throws SQLException {
    	// An empty request returns the same list and prints nothing, not even the header.
    	if (optIds.isEmpty()) {
    		return optIds;
    	}
    	
		final List<Long> exportedOptimizations = new ArrayList<Long>();
		
		// Sorts the caller's list in place; the printed order follows the query's row order, not
		// this list.
		Collections.sort(optIds);
		List<OptimizationDefinition> opts = getOptimizations(optIds);
		Map<Long, List<CreationParam>> creationParams = getCreationParams(optIds);
		
		writer.printOptimizationHeader();
		for (OptimizationDefinition opt : opts) {
			// When skipping, MAT_AGGR optimizations are neither printed nor returned, so their
			// indexes and any jobs filtered by the returned ids are dropped too.
			if(skipMatAggrOptimizations) {
				if(opt.optType.toUpperCase().equals(MAT_AGGR)) {
					continue;
				}
			}
			
			writer.printImportOptimization(opt);
			if (creationParams.containsKey(opt.optId)) {
				List<CreationParam> list = creationParams.get(opt.optId);
				for (CreationParam creationParam : list) {
					writer.printCreationParam(creationParam);
				}
			}
			writer.printNewline();
			exportedOptimizations.add(opt.optId);
		}
		
		if (exportIndexes) {
			writer.printIndexHeader();
			// only indexes whose optimization and parent optimization were both exported
			final List<RecIndexDefinition> indexes = getIndexStatements(exportedOptimizations);
			for (RecIndexDefinition def : indexes) {
			    //only include indexes whose optimization was exported
			    if (exportedOptimizations.contains(def.optId)) {
			        writer.printImportIndex(def);
				    writer.printNewline();
			    }
			}
		}
		writer.printNewline();
		return exportedOptimizations;
    }

    /**
     * Scans all recommended indexes and keeps a row when its optimization is in optIds and its
     * parent is either null or also in optIds; with optIds [1,2], a row with parent 2 is kept and
     * one with parent 3 is dropped.
     */
    protected List<RecIndexDefinition> getIndexStatements(final List<Long> optIds) throws SQLException {
    	final List<RecIndexDefinition> indexes = new ArrayList<RecIndexDefinition>();
		ExportJDBCUtils.executeQuery(conn, sql.getRecommendedIndexes(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
			    Long optId = rs.getLong("recOptID"); //$NON-NLS-1$
                Long parentOptId = rs.getLong("parentRecOptID"); //$NON-NLS-1$
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing parent from
                // id 0.
                if (rs.wasNull()) {
                    parentOptId = null;
                }
                if ((optIds.contains(optId) && parentOptId != null && optIds.contains(parentOptId)) || (parentOptId == null && optIds.contains(optId))) {
                    indexes.add(new RecIndexDefinition(rs.getLong("id"),  //$NON-NLS-1$
        				optId,
        				rs.getString("columnName"), //$NON-NLS-1$
        				rs.getString("type"), //$NON-NLS-1$
        				parentOptId,
        				rs.getString("kind"), //$NON-NLS-1$
        				rs.getLong("freq"), //$NON-NLS-1$
        				rs.getString("status")));
                }
			}
		});
		return indexes;
	}
	
	/**
	 * Scans all recommended optimizations and keeps the rows whose ID was requested, in the
	 * query's row order.
	 */
	protected List<OptimizationDefinition> getOptimizations(final List<Long> optIds) throws SQLException {
		final List<OptimizationDefinition> optimizations = new ArrayList<OptimizationDefinition>();
		
		ExportJDBCUtils.executeQuery(conn, sql.getRecommendedOptimizations(), new IRowProcessor() {
			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("ID"); //$NON-NLS-1$
				if (optIds.contains(optId)) {
					String type = rs.getString("Type"); //$NON-NLS-1$
					String queryOrDescriptor = rs.getString("MatchDescriptor"); //$NON-NLS-1$
					
					// MAT_AGGR rows take their text from a stored procedure instead of the
					// MatchDescriptor column, at one extra call per such row.
					if (MAT_AGGR.equals(type.toUpperCase())) {
						queryOrDescriptor = getOptimizationQuery(optId);
					}
					
					optimizations.add(new OptimizationDefinition(optId, queryOrDescriptor, rs.getBoolean("Enabled"), //$NON-NLS-1$
						type,
						rs.getInt("Freq"), //$NON-NLS-1$
						rs.getString("allowIndexCreationByType"), //$NON-NLS-1$
						rs.getString("allowIndexCreationByStatus"))); //$NON-NLS-1$
				}
			}
		});
		return optimizations;
	}
	
	protected Map<Long, List<CreationParam>> getCreationParams(final List<Long> optIds) throws SQLException {
		// LinkedHashMap keeps the order in which each optimization id is first seen; each list
		// keeps the row order of its parameters.
		final Map<Long, List<CreationParam>> params = new LinkedHashMap<Long, List<CreationParam>>();
		ExportJDBCUtils.executeQuery(conn, sql.getCreationParams(), new IRowProcessor() {
			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("recOptId"); //$NON-NLS-1$
				if (optIds.contains(optId)) {
				    if (!params.containsKey(optId)) {
				        params.put(optId, new ArrayList<CreationParam>());
				    }
                    List<CreationParam> list = params.get(optId);
				    list.add(new CreationParam(optId, rs.getString("paramKey"), rs.getString("paramValue"))); //$NON-NLS-1$
				}
			}
		});
		return params;
	}

	/**
	 * Calls the createOptimizationQuery procedure with the id as parameter 2 and reads the VARCHAR
	 * result from out parameter 1; the statement is closed even when execution throws.
	 */
	protected String getOptimizationQuery(long optId) throws SQLException {
		CallableStatement proc = null; 
		proc = conn.prepareCall(sql.createOptimizationQuery());
		try {
			proc.registerOutParameter(1, Types.VARCHAR);
			proc.setLong(2, optId);
			proc.execute();

			return proc.getString(1);
		} finally {
			proc.close();
		}
	}

	/**
	 * Lists every recommended optimization id, regardless of any export.
	 */
	public List<Long> listOptimizationIds() throws SQLException {
		return ExportJDBCUtils.listQueryLongRows(conn, sql.getRecommendedOptimizations(), "ID"); //$NON-NLS-1$
	}
}
