/*
 * Exports recommended optimizations for a chosen set of ids through a FullOptimizationWriter. Four
 * loaders each read every row of their query and keep those whose optimization id is in the set,
 * grouping them into insertion-ordered maps. The main loop prints each optimization, then its
 * symbols, its creation parameters and, when requested, its materialized tables. Indexes are
 * fetched afterwards only for the ids actually printed, and a refresh statement closes the output.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FullOptimizationExporter {
	/**
	 * Compared against the upper-cased optimization type, so the skip ignores case.
	 */
	private static final String MAT_AGGR = "MAT_AGGR";
	private Connection conn;
	private FullOptimizationWriter writer;
	private ISqlFacade sql;

	public FullOptimizationExporter(Connection conn, ISqlFacade sql, FullOptimizationWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	/**
	 * Returns the ids that were printed, in the row order of the optimizations query; ids with no
	 * row there and skipped MAT_AGGR ids are left out.
	 */
	public List<Long> exportOptimizations(List<Long> optIds, boolean exportIndexes,
			boolean exportMatTablesInfo,
			boolean skipMatAggrOptimizations) throws SQLException {
		// An empty list is returned as is and nothing, not even a header, is written.
		if (optIds.isEmpty()) {
			return optIds;
		}
		List<Long> exportedOptimizations = new ArrayList<Long>();

		// Sorts the caller's list in place; output order still follows query row order, because
		// the maps keep insertion order.
		Collections.sort(optIds);

		// Each loader calls List.contains once per row, so cost grows with rows times ids.
		Map<Long,FullOptimizationDefinition> opts = getOptimizations(optIds);
		Map<Long, List<RecOptSymbolDefinition>> symbols = getRecOptSymbols(optIds);
		Map<Long, List<MatTableDefinition>> matTables = getMatTables(optIds);
		Map<Long, List<CreationParam>> creationParams = getCreationParams (optIds);

		writer.printOptimizationHeader();
		for (Long id : opts.keySet()) {
		  FullOptimizationDefinition opt = opts.get(id);
		  
		  // Skipped optimizations are not added to the returned list, so their indexes are not
		  // exported either.
		  if (skipMatAggrOptimizations && opt.optType.toUpperCase().equals(MAT_AGGR)) {
		    continue;
		  }
		  
		  writer.printImportOptimization(opts.get(id));
		  if (symbols.containsKey(id)) {
		    List<RecOptSymbolDefinition> list = symbols.get(id);
		    for (RecOptSymbolDefinition symbol: list) {
		    	writer.printImportRecSymbols(symbol);
		    }
		  }
		  if (creationParams.containsKey(id)) {
			  List<CreationParam> list = creationParams.get(id);
			  for (CreationParam creationParam : list) {
				  writer.printCreationParam (creationParam);
			  }
		  }
		  // Materialized tables are queried even when the flag is false; the flag only controls
		  // printing.
		  if (exportMatTablesInfo && matTables.containsKey(id)) {
			  for (MatTableDefinition def: matTables.get(id)) {
				  writer.printImportMatTable(def);
			  }
		  }
          writer.printNewline();
		  exportedOptimizations.add (id);
		}
		
	    // The index header is printed even when no index matches; an index whose own or parent
	    // optimization was not printed above drops out.
	    if (exportIndexes) {
        writer.printIndexHeader();
        Map<Long, List<RecIndexDefinition>> indexes = getIndexStatements(exportedOptimizations);
        for (Map.Entry<Long, List<RecIndexDefinition>> entry : indexes.entrySet()) {
          if (exportedOptimizations.contains(entry.getKey())) {
			  for (RecIndexDefinition def: entry.getValue()) {
			        writer.printImportIndex(def);
			        writer.printNewline();
			  }
          }
        }
		}
		// Written whenever the id list was non-empty, even if every optimization was skipped.
		writer.printRefreshDwh();
		writer.printNewline();
		
	    return exportedOptimizations;
	}

	/**
	 * Keeps an index row when its optimization is in optIds and its parent optimization is absent
	 * or also in optIds; with ids [5, 7], recOptID 5 with parent 7 or with no parent is kept, and
	 * recOptID 5 with parent 9 is dropped.
	 */
	protected Map<Long, List<RecIndexDefinition>> getIndexStatements(final List<Long> optIds) throws SQLException {
		final Map<Long, List<RecIndexDefinition>> indexStrings = new LinkedHashMap<>();

		ExportJDBCUtils.executeQuery(conn, sql.getRecommendedIndexes(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("recOptID");
				Long parentOptId = rs.getLong("parentRecOptID");
				// getLong returns 0 for SQL NULL, so wasNull, read right after the parent column,
				// restores a missing parent as null.
				if (rs.wasNull()) {
					parentOptId = null;
				}
				if ((optIds.contains(optId) && parentOptId != null && optIds.contains(parentOptId))
					|| (parentOptId == null && optIds.contains(optId))) {

						// Creates the list on the first row for an id; later rows append in query
						// order.
						List<RecIndexDefinition> list = indexStrings.get(optId);
						if (list == null) {
							list = new ArrayList<>();
							indexStrings.put(optId, list);
						}
						list.add(new RecIndexDefinition(
								rs.getLong("id"),
								optId,
								rs.getString("columnName"),
								rs.getString("type"),
								parentOptId,
								rs.getString("kind"),
								rs.getLong("freq"),
								rs.getString("status")
							)
						);
					}
			}
		});

		return indexStrings;
	}

	/**
	 * Groups materialized-table rows by recOptID in query order; ids without rows get no entry,
	 * which the caller checks with containsKey.
	 */
	protected Map<Long, List<MatTableDefinition>> getMatTables(final List<Long> optIds) throws SQLException {
		final Map<Long, List<MatTableDefinition>> matTables = new LinkedHashMap<>();
		ExportJDBCUtils.executeQuery(conn, sql.getMaterializedTable(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("recOptID");
				if (optIds.contains(optId)) {
					if (!matTables.containsKey(optId)) {
						matTables.put(optId, new ArrayList<MatTableDefinition>());
					}
					List<MatTableDefinition> list = matTables.get(optId); 
					list.add(new MatTableDefinition(
							rs.getString("accessState"),
							rs.getTimestamp("creationTime"),
							rs.getTimestamp("lastModified"),
							rs.getString("name"),
							optId,
							rs.getString("type")));
				}
			}
		});
		return matTables;
	} 

	/**
	 * Keeps one definition per ID; a repeated ID replaces the earlier value but keeps its first
	 * position in the LinkedHashMap.
	 */
	protected Map<Long,FullOptimizationDefinition> getOptimizations(final List<Long> optIds) throws SQLException {
		final Map<Long,FullOptimizationDefinition> optimizations = new LinkedHashMap<Long,FullOptimizationDefinition>();
		ExportJDBCUtils.executeQuery(conn, sql.getRecommendedOptimizations (), new IRowProcessor () {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("ID");
				if (optIds.contains(optId)) {
					optimizations.put(optId, 
							new FullOptimizationDefinition(
									optId, 
									rs.getString("uuid"),
									rs.getString("MatchDescriptor"), 
									rs.getString("matTablePrefix"),
									rs.getString("Type"), 
									rs.getBoolean("Enabled"),
									rs.getInt("Freq"),
									rs.getTimestamp("lastUsed"),
									rs.getTimestamp("lastMaterialized"),
									rs.getString("dwhState"), 
									rs.getString("dwhStateComment"), 
									rs.getString("lastReplicationState"), 
									rs.getString("lastReplicationStateComment"), 
									rs.getString("sourceState"), 
									rs.getString("sourceStateComment"),
									rs.getString("allowIndexCreationByType"), 
									rs.getString("allowIndexCreationByStatus")));
				} 
			}
		});
		return optimizations;
	}

	/**
	 * Groups symbol rows by recOptId in query order, like getMatTables.
	 */
	protected Map<Long, List<RecOptSymbolDefinition>> getRecOptSymbols(final List<Long> optIds) throws SQLException {
		final Map<Long, List<RecOptSymbolDefinition>> symbols = new LinkedHashMap<>();
		ExportJDBCUtils.executeQuery(conn, sql.getRecOptSymbols(), new IRowProcessor () {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				Long optId = rs.getLong("recOptId");
				if (optIds.contains(optId)) {
					if (!symbols.containsKey(optId)) {
						symbols.put(optId, new ArrayList<RecOptSymbolDefinition>());
					}
					List<RecOptSymbolDefinition> list = symbols.get(optId);
					list.add(new RecOptSymbolDefinition(
							optId, 
							rs.getString("symbol"), 
							rs.getString("type"), 
							rs.getString("aggrFunction"), 
							rs.getString("alias")));
				} 
			}	
		});
		return symbols;
	}

  /**
   * Groups key/value creation parameters by recOptId in query order; the caller prints them after
   * the symbols.
   */
  protected Map<Long, List<CreationParam>> getCreationParams (final List<Long> optIds) throws SQLException {
    final Map<Long, List<CreationParam>> params = new LinkedHashMap<> ();
    ExportJDBCUtils.executeQuery (conn, sql.getCreationParams (), new IRowProcessor () {
      @Override
      public void processRow (ResultSet rs) throws SQLException {
        Long optId = rs.getLong ("recOptId");
        if (optIds.contains (optId)) {
          if (!params.containsKey (optId)) {
            params.put (optId, new ArrayList<CreationParam> ());
          }
          List<CreationParam> list = params.get (optId);
          list.add (new CreationParam (optId, rs.getString ("paramKey"), rs.getString ("paramValue")));
        }
      }
    });
    return params;
  }

	/**
	 * Runs the same query that getOptimizations filters and reads its ID column, so these ids can
	 * be found there.
	 */
	public List<Long> listOptimizationIds () throws SQLException {
		return ExportJDBCUtils.listQueryLongRows (conn, sql.getRecommendedOptimizations (), "ID");
	}
}
