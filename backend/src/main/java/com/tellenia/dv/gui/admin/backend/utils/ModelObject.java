/*
 * Base for model objects that report their changes to the container they were built with. Marking
 * one dirty also marks its parent dirty when a parent has been set. It also offers equality checks
 * for dates and strings that accept null.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Date;

public abstract class ModelObject {

    private final IModelContainer container;

    private ModelObject parentObject;

    protected ModelObject(IModelContainer container) {
        this.container = container;
    }

    protected void markDirty() {
        container.markObjectDirty(this);
        if (this.parentObject != null) {
            container.markObjectDirty(parentObject);
        }
    }

    public void setParent(ModelObject parentObject) {
        this.parentObject = parentObject;
    }

    public IModelContainer getContainer() {
        return this.container;
    }

    /**
     * Null dates count as time 0 and null strings below count as "", so null equals the epoch date
     * or an empty string.
     */
    protected boolean compare(Date d1, Date d2) {
        long t1 = d1 == null ? 0 : d1.getTime();
        long t2 = d2 == null ? 0 : d2.getTime();
        if (t1 == t2) {
            return true;
        }
        return false;
    }

    protected boolean compare(String s1, String s2) {
        s1 = s1 == null ? "" : s1;
        s2 = s2 == null ? "" : s2;
        return s1.equals(s2);
    }
}
