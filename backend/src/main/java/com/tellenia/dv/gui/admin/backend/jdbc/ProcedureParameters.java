/*
 * Keeps ApiCall's parameter definitions in two ordered lists: named input parameters with their
 * values, and named output parameters with only a type. Entries are appended in call order and
 * never removed or checked for duplicate names. The getters return the lists themselves, and the
 * nested classes are inner classes, so each instance belongs to an enclosing ProcedureParameters.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import java.util.ArrayList;
import java.util.List;

public class ProcedureParameters {

    /*
     * Parameter definition.
     */
    public class Parameter {
        public String name;
        public int sqlType;

        Parameter (String name, int sqlType) {
            this.name = name;
            this.sqlType = sqlType;
        }
    }

    /*
     * Parameter definition that also carries value assigned to parameter.
     */
    public class InParameter extends Parameter {
        /**
         * May be null; ApiCall then binds it with setNull and sqlType.
         */
        public Object value;

        InParameter (String name, int sqlType, Object value) {
            super(name, sqlType);
            this.value = value;
        }
    }

    private List<InParameter> inParams = new ArrayList<>();
    /**
     * Output definitions carry no value; ApiCall registers them by name and reads them back into a
     * map keyed by name.
     */
    private List<Parameter> outParams = new ArrayList<>();

    public List<InParameter> getInParameters() {
        return inParams;
    }

    public List<Parameter> getOutParameters() {
        return outParams;
    }

    public void in (String name, int sqlType, Object value) {
        inParams.add(new InParameter(name, sqlType, value));
    }

    public void out (String name, int sqlType) {
        outParams.add(new Parameter(name, sqlType));
    }
}
