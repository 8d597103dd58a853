/*
 * Builds one KeyDistributionModel per requested table and pre-fills DISTKEY choices from existing
 * optimizations. The constructor loads each table's column names from the schema service, then
 * fetches all optimizations on the SWT display thread. It matches each single-table optimization
 * to a requested table by upper-cased full name and asks the job service for that optimization's
 * recommended indexes; each DISTKEY recommendation fixes that table's key. Backend failures,
 * including one raised inside the display-thread fetch, propagate out of create as
 * BackEndException.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

/**
 * Creates fully hydrated {@link KeyDistributionModel} for specified {@link Table}
 */
public class KeyDistributionModelFactory {
   
   /**
    * @param tables
    * @param backEnd
    * @return the {@link KeyDistributionModel}s of the given tables
    * @throws BackEndException
    */
   public static Collection<KeyDistributionModel> create(List<Table> tables, IBackEnd backEnd) throws BackEndException {
      KeyDistributionModelFactory factory = new KeyDistributionModelFactory( tables, backEnd);
      return factory.getTableDatas();
   }

   
   /**
    * Keeps only the text after the last dot, e.g. "sch.tbl.col" becomes "col"; null and dot-free
    * names come back unchanged.
    */
   public static String toSimpleColumnName( String fullColumnName) {
      if (fullColumnName != null && fullColumnName.contains( ".")) {
         fullColumnName = fullColumnName.substring( fullColumnName.lastIndexOf( ".") + 1);
      }
      return fullColumnName;
   }

   /**
    * Insertion-ordered so the returned models follow the order of the input table list.
    */
   private Map<Table, KeyDistributionModel> datas = new LinkedHashMap<Table, KeyDistributionModel>();
   private IBackEnd backEnd;

   private KeyDistributionModelFactory(List<Table> tables, IBackEnd backEnd) throws BackEndException {
      this.backEnd = backEnd;
      Map<String, Table> tableCache = new HashMap<String, Table>();

      for (Table table : tables) {
         KeyDistributionModel tableData = new KeyDistributionModel(table, backEnd.getSchemaService().getTableColumnNames( table.getFullName(), false, false));
         datas.put(table, tableData);
         // Keys are upper-cased, and optimization table names are upper-cased before lookup too,
         // so matching ignores case.
         tableCache.put(table.getFullName().toUpperCase(), table);
      }
      processOptimizations(tableCache);
   }
   
   private void processRecIndexes(KeyDistributionModel data) throws BackEndException {
      List<RecommendedIndex> recommendedIndexes = backEnd.getJobService().getRecommendedIndexes( data.getOptimization());
      // If several DISTKEY recommendations exist, each call overwrites the previous one, so the
      // last in the list wins.
      for (RecommendedIndex idx : recommendedIndexes) {
         if (idx.getKind() == RecommendedIndex.Kind.DISTKEY) {
            String fullColumnName = idx.getColumnName();
            data.setFixedDistkey( toSimpleColumnName( fullColumnName));
         }
      }
   }

   private void processOptimizations(Map<String, Table> tableCache) throws BackEndException {
      List<Optimization> optimizations = getOptimizations();
      for (Optimization opt : optimizations) {
         // Optimizations covering zero or several tables are skipped; only an exact one-table
         // match can fix a key.
         if (opt.getMatchedTables().size() == 1) {//filter, grab the first one
            String tableName = opt.getMatchedTables().get(0).toUpperCase();
            if (tableCache.containsKey( tableName)) {
               KeyDistributionModel data = datas.get( tableCache.get( tableName));
               // The optimization must be set before processRecIndexes, which reads it back from
               // the model to query the indexes.
               data.setOpt( opt);
               processRecIndexes( data);
            }
         }
      }
   }

   private List<Optimization> getOptimizations() throws BackEndException {
      GetOptimizationsAction action  = new GetOptimizationsAction();
      // syncExec blocks until the runnable has run on the display thread, so its list and
      // exception are ready to read right after.
      Display.getDefault().syncExec( action);
      
      if(!action.isSuccessful()){
         throw action.getException();
      }
      
      return action.getOptimizations();
   }

   private Collection<KeyDistributionModel> getTableDatas() {
      return datas.values();
   }
   
   /**
    * Records either the fetched optimizations or the BackEndException, since run() cannot throw a
    * checked exception back through syncExec.
    */
   private final class GetOptimizationsAction implements Runnable {
      private List<Optimization> optimizations = new ArrayList<Optimization>();
      private BackEndException exception;
      /**
       * @return exception
       */
      public BackEndException getException() {
         return exception;
      }


      /**
       * @return optimizations
       */
      public List<Optimization> getOptimizations() {
         return optimizations;
      }


      /**
       * @return boolean
       */
      public boolean isSuccessful() {
         if(exception == null){
            return true;
         }
         return false;
      }


      @Override
      public void run() {
         try {
            optimizations.addAll( backEnd.getJobService().getOptimizations());
         } catch (BackEndException e) {
            this.exception = e;
         }
         
      }
   }

}
