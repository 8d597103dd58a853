/*
 * Immutable record of one symbol of a recommended optimization: the owning optimization id,
 * symbol, type, aggrFunction and alias, all set once by the constructor.
 */
package com.tellenia.dv.export.job;

public class RecOptSymbolDefinition {

    final public long optId;
    final public String symbol;
    final public String type;
    final public String aggrFunction;
    final public String alias;

    public RecOptSymbolDefinition(long optId, String symbol, String type, String aggrFunction, String alias) {
        this.optId = optId;
        this.symbol = symbol;
        this.type = type;
        this.aggrFunction = aggrFunction;
        this.alias = alias;
    }
}
