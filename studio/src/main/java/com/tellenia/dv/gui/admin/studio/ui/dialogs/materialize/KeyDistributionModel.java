/*
 * Holds one table's column names and its chosen DISTKEY column, and fires a property change
 * whenever the key is set. The factory in this package fills it in, attaching an optimization.
 * When that optimization recommends a DISTKEY, the factory sets the key through setFixedDistkey,
 * which also locks it so the editing support refuses edits.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * Represents the distribution key for a single table. The user may choose his own distributing
 * column unless one is already fixed by an optimization.
 */
public class KeyDistributionModel extends DomainModel {
   
   public static final String TABLE_PROPERTY = "table"; //$NON-NLS-1$
   public static final String DISTKEY_PROPERTY = "distkey"; //$NON-NLS-1$
   public static final String COLUMNS_PROPERTY = "columns"; //$NON-NLS-1$
   public static final String OPTIMIZATION_PROPERTY = "optimization"; //$NON-NLS-1$
   
   private final Table table;
   private final List<String> columns;
   private Optimization optimization;
   private String distkey;
   private boolean fixedDistkey = false;

   public KeyDistributionModel(Table table, List<String> columns) {
      this.table = table;
      this.columns = columns;
   }

   @SuppressWarnings( "nls")
   public List<String> getColumns() {
      return columns;
   }

   public String getDistkey() {
      return distkey;
   }

   public Optimization getOptimization() {
      return optimization;
   }

   public Table getTable() {
      return table;
   }

   @Override
   @SuppressWarnings( "nls")
   protected boolean validateInternal() {
      // Gives no errors of its own; MaterializationModel checks isComplete for each table when the
      // KEY style is chosen.
      return true;
      
   }

   public boolean isComplete() {
      // Null and empty both count as no key chosen.
      if (distkey != null && !distkey.isEmpty()) {
         return true;
      }
      return false;
   }
   
   /** DISTKEY column is recommended from the optimization. */
   public boolean isFixedDistkey() {
      return fixedDistkey;
   }
   
   public void setDistkey( String newDistkey) {
      String olddistkey = distkey;
      this.distkey = newDistkey;
      firePropertyChange( new PropertyChangeEvent( this, DISTKEY_PROPERTY, olddistkey, distkey));
   }

   /**
    * Goes through setDistkey first so listeners see the change, then locks the key; nothing in
    * this class clears the flag again.
    */
   void setFixedDistkey( String distkey) {
      setDistkey( distkey);
      fixedDistkey = true;
   }

   void setOpt( Optimization opt) {
      this.optimization = opt;
   }
}
