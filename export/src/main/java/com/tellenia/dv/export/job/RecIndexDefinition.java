/*
 * Immutable record of one recommended index, built by OptimizationExporter.getIndexStatements;
 * parentOptId is null when the row has no parent optimization. The constructor is package-private,
 * so only this package can create instances.
 */
package com.tellenia.dv.export.job;

public class RecIndexDefinition {
	public final Long indexId;
    final public Long optId;
    public final String columnName;
    public final String type;
    public final Long parentOptId;
    public final String kind;
    public final long freq;
    public final String status;

    RecIndexDefinition(Long indexId, Long optId, String columnName, String type,
            Long parentOptId, String kind, long freq, String status) {
        this.indexId = indexId;
        this.optId = optId;
        this.columnName = columnName;
        this.type = type;
        this.parentOptId = parentOptId;
        this.kind = kind;
        this.freq = freq;
        this.status = status;
    }
}
