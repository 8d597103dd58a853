/*
 * Shows the materialization options form for one table or a list of tables and exposes the
 * resulting MaterializationModel. The dialog area creates the model, taking the Redshift flag from
 * the backend. It listens for the model's "valid" property to enable the OK button and show the
 * first validation error in the title area. The form is then built on that area and drives the
 * model through the user's choices; callers read getModel() after the dialog closes.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelectorUtils;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MaterializationOptionsDialog extends TitleAreaDialog {

   @Inject
   protected IHelpService helpService;

   @Inject
   IBackEnd backEnd;

   private List<Table> tables;
   private MaterializationModel model;

   /**
    * Injected when the active selection is a single table; the table is wrapped in a one-element
    * list so the rest of the code handles a single case.
    */
   @Inject
   public MaterializationOptionsDialog( @Named( IServiceConstants.ACTIVE_SHELL) Shell parentShell, @Named( IServiceConstants.ACTIVE_SELECTION) Table table) throws BackEndException {
      super( parentShell);
      this.tables = Arrays.asList( table);
   }

   @Inject
   public MaterializationOptionsDialog( @Named( IServiceConstants.ACTIVE_SHELL) Shell parentShell, @Named( IServiceConstants.ACTIVE_SELECTION) TableList tables) throws BackEndException {
      super( parentShell);
      this.tables = tables;
   }

   @Override
   protected void createButtonsForButtonBar( Composite parent) {
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
   }

   /**
    * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
    */
   @SuppressWarnings( "nls")
   @Override
   protected Control createDialogArea( Composite parent) {
      helpService.handleDialogHelpEvent( this);
      
      setTitleImage( UiTools.getPNGImage("newreplicationjob64"));
      setTitle( "Materialization Options Dialog");
      setMessage( "Setup advanced materialization options");
      helpService.handleDialogHelpEvent( this);
      Composite area = (Composite)super.createDialogArea( parent);
      
      boolean redshiftDWH = DatasourceTypeSelectorUtils.isRedshiftDWH( backEnd);
      // The model is created here, not in a constructor, so getModel() returns null until the
      // dialog area has been built.
      model = new MaterializationModel( redshiftDWH);
      model.addPropertyChangeListener( new PropertyChangeListener() {
         @Override
         public void propertyChange( PropertyChangeEvent evt) {
            // Only the validity property matters here; style changes fired by the model reach this
            // listener too but are ignored.
            if ("valid".equals( evt.getPropertyName())) {
               getButton( IDialogConstants.OK_ID).setEnabled( model.isValid());
               if(!model.isValid()){
                  // Shows just the first error; MaterializationModel adds at most one per check.
                  setErrorMessage( model.getErrors().get(0));
               } else {
                  setErrorMessage( null);
               }
            }
            
         }
      });
      
      // The form is not kept in a field; it stays alive through the listeners it attaches to its
      // widgets.
      new MaterializationOptionsForm(area, backEnd, tables, model);
      
      return area;
   }
   
   @Override
   protected Point getInitialSize() {
      return IAppConstants.Sizes.getToolDialog();
   }

   public MaterializationModel getModel() {
      return model;
   }
   
   @Override
   protected void okPressed() {
      super.okPressed();
   }



}
