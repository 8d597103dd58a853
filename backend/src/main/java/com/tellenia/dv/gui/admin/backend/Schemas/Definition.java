/*
 * Wraps a SQL definition text together with a READY, WARNING or FAILED state, parsed from a
 * string, and a failure reason.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

public class Definition {

    public static enum State {
        READY, WARNING, FAILED
    }

    String definition;
    State state;
    String failureReason;

    public Definition(String definition, String state, String failureReason) {
        this.definition = definition;
        // Upper-cases first, so "warning" becomes WARNING; an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.state = State.valueOf(state.toUpperCase());
        this.failureReason = failureReason;
    }

    public State getState() {
        return this.state;
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    public String getSqlDefinition() {
        return this.definition;
    }

}
