/*
 * Holds the editable list of indexes for one table and turns the user's edits into back-end calls.
 * The constructor loads the table's existing indexes and its column names from the schema service.
 * Later additions and removals go through addIndex and removeIndex, which attach or detach a
 * shared property listener, so a change to any index, or to the list, re-runs validation. Removed
 * indexes that are already persisted are queued, and flush sends the unsaved indexes for creation
 * and the queue for removal.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.WritableList;

/**
 * The model of the table index dialog.
 */
public class DwhIndexModel extends DomainModel {

    public static String IDX_BY_STATUS_PROPERTY = "indexCreationByStatus";
    private IBackEnd backEnd;
    /**
     * Contains both loaded and newly added indexes, and isPersisted tells them apart at flush
     * time. Being a WritableList, it lets a bound viewer see additions and removals directly.
     */
    private List<Index> indexes = new WritableList();
    /**
     * Holds only persisted indexes removed in this session; unsaved ones are simply dropped from
     * indexes.
     */
    private List<Index> indexesToRemove = new ArrayList<>();
    private List<String> columns;

    /**
     * One instance is shared by every index in the list, so a property edit on any of them
     * revalidates the whole model.
     */
    private PropertyChangeListener beanValidationListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            validate();
        }
    };

    private Table table;

    public DwhIndexModel(IBackEnd backEnd, Table table) throws BackEndException {
        super();
        this.backEnd = backEnd;
        this.table = table;
        // Existing indexes also go through addIndexInternal, so they get the validation listener
        // and an invalid loaded state is reported from the start.
        processIndexModel(backEnd, table);
        columns = new ArrayList<String>();
        columns.addAll(backEnd.getSchemaService().getTableColumnNames(
                table.getFullName(), true, true));
    }

    private void processIndexModel(IBackEnd backEnd, Table table)
            throws BackEndException {
        List<Index> tableIndexes = backEnd.getSchemaService().getTableIndexes(table);
        for (Index index : tableIndexes) {
            addIndexInternal(index);
        }
    }

    public Index addIndex(Index.Kind kind) {
        Index index = new Index(kind);
        addIndexInternal(index);
        return index;
    }

    /**
     * Creates first, then removes, so if creation throws, no removal is sent. Neither list is
     * cleared here.
     */
    public void flush() throws BackEndException {
        List<Index> newIndexes = new ArrayList<Index>();
        for (Index idx : indexes) {
            // Only indexes not yet persisted are sent for creation; persisted ones are not resent.
            if (!idx.isPersisted()) {
                newIndexes.add(idx);
            }
        }
        backEnd.getSchemaService().createTableIndexes(table, newIndexes);
        backEnd.getSchemaService().removeTableIndexes(table, indexesToRemove);
    }
    
    /**
     * @return columns
     */
    public List<String> getColumns() {
        return columns;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void removeIndex(Index indexToRemove) {
        indexes.remove(indexToRemove);
        // Detaching the listener stops later edits to the removed object from affecting validation
        // of the remaining list.
        indexToRemove.removePropertyChangeListener(beanValidationListener);
        if (indexToRemove.isPersisted()) {
            indexesToRemove.add(indexToRemove);
        }
        validate();
    }

    private void addIndexInternal(Index index) {
        indexes.add(index);
        index.addPropertyChangeListener(beanValidationListener);
        validate();

    }

    /**
     * @see com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel#validateInternal()
     */
    @Override
    protected boolean validateInternal() {
        Set<String> uniqueIndexes = new HashSet<String>();
        for (Index idx : indexes) {
            // Checks stop at the first failure, so each run adds at most one error. An empty list
            // is valid.
            if (idx.getColumnName() == null || idx.getColumnName().isEmpty()) {
                addValidationError("Index expression is not defined for some index(es).");
                return false;
            }
            // Duplicates are found by exact string equality of the column expression. Two indexes
            // both on "a" fail with a message naming 'a', while "a" and "A" pass.
            if (uniqueIndexes.contains(idx.getColumnName())) {
                addValidationError(String.format(
                        "Duplicated index declaration for the '%s' column(s)", idx.getColumnName()));
                return false;
            }
            uniqueIndexes.add(idx.getColumnName());
        }
        return true;
    }

    public IBackEnd getBackEnd() {
        return backEnd;
    }
}
