/*
 * Shows the properties of one selected IPropertiesBean as a two-column Property/Value table and
 * keeps that table current. setParentView adds a selection listener to a parent viewer. That
 * listener passes a lone IPropertiesBean to setElement, or null for any other selection.
 * setElement moves a property-change listener and a model listener from the old element to the new
 * one and reloads the table. Both listeners, and refreshUi, call refresh, which re-reads
 * getProperties and hands the same element to the JobDetailsViewer when one has been set.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class PropertiesView extends Composite {
	/**
	 * Created in a field initializer, which runs after super(parent, style), so this composite
	 * already exists as the table's parent when the constructor body configures the table.
	 */
	private TableViewer propertiesViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL
			| SWT.MULTI);
	private TableColumnLayout propertiesViewerLayout;

	/**
	 * Element whose properties are shown, or null when nothing is shown; only setElement replaces
	 * it, and the two listeners below are attached to it.
	 */
	private IPropertiesBean currentElement;
	private PropertyChangeListener listener;
	private IModelContainer.IModelListener modelListener;

	private ExtendedToolTipSupport.TooltipController tooltipController;

	private JobDetailsViewer jobDetailsViewer;

	public PropertiesView(Composite parent, int style) {
		super(parent, style);
		UiTools.enableCtrlAfor(propertiesViewer);
		Table table = propertiesViewer.getTable();
		propertiesViewerLayout = new TableColumnLayout();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// The TableColumnLayout sizes the table's columns from the ColumnWeightData that
		// createPropertiesColumns registers for each column, so it must be the layout of the
		// composite that holds the table.
		setLayout(propertiesViewerLayout);
		createPropertiesColumns();

		ArrayContentProvider contentProvider = new ArrayContentProvider();
		propertiesViewer.setContentProvider(contentProvider);

		// A single listener instance is kept so that the same object can later be removed from the
		// old element on a selection change or on dispose.
		listener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				refresh();
			}
		};

		// Fires when objects in the current element's model container change, and refreshes
		// whichever objects the collection names.
		modelListener = new IModelContainer.IModelListener() {
			public void objectsChanged(Collection<ModelObject> objects) {
				refresh();
			}
		};
		tooltipController = ExtendedToolTipSupport.enableFor(propertiesViewer);
	}

	private void createPropertiesColumns() {
		TableViewerColumn col;
		col = new TableViewerColumn(propertiesViewer, SWT.NONE);
		// Weight 1 here and weight 2 on the Value column split the width one third to two thirds:
		// a 300-pixel table gives 100 and 200.
		propertiesViewerLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Property");
		col.getColumn().setToolTipText("Property");
		col.getColumn().setResizable(true);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				// The input is the entry set of getProperties, so each row element is a Map.Entry
				// from property name to value.
				Map.Entry<String, String> entry = (Map.Entry<String, String>)element;
				return entry.getKey();
			}
		});
		UiTools.setMinimumColumnWidth(col.getColumn());

		col = new TableViewerColumn(propertiesViewer, SWT.NONE);
		propertiesViewerLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Value");
		col.getColumn().setToolTipText("Value");
		col.getColumn().setResizable(true);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>)element;
				return UiTools.fixNewLine(entry.getValue());
			}
		});
		UiTools.setMinimumColumnWidth(col.getColumn());
	}

	public void setParentView(final DomainViewer< ? extends IPropertiesBean> viewer) {
		viewer.addSelectionChangedListener(createSelectionListener());
	}

	/**
	 * Adds the same listener as the DomainViewer overload, but for any JFace viewer; a selection
	 * that is not an IPropertiesBean simply clears the table.
	 */
	public void setParentView(final Viewer viewer) {
		viewer.addSelectionChangedListener(createSelectionListener());
	}

	private ISelectionChangedListener createSelectionListener() {
		return new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				// Only a selection of exactly one IPropertiesBean is shown; an empty selection,
				// two rows, or any other type calls setElement(null) and empties the table.
				if (selection.toList().size() == 1 && selection.getFirstElement() instanceof IPropertiesBean) {
					setElement((IPropertiesBean)selection.getFirstElement());
				} else {
					setElement(null);
				}
			}
		};
	}

	private void setElement(final IPropertiesBean element) {
		// Listeners come off the old element before currentElement is replaced; otherwise events
		// from the deselected element would keep calling refresh.
		if (currentElement instanceof ModelObject) {
			IModelContainer container = ((ModelObject)currentElement).getContainer();
			container.removeModelListener(modelListener);
		}
		if (currentElement instanceof DomainBean) {
			((DomainBean)currentElement).removePropertyChangeListener(listener);
		}
		currentElement = element;
		if (currentElement instanceof ModelObject) {
			IModelContainer container = ((ModelObject)currentElement).getContainer();
			container.addModelListener(modelListener);
		}
		if (currentElement instanceof DomainBean) {
			((DomainBean)currentElement).addPropertyChangeListener(listener);
		}

		// A null element clears the table with setInput(null), because updateInput dereferences
		// currentElement.
		if (currentElement != null) {
			updateInput();
		} else {
			propertiesViewer.setInput(null);
		}

		// Any tooltip still open for the previous rows is closed on every selection change.
		tooltipController.disposeTooltip();
	}
	
	private void updateInput() {
		// Rebuilds the rows from a fresh getProperties call; callers must make sure currentElement
		// is not null first.
		propertiesViewer.setInput(currentElement.getProperties().entrySet());
		if(jobDetailsViewer != null) {
			jobDetailsViewer.setDefinition(currentElement);
		}
	}

	private void refresh() {
		if (currentElement != null) {
			// Once the table is disposed, an event only detaches the property listener from the
			// element and does not touch the widget.
			if (propertiesViewer.getTable().isDisposed()) {
				if (currentElement instanceof DomainBean) {
					((DomainBean)currentElement).removePropertyChangeListener(listener);
				}
			} else {
				updateInput();
			}
		}
	}

	/**
	 * Empty override of SWT's subclass check, so this Composite subclass can be instantiated.
	 */
	protected void checkSubclass() {
	}

	@Override
	public void dispose() {
		// Detaches the property listener so the element no longer calls back into this disposed
		// view.
		if (currentElement instanceof DomainBean) {
			((DomainBean)currentElement).removePropertyChangeListener(listener);
		}
		super.dispose();
	}

	/**
	 * Public entry point to reload the current element's properties on demand.
	 */
	public void refreshUi() {
		refresh();
	}

	/**
	 * Optional companion viewer; once it is set, every updateInput also passes it the current
	 * element.
	 */
	public void setJobDetailsViewer(JobDetailsViewer jobDetailsViewer) {
		this.jobDetailsViewer = jobDetailsViewer;
	}
}
