/*
 * Builds the Redshift distribution-style controls: three radio buttons for EVEN, ALL and KEY, and
 * a table listing each table with its DISTKEY column, editable through
 * DistKeyColumnEditingSupport. A radio selection flows through the shared selection adapter into
 * updateModel. That method enables the table only for KEY, loads the per-table key models on the
 * first KEY choice via a long-running task, and writes the style into the MaterializationModel. If
 * that load fails, the radios are put back on EVEN and EVEN is stored instead. When the target is
 * not a Redshift warehouse, the whole panel is disabled.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.RedshitDistStyle;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class MaterializationOptionsForm extends DomainBean {
   
   private List<Table> tables;
   private TableViewer tableViewer;
   private IBackEnd backEnd;
   private Button evenButton;
   private Button allButton;
   private Button keyButton;
   /**
    * Set for the whole of updateModel so selection events raised during it do not start a nested
    * update.
    */
   private boolean updating = false;

   private SelectionAdapter selectionAdapter = new SelectionAdapter() {
      @Override
      public void widgetSelected( SelectionEvent e) {
         if (updating)
            return; // ignore selection events fired while the model is being updated
         RedshitDistStyle newStyle = getSelection();
         // SWT sends a selection event to both the radio losing selection and the one gaining it;
         // getSelection reads the group's current state, so once one event has stored the style
         // the other returns here.
         if (model.getDistStyle() == newStyle) // change with itself not interested
            return;
         
         updateModel( newStyle);
      }

   };
   private Composite parent;
   private MaterializationModel model;

   public MaterializationOptionsForm( Composite parent, IBackEnd backEnd, List<Table> tables, MaterializationModel model) {
      this.parent = parent;
      this.backEnd = backEnd;
      this.tables = tables;
      this.model = model;
      Composite panel = new Composite(parent, SWT.NONE);
      panel.setLayout( new GridLayout());
      panel.setLayoutData( new GridData( GridData.FILL_BOTH));
      Group group = new Group(panel, SWT.NONE);
      group.setLayoutData( new GridData( GridData.FILL_BOTH));
      group.setText( "Redshift Distribution Style");
      group.setLayout( new GridLayout( ));
      evenButton = new Button( group, SWT.RADIO);
      evenButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL));
      evenButton.setText( "Even : the data is spread evenly across the nodes in a cluster in a round-robin distribution (default)");
      evenButton.addSelectionListener( selectionAdapter );
      // Matches the model's EVEN default, so no update is needed at start.
      evenButton.setSelection(true); //default
      allButton = new Button( group, SWT.RADIO);
      allButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL));
      allButton.setText( "All : a copy of the entire table is distributed to every node");
      allButton.addSelectionListener( selectionAdapter );
      keyButton = new Button( group, SWT.RADIO);
      keyButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL));
      keyButton.setText( "Key : the data is distributed by the values in the DISTKEY column");
      keyButton.addSelectionListener( selectionAdapter );
      Composite containerInner = new Composite(group, SWT.NONE);
      containerInner.setLayoutData( new GridData( GridData.FILL_BOTH));
      tableViewer = new TableViewer( containerInner, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
      UiTools.enableCtrlAfor( tableViewer);
      org.eclipse.swt.widgets.Table table = tableViewer.getTable();
      // Disabled until KEY is selected; updateModel toggles it with the KEY radio.
      table.setEnabled( false);
      TableColumnLayout tableColumnLayout = new TableColumnLayout();
      containerInner.setLayout( tableColumnLayout);
      table.setLinesVisible(true);
      table.setHeaderVisible(true);
      createColumns(tableColumnLayout);
      
      // Outside a Redshift warehouse every control, radios included, is disabled, leaving the
      // model on EVEN.
      if(!model.isRedshiftDWH()){
         UiTools.deepEnable( panel, false);
      }
   }


   private void createColumns( TableColumnLayout tableColumnLayout) {
      // name column
      TableViewerColumn nameCol = new TableViewerColumn(tableViewer, SWT.NONE);
      // Weights 2 and 1 give the name column two thirds of the width.
      tableColumnLayout.setColumnData( nameCol.getColumn(), new ColumnWeightData(2));
      nameCol.getColumn().setAlignment( SWT.LEFT);
      nameCol.getColumn().setText( "Name");
      nameCol.getColumn().setToolTipText( "Name");
      nameCol.getColumn().setResizable( true);
      nameCol.setLabelProvider(new ColumnLabelProvider() {

         @Override
         public Image getImage( Object element) {
            return UiTools.getPNGImage("table");
         }

         @Override
         public String getText(Object element) {
            KeyDistributionModel model = (KeyDistributionModel)element;
            return model.getTable().getName();
         }
      });
      UiTools.setMinimumColumnWidth( nameCol.getColumn());

      // column details
      TableViewerColumn colCol = new TableViewerColumn(tableViewer, SWT.NONE);
      tableColumnLayout.setColumnData( colCol.getColumn(), new ColumnWeightData(1));
      colCol.getColumn().setAlignment( SWT.LEFT);
      colCol.getColumn().setText( "Distkey column");
      colCol.getColumn().setToolTipText( "Distkey column");
      colCol.getColumn().setResizable( true);
      colCol.setLabelProvider(new ColumnLabelProvider() {
         @Override
         public Image getImage( Object element) {
            KeyDistributionModel model = (KeyDistributionModel)element;
            // An icon marks keys fixed by an optimization, which the editing support will not let
            // the user change.
            if(model.isFixedDistkey()){
               return UiTools.getPNGImage("distkey");
            }
            return null;
         }

         @Override
         public String getText(Object element) {
            KeyDistributionModel model = (KeyDistributionModel)element;
            return model.getDistkey();
         }
         
         @Override
         public String getToolTipText( Object element) {
            KeyDistributionModel model = (KeyDistributionModel)element;
            if(model.isFixedDistkey())
               return "There is already an optimization with distkey for this table";
            else
               return null;
         }


      });
      colCol.setEditingSupport( new DistKeyColumnEditingSupport(tableViewer));
      UiTools.setMinimumColumnWidth( colCol.getColumn());

      // Input is set only in updateModel, so the table stays empty until KEY is first chosen.
      ArrayContentProvider contentProvider = new ArrayContentProvider();
      tableViewer.setContentProvider( contentProvider);
   }

   /**
    * Checks KEY then ALL and falls back to EVEN, so EVEN is also returned if no radio is selected.
    */
   private RedshitDistStyle getSelection() {
      if (keyButton.getSelection()) {
         return RedshitDistStyle.KEY;
      }
      if (allButton.getSelection()) {
         return RedshitDistStyle.ALL;
      }

      return RedshitDistStyle.EVEN;
   }

   private Collection<KeyDistributionModel> initDistKeyModel() {
      // AtomicReference carries the result out of the anonymous task; it stays null unless create
      // returns, and updateModel treats null as a failed load.
      final AtomicReference<Collection<KeyDistributionModel>> result = new AtomicReference<>();
      UiTools.runLongRunningTask( parent.getShell(),
                                                     new ExceptionExecutable() {
                                                        @Override
                                                        public void run() throws Exception {
                                                           // The factory fetches optimizations through
                                                           // Display.syncExec, which works whether this task
                                                           // runs on the display thread or another.
                                                           result.set( KeyDistributionModelFactory.create( tables,
                                                                                                                      backEnd));
                                                        }
                                                     },
                                                     "Failed to retrieve table data",
                                                     "Gather table data",
                                                     ()->ServerVersion.getServerVersion( backEnd ));
      return result.get();
   }
   
   private void updateModel( RedshitDistStyle newStyle) {
      updating = true;
      // first time table data need to be hydrated
      tableViewer.getTable().setEnabled( keyButton.getSelection() ); //enable/disable distkey column
      // Key models are loaded once and kept on the model, so switching away from KEY and back
      // reuses earlier choices.
      if(newStyle == RedshitDistStyle.KEY && model.getKeyModels() == null){
         Collection<KeyDistributionModel> keyModels = initDistKeyModel();
         
         // Set before the null check, so a failed load leaves the viewer with no rows.
         tableViewer.setInput( keyModels);
         
         if(keyModels != null){
            model.setKeyModels( keyModels);
         } else {//error
            // Reverting to EVEN keeps the model from holding KEY without key models, which would
            // fail validation.
            keyButton.setSelection( false);
            evenButton.setSelection( true);
            newStyle = RedshitDistStyle.EVEN;
         }
      }
      // Stored last, after any key models are attached, so a KEY style never reaches the model
      // while its key models are still null.
      model.setDistStyle( newStyle );
      updating = false;
   }
   
}
