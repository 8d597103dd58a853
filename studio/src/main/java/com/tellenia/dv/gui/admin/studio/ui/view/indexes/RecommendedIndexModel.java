/*
 * Holds the editable set of recommended indexes for one optimization, plus its index creation
 * policy and Redshift distribution style. The constructor loads the indexes from the back end,
 * wraps each in a TransientIndex and collects the columns of the matched tables. It also derives
 * the DWH capabilities from the translator name of the DWH schema. Each index gets a listener that
 * reruns validation on any property change. flush compares the model with the back end's current
 * indexes and sends the deletions, creations, status changes, policy and dist style in an
 * asynchronous job.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Jobs.RedshitDistStyle;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.swt.widgets.Display;

public class RecommendedIndexModel extends DomainModel {
    public static String IDX_BY_STATUS_PROPERTY = "indexCreationByStatus"; //$NON-NLS$
    public static String DIST_STYLE_PROPERTY = "distStyle"; //$NON-NLS$
 
	private IBackEnd backEnd;
	private Optimization opt;
    /**
     * An observable WritableList, so changes to the list itself can drive bound viewers.
     */
    private List<TransientIndex> indexes =  new WritableList();
    private Optimization.IndexCreationByStatus indexCreationByStatus;
    private List<String> columns;

	/**
	 * Added in addIndexInternal and taken off in removeIndex. As a result, every edit to a listed
	 * index revalidates the whole model.
	 */
	private PropertyChangeListener beanValidationListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			validate();
		}
	};

    /**
     * The raw preference string. getDefaultIdxMaterialization parses it with valueOf, which throws
     * if it is not the name of an IndexCreationByStatus constant.
     */
    private final String defaultIdxMaterialization;
    private boolean distkeySupported = false;
    private boolean sortkeySupported = false;
	/**
	 * These defaults hold when there is no DWH schema: expressions allowed, no distkey or sortkey
	 * support.
	 */
	private boolean expressionSupported = true;
	private RedshitDistStyle distStyle = RedshitDistStyle.EVEN;
    private boolean isRedshift;

	public RecommendedIndexModel(IBackEnd backEnd, Optimization opt) throws BackEndException {
		this.backEnd = backEnd;
		this.opt = opt;
        this.indexCreationByStatus = opt.getAllowIndexCreationByStatus();
        this.defaultIdxMaterialization = backEnd.getServerPreferencesService().getDefaultValue("INDEX_CREATION_POLICY"); //$NON-NLS$
		List<RecommendedIndex> recommendedIndexes = backEnd.getJobService().getRecommendedIndexes(opt);

		for (RecommendedIndex recommendedIndex : recommendedIndexes) {
			addIndexInternal(new TransientIndex(recommendedIndex));
		}
		// When no tables are matched, columns stays null, so getColumns can return null.
		if (!opt.getMatchedTables().isEmpty() ) {
			columns = new ArrayList<String>();
			for (String table : opt.getMatchedTables()) {
				columns.addAll(backEnd.getSchemaService()
						.getTableColumnNames(table, true, true));
			}
		}
		this.distStyle = backEnd.getJobService().getOptDiststyle(opt);
		Schema dwhSchema = backEnd.getSchemaService().getDwhSchema();
		if (dwhSchema != null) {
			String dwhTranslator = dwhSchema.getTranslatorName();
			// Translator names are compared case-insensitively by upper-casing both sides.
			this.isRedshift = Datasource.REDSHIFT.getTranslatorName().toUpperCase().equals(dwhTranslator.toUpperCase());
			this.distkeySupported = isRedshift;
            this.sortkeySupported = isRedshift;
			this.expressionSupported = Datasource.POSTGRESQL.getTranslatorName().toUpperCase().equals(dwhTranslator.toUpperCase()) ||
					Datasource.ORACLE.getTranslatorName().toUpperCase().equals(dwhTranslator.toUpperCase());

		}
	}

	public boolean isRedshiftDwh() {
		return isRedshift;
	}

	public boolean isDistkeySupported() {
		return distkeySupported;
	}

	public RedshitDistStyle getDistStyle() {
		return distStyle;
	}

	public boolean isExpressionSupported() {
	    return expressionSupported;
    }

	public void addIndex(RecommendedIndex.Kind kind) {
		// The new index gets id -1, so it counts as not persisted and is sent as an addition on
		// flush.
		TransientIndex index = new TransientIndex(opt.getId(),kind);
		addIndexInternal(index);
	}

	public void flush(final Runnable runWhenFinished) throws BackEndException {
        final List<RecommendedIndex> addIndexes = new ArrayList<RecommendedIndex>();
        final List<RecommendedIndex> removeIndexes = new ArrayList<RecommendedIndex>();
        final List<RecommendedIndex> updateIndexes = new ArrayList<RecommendedIndex>();

        // The diff is computed on the calling thread before the job is queued. The job then works
        // only from these three lists and the model fields.
        generateDiff(addIndexes, removeIndexes, updateIndexes);

		UiTools.safeRunAsync(
				new ExceptionExecutable() {

					@Override
					public void run() throws Exception {
						// Deletions run before creations, and status updates run last.
						// runWhenFinished is posted to the display thread in finally, so it runs
						// even when a back-end call throws.
						try {
							backEnd.getJobService().deleteRecommendedIndexes(
									removeIndexes);
							backEnd.getJobService().createRecommendedIndexes(
									addIndexes);

							for (RecommendedIndex updateIdx : updateIndexes) {
								backEnd.getJobService().setIndexStatus(
										updateIdx, updateIdx.getStatus());
							}
							// The policy and the dist style are written only when they differ from
							// the values currently held by the optimization or the back end. The
							// dist style is written only for a Redshift DWH.
							if (opt.getAllowIndexCreationByStatus() != indexCreationByStatus) {
								backEnd.getJobService().setOptimizationCreationPolicy(
										opt, indexCreationByStatus);
							}
							if (isRedshift
									&& backEnd.getJobService()
											.getOptDiststyle(opt) != distStyle) {
								backEnd.getJobService().setOptDiststyle(opt,
										distStyle);
							}
						} finally {
							Display.getDefault().asyncExec(runWhenFinished);
						}
					}
				},
				"Problem while handling recommended indexes",
				() -> ServerVersion.getServerVersion(backEnd));
    }

    public List<String> getColumns() {
        return columns;
    }

    public Optimization.IndexCreationByStatus getDefaultIdxMaterialization() {
        return Optimization.IndexCreationByStatus.valueOf(defaultIdxMaterialization);
    }

    public Optimization.IndexCreationByStatus getIndexCreationByStatus() {
        return indexCreationByStatus;
    }

    public List<TransientIndex> getIndexes() {
        return indexes;
    }

    /**
     * index descriptor used to detect duplicates: rec-opt id, parent rec-opt id, type, kind, expression
     */
    public String getIndexUniqueDescriptor(RecommendedIndex index) {
        // For example, ids 12 and 3 with type MANUAL, kind SINGLE and column c give "RecOptId: 12,
        // ParentRecOptId: 3, Type: MANUAL, Kind: SINGLE, Expression: c". A null column becomes an
        // empty expression.
        return String.format("RecOptId: %d, ParentRecOptId: %d, Type: %s, Kind: %s, Expression: %s", //$NON-NLS$
                index.getRecOptID(), index.getParentRecOptID(), index.getType(), index.getKind(), index.getColumnName() == null ? "" : index.getColumnName()); //$NON-NLS$
	}

    public void removeIndex(RecommendedIndex index) {
		indexes.remove(index);
        index.removePropertyChangeListener(beanValidationListener);
        validate();
    }

    public void setIndexCreationByStatus(Optimization.IndexCreationByStatus indexCreationByStatus) {
        Optimization.IndexCreationByStatus oldIndexCreationByStatus = this.indexCreationByStatus;
        this.indexCreationByStatus = indexCreationByStatus;
        firePropertyChange(new PropertyChangeEvent(this, IDX_BY_STATUS_PROPERTY, oldIndexCreationByStatus, indexCreationByStatus));
    }

	public void setDistStyle(RedshitDistStyle distStyle) {
		RedshitDistStyle oldDistStyle = this.distStyle;
		this.distStyle = distStyle;
		firePropertyChange(new PropertyChangeEvent(this, DIST_STYLE_PROPERTY,
				oldDistStyle, distStyle));
    }

    private void addIndexInternal(TransientIndex index) {
		indexes.add(index);
		index.addPropertyChangeListener(beanValidationListener);
        validate();
	}	

	/**
	 * Does a linear scan and returns the first index with that id, or null. Unsaved indexes all
	 * share id -1, so they never match an id loaded from the back end.
	 */
	private RecommendedIndex findIndex(long id) {
		for (RecommendedIndex index : this.indexes) {
			if (index.getId() == id) {
				return index;
			}
		}
		return null;
	}

	/**
	 * Example: the back end holds ids 5 and 7, and the model holds 5 with a changed status plus
	 * one new index. The result is add=[new], remove=[7], update=[5]. Indexes loaded from the back
	 * end are matched by id alone, so a column change on them is not part of the diff.
	 */
	private void generateDiff(List<RecommendedIndex> addIndexes,
			List<RecommendedIndex> removeIndexes,
			List<RecommendedIndex> updateIndexes) throws BackEndException {

		//process added indexes
		for (TransientIndex idx : indexes) {
			if (!idx.isPersisted()) {
				addIndexes.add(idx);
			}
		}

		//process deleted indexes
		removeIndexes.addAll(backEnd.getJobService().getRecommendedIndexes(opt));
		Iterator<RecommendedIndex> removeIterator = removeIndexes.iterator();
		while (removeIterator.hasNext()) {
			RecommendedIndex existingIndex = removeIterator.next();
			RecommendedIndex newIndex = findIndex(existingIndex.getId());
			if (newIndex != null) {
				removeIterator.remove();
				if (newIndex.getStatus() != existingIndex.getStatus()) {
					updateIndexes.add(newIndex);
				}
			}
		}
	}

    @Override
    protected boolean validateInternal()  {
        Set<String> uniqueIndexes = new HashSet<String>();

        int distkeyIndexCount = 0;
        for (RecommendedIndex idx : indexes) {
			if (idx.getKind() == RecommendedIndex.Kind.DISTKEY) {
				distkeyIndexCount++;
			}
            // 1. no empty expressions
            if (idx.getColumnName() == null || idx.getColumnName().isEmpty()) {
                addValidationError("Index expression is not defined for some index(es)."); //$NON-NLS$
                return false;
            }
            // 2. no duplicate indexes
            if (uniqueIndexes.contains(getIndexUniqueDescriptor(idx))) {
                addValidationError(String.format("Duplicate index declaration for the '%s' expression of type '%s' and kind '%s'", //$NON-NLS$
                        idx.getColumnName(), idx.getType(), idx.getKind()));
                return false;
            }
            uniqueIndexes.add(getIndexUniqueDescriptor(idx));
        }
		// 3. check max one distkey defined
		if (distkeyIndexCount > 1) {
			addValidationError("Too many DISTKEY indexes."
					+ " It is not possible to create more than one DISTKEY for each optimization.");
			return false;
		}
		// 4. when distystle is key but no distkey defined, give an error
		else if (distStyle == RedshitDistStyle.KEY && distkeyIndexCount < 1) {
			addValidationError("Redshift DISTKEY is missing, but required for the selected distribution style.");
			return false;
		}

        return true;
    }

    public boolean isSortkeySupported() {
        return this.sortkeySupported;
    }

    public void setSortkeySupported(boolean sortkeySupported) {
        this.sortkeySupported = sortkeySupported;
    }
}
