/*
 * Provides an editable copy of a RecommendedIndex that keeps its own column name and status. Each
 * setter fires a property change event so listeners, such as the index model, can react. An index
 * counts as persisted whenever its id is not -1. A static factory builds a read-only descriptor
 * from the physical indexes of a table.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class TransientIndex extends RecommendedIndex {

	public static final int NO_ID = -1;

	public static final int PHYSICAL_INDEX_ID = -2;

	/**
	 * Example: indexes on columns a and b give "a,b" with kind MULTIPLE, while a single index
	 * gives kind SINGLE. The id is -2, which is not -1, so the result counts as persisted, and its
	 * type and status are null.
	 */
	public static TransientIndex createTransientIndex(List<Index> tableIndexes) {

		List<String> columns = new ArrayList<>();
		for (Index index : tableIndexes) {
			columns.add(index.getColumnName());
		}

		return new TransientIndex(PHYSICAL_INDEX_ID, NO_ID, NO_ID,
				Joiner.on(",").join(columns),
                null,
				tableIndexes.size() > 1 ? RecommendedIndex.Kind.MULTIPLE
						: RecommendedIndex.Kind.SINGLE, null, 0, null);

	}	

	/**
	 * Shadows the superclass values. The overriding getters return these fields, so setters never
	 * change what the superclass holds.
	 */
	private String columnName = ""; //$NON-NLS$
	private Status status;
	private final boolean persisted;

    public TransientIndex(long recOptId, Kind kind) {
        // Id -1 marks an unsaved manual index. It starts as ACCEPTED with an empty column name.
        this(-1, recOptId, 0, "", RecommendedIndex.Type.MANUAL, kind, Status.ACCEPTED, 0, null); //$NON-NLS$
    }

	public TransientIndex(RecommendedIndex index) {
        this(index.getId(), index.getRecOptID(), index.getParentRecOptID(), index.getColumnName(), index.getType(),
                index.getKind(), index.getStatus(), index.getFreq(), index.getParentOptimization());
	}

	private TransientIndex(long id, long recOptID, long parentRecOptID,
                           String columnName, RecommendedIndex.Type type, RecommendedIndex.Kind kind,
                           RecommendedIndex.Status status, long freq, Optimization parentOptimization) {
        super(id, recOptID, parentRecOptID, columnName, type, kind, status, freq, parentOptimization);
		this.columnName = super.getColumnName();
		this.status = status;
		this.persisted = id != -1;
    }

	public String getColumnName() {
		return columnName;
    }

	public String getDisplayExpression() {
		return getColumnName();
    }

	/**
	 * For MULTIPLE, "a, b" yields [a, b]. An empty column name yields one empty string. Any other
	 * kind, or a null name, yields an empty list.
	 */
	public List<String> getMultiColumns() {
		List<String> fullNames = new ArrayList<>();
		if (getKind() == RecommendedIndex.Kind.MULTIPLE
				&& getColumnName() != null) {
			String[] names = getColumnName().split(","); //$NON-NLS$
			for (String fullColumnName : names) {
				fullNames.add(fullColumnName.trim());
			}
			return fullNames;
		}
		return fullNames;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * Null is stored as an empty string, so validation reports it as an undefined expression.
	 */
	public void setColumnName(String columnName) {
		if (columnName == null) {
			columnName = ""; //$NON-NLS$
		}
		if (columnName == null) {
			columnName = ""; //$NON-NLS$
		}
		String oldColumnName = this.columnName;
		this.columnName = columnName;
		firePropertyChange(new PropertyChangeEvent(this, "columnName", oldColumnName, //$NON-NLS$
				columnName));

	}

	public void setStatus(Status status) {
		Status oldStatus = this.status;
        this.status = status;
		firePropertyChange(new PropertyChangeEvent(this, "status", //$NON-NLS$
				oldStatus, status));

	}	

}
