/*
 * Observable writable list that also serves as a model container. Each container method is
 * forwarded unchanged to a private ModelContainerSupport. The dispose method is overridden with an
 * empty body, so the list's own disposal logic never runs.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Collection;

import org.eclipse.core.databinding.observable.list.WritableList;

public class NonDisposableWritableList<E> extends WritableList<E> implements IModelContainer {

    /**
     * Instance field, so each list has its own support object and listeners or batches of one list
     * do not reach another.
     */
    private final ModelContainerSupport support = new ModelContainerSupport();

    /**
     * Do not dispose list
     */
    @Override
    public synchronized void dispose() {
    }

    @Override
    public void addModelListener(IModelListener listener) {
        this.support.addModelListener(listener);
    }

    @Override
    public void removeModelListener(IModelListener listener) {
        this.support.removeModelListener(listener);
    }

    @Override
    public void markObjectDirty(ModelObject object) {
        this.support.markObjectDirty(object);
    }

    @Override
    public void startBatch() {
        this.support.startBatch();
    }

    @Override
    public void commitBatch() {
        this.support.commitBatch();
    }

    @Override
    public void commitBatch(Collection<? extends ModelObject> excludedObjects) {
        this.support.commitBatch(excludedObjects);
    }
}
