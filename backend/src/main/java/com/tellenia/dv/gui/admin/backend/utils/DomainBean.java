package com.tellenia.dv.gui.admin.backend.utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the model beans: property change support, so that views and data bindings can follow a
 * bean's changes.
 */
public abstract class DomainBean {

    /**
     * Anything with a name to show in the UI.
     */
    public interface IDisplayable {
        String getDisplayName();
    }

    /**
     * Events from this support name the bean itself as their source. Transient keeps listeners out
     * of any serialized form of the bean.
     */
    private final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * A listener added for a property name must be removed with that same name; the unnamed remove
     * does not find it.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Listeners are not told when old and new values are equal and not null.
     */
    protected void firePropertyChange(PropertyChangeEvent event) {
        changeSupport.firePropertyChange(event);
    }
}
