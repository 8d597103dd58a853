/*
 * Factory methods that build the JFace editing support for the XML columns table. All factories
 * share one abstract base, which binds a given cell editor property to a given element property
 * through ObservableValueEditingSupport and returns the same cell editor for every row. They
 * differ only in the rule that decides, row by row, whether a cell can be edited: a flag read from
 * XmlColumnDefinition, or the ordinality check.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlColumnDefinition;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;

public class XmlEditingSupport {

    /**
     * Defines a common XML column editing support.
     * 
     */
    private static abstract class AbstractXmlEditingSupport extends ObservableValueEditingSupport {

        /**
         * Observed on the cell editor to form the target side of each binding.
         */
        private final IValueProperty cellEditorProperty;
        /**
         * The single editor instance returned for every row.
         */
        private final CellEditor cellEditor;
        /**
         * Observed on the row element to form the model side of each binding.
         */
        private final IValueProperty elementProperty;
 
        /**
         * Constructor.
         * 
         * @param viewer
         *        the viewer for which this editing support is
         *        providing cell editing support (cannot be <code>null</code>)
         * @param dbc
         *        The data binding context (cannot be <code>null</code>)
         * @param cellEditorProperty
         *        the {@link IValueProperty} that will be used for the target
         *        side of the binding created in
         *        {@link #doCreateCellEditorObservable(CellEditor)}.
         * @param cellEditor
         *        the cell editor to use
         * @param elementProperty
         *        the {@link IValueProperty} that will be used for the model
         *        side of the binding created in
         *        {@link #doCreateElementObservable(Object, ViewerCell)}.
         */
        private AbstractXmlEditingSupport(ColumnViewer viewer,
                                          DataBindingContext dbc,
                                          IValueProperty cellEditorProperty,
                                          CellEditor cellEditor,
                                          IValueProperty elementProperty) {
            super(viewer, dbc);
            this.cellEditorProperty = cellEditorProperty;
            this.cellEditor = cellEditor;
            this.elementProperty = elementProperty;
        }

        /**
         * Any element that is not an XmlColumnDefinition is refused, so no editor ever opens for
         * it, and typed rows are passed on to the subclass rule.
         */
        @Override
        protected boolean canEdit( Object element ) {
            if(element instanceof XmlColumnDefinition){
                return canEditColumn((XmlColumnDefinition) element);
            }
            return false;
        }
        
        /**
         * Decides editability for a single typed row; each factory supplies its own rule.
         */
        protected abstract boolean canEditColumn(XmlColumnDefinition col);

        /**
         * The parameter is the editor the framework is about to bind, which here is the same
         * instance as the field.
         */
        @Override
        protected IObservableValue doCreateCellEditorObservable( CellEditor cellEditor ) {
            return cellEditorProperty.observe(cellEditor);
        }

        /**
         * Observes the property on the row object alone; the cell argument is not needed.
         */
        @Override
        protected IObservableValue doCreateElementObservable( Object element,
                                                              ViewerCell cell ) {
            return elementProperty.observe(element);
        }

        /**
         * Returns the constructor's editor no matter which row is asked for.
         */
        @Override
        protected CellEditor getCellEditor( Object element ) {
            return cellEditor;
        }
    }
    
    /**
     * Rows whose isDateTimeFormatSetable is false cannot be edited in this column.
     */
    public static EditingSupport createXmlColumnDateTimeFormatEditingSupport( ColumnViewer viewer,
                                                                              DataBindingContext dbc,
                                                                              CellEditor cellEditor,
                                                                              IValueProperty cellEditorProperty,
                                                                              IValueProperty elementProperty) {
        // The factory takes the cell editor before its property, but the constructor takes the
        // property first, so the two arguments are swapped here. The other factories do the same.
        return new AbstractXmlEditingSupport(viewer, dbc, cellEditorProperty, cellEditor, elementProperty) {

            @Override
            protected boolean canEditColumn( XmlColumnDefinition col ) {
                return col.isDateTimeFormatSetable();
            }};
    }
    
    /**
     * Allows editing on every row, except ordinality rows when allowForOrdinalityEdit is false.
     * For example, with false a normal row is editable and an ordinality row is not; with true
     * both are editable.
     */
    public static EditingSupport createXmlColumnEditingSupport( ColumnViewer viewer,
                                                                DataBindingContext dbc,
                                                                CellEditor cellEditor,
                                                                IValueProperty cellEditorProperty,
                                                                IValueProperty elementProperty,
                                                                final boolean allowForOrdinalityEdit) {
        return new AbstractXmlEditingSupport(viewer, dbc, cellEditorProperty, cellEditor, elementProperty) {

            @Override
            protected boolean canEditColumn( XmlColumnDefinition col ) {
                if(col.isForOrdinality() && !allowForOrdinalityEdit)return false;
                return true;
            }};
    }

    /**
     * Rows where isPrecisionSetable is false cannot be edited in this column.
     */
    public static EditingSupport createXmlColumnPrecisionEditingSupport( ColumnViewer viewer,
                                                                         DataBindingContext dbc,
                                                                         CellEditor cellEditor,
                                                                         IValueProperty cellEditorProperty,
                                                                         IValueProperty elementProperty) {
        return new AbstractXmlEditingSupport(viewer, dbc, cellEditorProperty, cellEditor, elementProperty) {

            @Override
            protected boolean canEditColumn( XmlColumnDefinition col ) {
                return col.isPrecisionSetable();
            }};
    }

    /**
     * Rows where isScaleSetable is false cannot be edited in this column.
     */
    public static EditingSupport createXmlColumnScaleEditingSupport( ColumnViewer viewer,
                                                                     DataBindingContext dbc,
                                                                     CellEditor cellEditor,
                                                                     IValueProperty cellEditorProperty,
                                                                     IValueProperty elementProperty) {
        return new AbstractXmlEditingSupport(viewer, dbc, cellEditorProperty, cellEditor, elementProperty) {

            @Override
            protected boolean canEditColumn( XmlColumnDefinition col ) {
                return col.isScaleSetable();
            }};
    }
}
