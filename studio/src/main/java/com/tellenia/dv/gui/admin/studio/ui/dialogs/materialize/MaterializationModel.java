/*
 * Holds the chosen Redshift distribution style, whether the target is a Redshift warehouse, and
 * the per-table key models. Validation only demands anything under the KEY style: the key models
 * must be loaded and every table must have a key.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.backend.Jobs.RedshitDistStyle;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;
import java.util.Collection;

public class MaterializationModel extends DomainModel {
   
   public static final String DISTSTYLE_PROPERTY = "distStyle"; //$NON-NLS-1$
   public static final String KEYMODELS_PROPERTY = "keyModels"; //$NON-NLS-1$

   /**
    * EVEN matches the radio button the form selects by default.
    */
   private RedshitDistStyle distStyle = RedshitDistStyle.EVEN;
   private Collection<KeyDistributionModel> keyModels;
   private final boolean redshiftDWH;
   
   
   /**
    *  Constructor for MaterializationModel.
    */
   public MaterializationModel( boolean redshiftDWH) {
      this.redshiftDWH = redshiftDWH;
   }

   public RedshitDistStyle getDistStyle() {
      return distStyle;
   }
   
   public Collection<KeyDistributionModel> getKeyModels() {
      return keyModels;
   }

   @SuppressWarnings( "nls")
   public boolean isRedshiftDWH() {
      return redshiftDWH;
   }

   public void setDistStyle( RedshitDistStyle distStyle) {
      RedshitDistStyle oldDistStyle = this.distStyle;
      this.distStyle = distStyle;
      firePropertyChange( new PropertyChangeEvent( this, DISTSTYLE_PROPERTY, oldDistStyle, distStyle));
   }

   public void setKeyModels( Collection<KeyDistributionModel> keyModels) {
      this.keyModels = keyModels;
      addChildModels( keyModels); // for bubbling up the validity
   }

   @Override
   @SuppressWarnings( "nls")
   protected boolean validateInternal() {
      if (distStyle == RedshitDistStyle.KEY) {
         // Key models stay null until the form first loads them for the KEY style.
         if (keyModels == null) {
            addValidationError("Table information not retrieved");
            return false;
         }
         
         // Stops at the first table without a key, so at most one error is added per check.
         for (KeyDistributionModel keyModel : keyModels) {
            if(!keyModel.isComplete()){
               addValidationError( "No DISTKEY column defined for '" + keyModel.getTable().getName() + "' table.");
               return false;
            }
         }
      }
      return true;

   }

}
