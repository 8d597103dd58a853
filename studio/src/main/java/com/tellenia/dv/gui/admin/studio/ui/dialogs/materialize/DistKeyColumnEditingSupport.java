/*
 * Lets a table viewer cell pick a table's DISTKEY column from a drop-down of that table's column
 * names. Rows whose key was fixed by an optimization are read-only, and a chosen value is written
 * straight into the row's KeyDistributionModel.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.studio.ui.AutoDropComboBoxViewerCellEditor;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Composite;

/**
 * Editing support for choosing the DISTKEY column of a table from its columns.
 */
public class DistKeyColumnEditingSupport extends EditingSupport {

   
   /**
    * Field initializers run after the super(viewer) call, so getViewer() already returns the
    * viewer here and the combo is parented on its control.
    */
   private ComboBoxViewerCellEditor editor = new AutoDropComboBoxViewerCellEditor( (Composite)getViewer().getControl());
   
    DistKeyColumnEditingSupport( ColumnViewer viewer) {
      super(viewer);
      editor.setContentProvider( new ArrayContentProvider());
   }

   @Override
   protected boolean canEdit( Object element) {
      KeyDistributionModel model = (KeyDistributionModel)element;
      return ! model.isFixedDistkey();
   }

   @Override
   protected CellEditor getCellEditor( Object element) {
      KeyDistributionModel model = (KeyDistributionModel)element;
      // One editor is shared by all rows, so its input is reset to this row's column list each
      // time editing starts.
      editor.setInput( model.getColumns());
      return editor;
   }

   @Override
   protected Object getValue( Object element) {
      KeyDistributionModel model = (KeyDistributionModel)element;
      return model.getDistkey();
   }

   @Override
   protected void setValue( Object element,
                            Object value) {
      KeyDistributionModel model = (KeyDistributionModel)element;
      model.setDistkey( (String)value);
      // Refreshes the row so the label provider shows the new key.
      getViewer().update(element, null);
   }

}
