/*
 * Four untyped methods that set commands per model id and return a command or rule.
 */
package com.tellenia.dv.core.interfaces;

public interface MyOptimizerRule {
    void setCommand(Object command, Object modelid);
    Object getCommand(Object command);
    void setCurrentCommand(Object command, Object modelid);
    Object getRule(Object currqueue);
}
