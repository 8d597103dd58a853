/*
 * Cell editor that edits a join condition by opening JoinClauseDialog, and reports each value set
 * through doSetValue to property-change listeners. The dialog's result becomes the new value on
 * OK. On cancel the current value is kept.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.JoinCondition;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JoinClauseCellEditor extends DialogCellEditor {

	   
	   private PropertyChangeSupport support = new PropertyChangeSupport(this);
	   
	   public JoinClauseCellEditor(Composite parent) {
	      super(parent);
	   }
	   
	   public void addPropertyChangeListener(PropertyChangeListener listener) {
	      support.addPropertyChangeListener(listener);
	   }

	   public void removePropertyChangeListener(PropertyChangeListener listener) {
	      support.removePropertyChangeListener(listener);
	   }
	   
	   @Override
	   protected void doSetValue(Object value) {
	      super.doSetValue(value);
	      // The old value is null, so PropertyChangeSupport fires even when the same value is set
	      // again.
	      firePropertyChange(new PropertyChangeEvent(this, "value", null, value));
	   }
	   
	   protected void firePropertyChange(PropertyChangeEvent event) {
	      support.firePropertyChange(event);
	   }
	   
	   @Override
	   protected Object openDialogBox(Control cellEditorWindow) {
	      // creating the component dialog
	      JoinClauseDialog dialog = new JoinClauseDialog(cellEditorWindow.getShell(), (JoinCondition)getValue());
	      if (dialog.open() == Window.OK) {
	         // The clause returned here is a new condition built in the dialog's okPressed.
	         return dialog.getClause();
	      } else {
	    	  // cancelled: keep the current value
	    	  return getValue();
	      }
	   }
	   
	}
