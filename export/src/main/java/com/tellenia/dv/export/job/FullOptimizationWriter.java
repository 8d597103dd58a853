/*
 * Builds a script of SYSADMIN procedure calls that recreates exported optimizations, their
 * indexes, materialized tables, symbols and creation parameters, passing the buffer and line
 * ending to the base writer. printImportOptimization declares a script variable optId<N> that
 * holds the imported optimization's id. printImportIndex, printImportMatTable,
 * printImportRecSymbols and printCreationParam refer to that variable by name, so for a given id
 * the optimization must be printed before any of its dependents. Index statements likewise declare
 * idxId<N> and use it at once for the status call.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class FullOptimizationWriter extends AbstractWriter {

    public FullOptimizationWriter(StringBuilder sb, String endOfLine) {
        super(sb, endOfLine);
    }

    public void printOptimizationHeader() {
        printComment("Exported optimizations");
    }

    public void printIndexHeader() {
        printComment("Exported indexes");
    }

    /**
     * The three statements must stay in this order: dwhName is declared, then set from
     * getCurrentDWH, then passed to refreshDataSource, which carries OPTION $NOFAIL.
     */
    public void printRefreshDwh() {
        printStatement("DECLARE STRING dwhName");
        printStatement("dwhName = EXEC SYSADMIN.getCurrentDWH()");
        printStatement("EXEC SYSADMIN.refreshDataSource(\"name\" => dwhName) OPTION $NOFAIL");
    }

    public void printImportIndex(final RecIndexDefinition def) {
        // Declares a per-index variable that receives the importIndex result and is then read by
        // setIndexStatus; for example, indexId 7 gives idxId7.
        printStatement(String.format("DECLARE BIGINTEGER idxId%d", def.indexId));
        
        final String optIdString = "optId" + def.optId;
        // A null parent gives the literal NULL. Otherwise the parent's variable is referenced
        // (parentOptId 5 gives optId5), so the parent optimization must already have been printed.
        final String parentOptIdString = def.parentOptId ==null? "NULL": "optId" +def.parentOptId;
        printFormatStatement("idxId%d = EXEC SYSADMIN.importIndex(\"recOptId\" => %s, \"columnName\" => %s, \"indexType\" => %s, \"indexKind\" => %s, \"parentRecOptID\" => %s)", 
                def.indexId, optIdString, ExportJDBCUtils.toSqlString( def.columnName), ExportJDBCUtils.toSqlString(def.type), ExportJDBCUtils.toSqlString(def.kind), parentOptIdString);
        // The status is turned into text with String.valueOf before quoting, and the call reads
        // the idxId<N> variable assigned just above.
        printFormatStatement("EXEC SYSADMIN.setIndexStatus(\"indexId\" => idxId%d, \"indexStatus\" => %s) OPTION $NOFAIL", def.indexId, ExportJDBCUtils.toSqlString(String.valueOf(def.status)));
    }


    public void printImportMatTable(final MatTableDefinition def) {
        // recOptId is written as the bare variable optId<N>, not a quoted value, so the owning
        // optimization's import must come earlier in the script.
        printFormatStatement("EXEC SYSADMIN.importMatTable(\"accessState\" => %s, \"creationTime\" => %s, \"lastModifiedTime\" => %s, \"name\" => %s, \"recOptId\" => optId%d, \"matTableType\" => %s)", 
                ExportJDBCUtils.toSqlString( def.accessState), ExportJDBCUtils.toSqlString(def.creationTime), ExportJDBCUtils.toSqlString(def.lastModifiedTime), 
                ExportJDBCUtils.toSqlString( def.name), def.recOptId, ExportJDBCUtils.toSqlString(def.matTableType));
           
    }
    
    public void printImportOptimization(final FullOptimizationDefinition optDef) {
        // The declaration comes first so the assignment below and every dependent statement can
        // use the variable; for example, optId 42 gives DECLARE BIGINTEGER optId42.
        printStatement(String.format("DECLARE BIGINTEGER optId%d", optDef.optId));
        // %b writes enabled as true or false and %d writes frequency unquoted; every other
        // argument is passed through toSqlString.
        printFormatStatement("optId%d = EXEC SYSADMIN.importOptimization(\"matchDescriptor\" => %s, matTablePrefix => %s, optType => %s, \"enabled\" => %b, frequency => %d, lastUsed => %s, \"lastMaterialized\" => %s, dwhState => %s, dwhStateComment=> %s, \"lastReplState\" => %s, lastReplStateComment => %s, \"sourceState\" => %s, sourceStateComment => %s,\"uuid\" => %s)", 
        		optDef.optId, 
        		ExportJDBCUtils.toSqlString(optDef.matchDescriptor), 
        		ExportJDBCUtils.toSqlString(optDef.matTablePrefix), 
        		ExportJDBCUtils.toSqlString(optDef.optType), 
        		optDef.enabled, 
        		optDef.frequency, 
    			ExportJDBCUtils.toSqlString(optDef.lastUsed), 
    			ExportJDBCUtils.toSqlString(optDef.lastMaterialized), 
    			ExportJDBCUtils.toSqlString(optDef.dwhState), 
    			ExportJDBCUtils.toSqlString(optDef.dwhStateComment), 
    			ExportJDBCUtils.toSqlString(optDef.lastReplState), 
    			ExportJDBCUtils.toSqlString(optDef.lastReplStateComment), 
    			ExportJDBCUtils.toSqlString(optDef.sourceState), 
    			ExportJDBCUtils.toSqlString(optDef.sourceStateComment), 
    			ExportJDBCUtils.toSqlString(optDef.uuid));
    	
        // Both allow-index-creation flags are set after the import because they need the optId<N>
        // value it assigns. Each is turned into text with String.valueOf and marked OPTION
        // $NOFAIL.
        printFormatStatement("EXEC SYSADMIN.setRecOptAllowIndexCreationByType(\"recOptId\" => optId%d, \"allowIndexCreationByType\" => %s) OPTION $NOFAIL",
        		optDef.optId, ExportJDBCUtils.toSqlString(String.valueOf(optDef.allowIndexCreationByType))); 
        printFormatStatement("EXEC SYSADMIN.setRecOptAllowIndexCreationByStatus(\"recOptId\" => optId%d, \"allowIndexCreationByStatus\" => %s) OPTION $NOFAIL",
        		optDef.optId, ExportJDBCUtils.toSqlString(String.valueOf(optDef.allowIndexCreationByStatus))); 
        
    }
    
    
	public void printImportRecSymbols(RecOptSymbolDefinition def) {
     // Like the mat-table call, this refers to optId<N> by name, so each symbol must be printed
     // after its optimization.
     printFormatStatement("EXEC SYSADMIN.importRecOptSymbol(\"aggrFunction\" => %s, \"alias\" => %s, \"symbol\" => %s, \"type\" => %s, \"recOptId\" => optId%d)", 
              ExportJDBCUtils.toSqlString(def.aggrFunction), ExportJDBCUtils.toSqlString(def.alias), ExportJDBCUtils.toSqlString(def.symbol),  ExportJDBCUtils.toSqlString(def.type), def.optId);

	}

	public void printCreationParam(CreationParam creationParam) {
		// Key and value go through String.valueOf before quoting, and the statement binds to its
		// optimization through the optId<N> variable.
		printFormatStatement("EXEC SYSADMIN.createCreationParam(\"recOptId\" => optId%d, \"paramKey\" => %s, \"paramValue\" => %s) OPTION $NOFAIL", 
				creationParam.recOptId, ExportJDBCUtils.toSqlString(String.valueOf(creationParam.key)), ExportJDBCUtils.toSqlString(String.valueOf(creationParam.value)));
	}


}
