/*
 * Derives column definitions from the first row of a CSV source by sending a probe query through
 * the RequestManager. The caller's import settings are copied into a private model with the header
 * option turned off. That model declares numberOfColumns placeholder columns, and header-line mode
 * is switched on while the query is built and run. Each non-null cell of the returned first row
 * becomes a column name, cleaned of quotes and made unique without regard to case.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CsvColumnBuilder {
    private RequestManager requestManager;
    private int numberOfColumns;
    private CsvImportModel mockModel;

    /**
     * Convenience entry point: it builds a throwaway builder and parses the header in one call.
     */
    public static List<CsvColumnDefinition> parseHeader(RequestManager requestManager, CsvImportModel csvColumnModel, int numberOfColumns) throws BackEndException {
        CsvColumnBuilder builder = new CsvColumnBuilder(requestManager, csvColumnModel, numberOfColumns);
        return builder.parseCsvHeaderLine();
    }

    public CsvColumnBuilder(RequestManager requestManager, CsvImportModel csvColumnModel, int numberOfColumns) {
        this.requestManager = requestManager;
        this.numberOfColumns = numberOfColumns;
        this.mockModel = cloneModel(csvColumnModel);
    }

    private CsvImportModel cloneModel(CsvImportModel baseModel) {
        CsvImportModel newModel =  new CsvImportModel();
        newModel.setSelector(baseModel.getSelector());
        newModel.setSelectorEnabled(baseModel.isSelectorEnabled());
        newModel.setNoRowDelimiter(baseModel.getNoRowDelimiter());
        newModel.setDelimiter(baseModel.getDelimiter());
        newModel.setQuote(baseModel.getQuote());
        newModel.setQuoteEnabled(baseModel.isQuoteEnabled());
        newModel.setEscape(baseModel.getEscape());
        newModel.setHeader(baseModel.getHeader());
        newModel.setHeaderEnabled(false); //Important! Header from base Model should be ignored
        newModel.setSkip(baseModel.getSkip());
        newModel.setSkipEnabled(baseModel.isSkipEnabled());
        newModel.setDynamic(baseModel.isDynamic());
        newModel.setNoQuoteNorEscape(baseModel.isNoQuoteNorEscape());
        newModel.setSourceModel(baseModel.getSourceModel());
        return newModel;
    }

    public List<CsvColumnDefinition> parseCsvHeaderLine() throws BackEndException {
        mockModel.setHeaderLine(true);
        // Only the first returned row is used; if the result has no rows, get(0) throws
        // IndexOutOfBoundsException.
        List<String> firstRow = requestManager.getRows(creatQuery(), numberOfColumns).get(0);
        List<CsvColumnDefinition> finalColumns = new ArrayList<>();
        Set<String> columnNames = new HashSet<>();
        // Null cells are skipped entirely, so the result can hold fewer columns than the row has
        // cells.
        for (String column : firstRow) {
            if(column != null) {
                // Double quotes are stripped anywhere in the cell, not only at the ends, and then
                // surrounding spaces are trimmed.
                column = column.replace("\"", "").trim();
                if (column.isEmpty()) {
                    column = "noname";
                }
                // Names are compared in upper case. For cells id, ID, Id the result is id, ID_1,
                // Id_2, because ID_1 is already taken when the third cell is checked.
                if (columnNames.contains(column.toUpperCase())) {
                    int index = 1;
                    while (columnNames.contains(column.toUpperCase()+"_"+index)) {
                        index++;
                    }
                    column = column + "_" + index;
                }
                finalColumns.add(new CsvColumnDefinition(column));
                columnNames.add(column.toUpperCase());
            }
        }
        mockModel.setHeaderLine(false);
        return finalColumns;
    }

    /**
     * Replaces the probe model's columns with placeholders column0, column1 and so on up to
     * numberOfColumns, then appends LIMIT 1 to the model's SQL text so that only one row is
     * fetched.
     */
    private String creatQuery() {
        mockModel.removeAllColumns();
        List<CsvColumnDefinition> newColumns = new ArrayList<>();
        for (int i=0; i < numberOfColumns; i++) {
            newColumns.add(new CsvColumnDefinition("column"+i));
        }
        mockModel.addColumns(newColumns);
        return mockModel.toString()+" LIMIT 1";
    }
}
