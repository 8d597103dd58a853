package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Collection;

/**
 *   Model Container, runs in UI Thread, listeners runs in same thread
 */
public interface IModelContainer {
	
	/**
	 * Called on the UI thread. The collection may hold several objects when a batch is committed.
	 */
	public interface IModelListener {
		public void objectsChanged(Collection<ModelObject> dirtyObjects);
	}

	void addModelListener(IModelListener listener);

	void removeModelListener(IModelListener listener);

	void markObjectDirty(ModelObject object);

	void startBatch();

	void commitBatch();
	
	/**
	 * Objects listed here are dropped from the batch and are not sent to listeners.
	 */
	void commitBatch(Collection<? extends ModelObject> excludedObjects);
	
}
