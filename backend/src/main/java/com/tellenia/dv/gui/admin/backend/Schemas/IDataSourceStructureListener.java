/*
 * Declares callbacks for a changed data source structure and for a schema being added, deleted or
 * refreshed. DataSourceStructureListenerSupport is both a list of listeners and a listener itself.
 * Listeners are registered with the list's add method, and each event is then forwarded to every
 * entry in list order.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.ArrayList;

public interface IDataSourceStructureListener {
    
    /**
     * Called when the data source structure has changed.
     */
    public void onStructureChanged( boolean dwhAliasChanged );

    public static enum Action { ADD, DELETE, REFRESH }

    /**
     * Called when a schema has been changed.
     * 
     * @param schemaName
     */
    public void onSchemaChanged(String schemaName, Action action);

    /**
     * Uses the ArrayList's fail-fast iterator, so adding or removing a listener while an event is
     * being forwarded throws ConcurrentModificationException.
     */
    public static class DataSourceStructureListenerSupport extends ArrayList<IDataSourceStructureListener> implements IDataSourceStructureListener {
        private static final long serialVersionUID = 1L;

        public void onStructureChanged(boolean dwhAliasChanged) {
            for( IDataSourceStructureListener listeners : this ) {
                listeners.onStructureChanged(dwhAliasChanged);
            }
        }

        public void onSchemaChanged(String schemaName, Action action) {
            for( IDataSourceStructureListener listeners : this ) {
                listeners.onSchemaChanged(schemaName, action);
            }
        }
    }

}
