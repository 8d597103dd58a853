/*
 * Builds thirteen export tabs from the Eclipse context, loads each tab's server data under a
 * cancellable progress dialog, shows the tabs in a tab folder, and later writes one export script
 * into a StringBuilder. createControl calls createTabs, then fetchInputData, then addTab for each
 * tab. export writes a header and a maintenance-mode start, then each tab's section in a fixed
 * order, then the maintenance-mode stop. Optimizations plus jobs, and users plus permissions, are
 * each wrapped in a BEGIN ... END block. The jobs tab depends on the optimizations checked in the
 * optimizations tab, so synchronizeTabs copies them across on every tab switch and again before
 * export.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.export.MaintenanceModeExporter;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.StudioVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class ExportSettingsPage extends WizardPage implements ExportWizard.IExportWizardPage {

  public static String EXPORT_SETTINGS_PAGE_NAME = "Export Settings";

  /**
   * Separator for statements that go inside a BEGIN ... END block; top-level statements use the
   * editor separator instead.
   */
  private static final String PROC_LINES_SEPARATOR = ";";

  /**
   * Injected editor preference; when it is null or empty, export falls back to ";;".
   */
  @Inject
  @Preference("ui.sqleditor.separator")
  private String sqlEditorSeparator;

  @Inject
  private IBackEnd backEnd;
  
  @Inject
  private IEclipseContext context;
  
  private ExportDataSourcesTab dsTab;
  private ExportJobsTab jobsTab;
  private ExportOptimizationsTab optTab;
  private ExportVirtualSchemasTab schemaTab;
  private ExportUsersTab userTab;
  private TabFolder tabFolder;
  private List<AbstractExportTab> tabs;
  private ExportOptionsTab optsTab;
  private ExportPermissionsTab permissionTab;
  private ExportSystemPropertiesTab systemPropsTab;
  private ExportSMTPConfigurationTab smtpConfigurationsTab;
  private ExportSshTunnelsTab exportTunnelsTab;
  private ExportSshKeyPairsTab exportSshKeyPairsTab;
  private ExportAttrsTab exportAttrsTab;
  private ExportDataShopTab exportDataShopTab;

  /**
   * Floor for MAX_DECODER_OBJECT_SIZE: the generated script never sets the option below this
   * value.
   */
  private static final int MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE = 33554432;
  
  /**
   * Written by the background fetch thread when the user cancels, and read by the callers of
   * fetchInputData after the dialog returns.
   */
  private boolean isCanceled;
  
  public ExportSettingsPage() {
    super(EXPORT_SETTINGS_PAGE_NAME);
    
    setTitle(EXPORT_SETTINGS_PAGE_NAME);
    setDescription("Configure export content");
    // The page starts complete, so the wizard can move on without the user changing anything.
    setPageComplete(true);

    tabs = new ArrayList<>();
  }

  @Override
  public void createControl(final Composite parent) {
    // The tabs must exist before fetchInputData, because it calls fetchInput on each of them.
    createTabs();

    // If the fetch fails or is cancelled, no control is set and an IllegalStateException is
    // thrown.
    if (fetchInputData(parent) && !isCanceled) {
      final Composite container = new Composite(parent, SWT.NONE);
      setControl(container);
      container.setLayout(new FillLayout(SWT.HORIZONTAL));
      this.tabFolder = new TabFolder(container, SWT.NONE);
      // The order of these calls sets both the visible tab order and the order of the list
      // returned by getTabs.
      addTab(dsTab);
      addTab(schemaTab);
      addTab(optTab);
      addTab(jobsTab);
      addTab(userTab);
      addTab(permissionTab);
      addTab(optsTab);
      addTab(systemPropsTab);
      addTab(smtpConfigurationsTab);
      addTab(exportTunnelsTab);
      addTab(exportSshKeyPairsTab);
      addTab(exportAttrsTab);
      addTab(exportDataShopTab);

      // Re-syncing on each tab switch lets the jobs tab see optimizations that were just checked
      // or unchecked.
      tabFolder.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          synchronizeTabs();
        }
      });
      getShell().setMinimumSize(IAppConstants.Sizes.getExportWizardPage());
      // a hack to relayout dialog with new size
      Display.getCurrent().asyncExec(parent::requestLayout);
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Returns the boolean from UiTools.safeExecute, which gets an error title and a server-version
   * supplier. Inside, the dialog runs a forked, cancellable task that fetches each tab in turn.
   * Cancellation is checked only between steps, so a fetch already running finishes first, and the
   * tabs after it are left unfetched.
   */
  private boolean fetchInputData(final Composite parent) {
    // Reset here so a cancel from an earlier run does not make a later refresh fail.
    isCanceled = false;
    return UiTools.safeExecute(new ExceptionExecutable() {
      @Override
      public void run() throws Exception {
        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parent.getShell());
        progressDialog.run(true, true, new IRunnableWithProgress() {
          @Override
          public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            // Thirteen work units, one per tab; each step below reports one.
            monitor.beginTask("Fetching export data", 13);
            dsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }
            schemaTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }
            optTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }
            // The task runs off the UI thread, so the checked optimizations are read through
            // syncExec before the jobs tab fetches its own data.
            Display.getDefault().syncExec(() -> jobsTab.setExportedOptimizations(optTab.getCheckedOptimizations()));
            jobsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }
            userTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            // The permissions tab receives the already-fetched user tab before it runs its own
            // fetch.
            permissionTab.setExportedUserTab(userTab);
            permissionTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            optsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            systemPropsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            smtpConfigurationsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            exportTunnelsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }
            
            exportSshKeyPairsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            exportAttrsTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

            exportDataShopTab.fetchInput();
            monitor.worked(1);
            if (monitor.isCanceled()) {
              isCanceled = true;
              return;
            }

          }
        });
      }
    }, "Error happened while fetching export data", () -> ServerVersion.getServerVersion(backEnd));
  }

  /**
   * Each call to ContextInjectionFactory.make builds a new tab instance and injects its fields
   * from this page's context.
   */
  private void createTabs() {
    dsTab = ContextInjectionFactory.make(ExportDataSourcesTab.class, context);
    schemaTab = ContextInjectionFactory.make(ExportVirtualSchemasTab.class, context);
    optTab = ContextInjectionFactory.make(ExportOptimizationsTab.class, context);
    jobsTab = ContextInjectionFactory.make(ExportJobsTab.class, context);
    userTab = ContextInjectionFactory.make(ExportUsersTab.class, context);
    permissionTab = ContextInjectionFactory.make(ExportPermissionsTab.class, context);
    optsTab = ContextInjectionFactory.make(ExportOptionsTab.class, context);
    systemPropsTab = ContextInjectionFactory.make(ExportSystemPropertiesTab.class, context);
    smtpConfigurationsTab = ContextInjectionFactory.make(ExportSMTPConfigurationTab.class, context);
    exportTunnelsTab = ContextInjectionFactory.make(ExportSshTunnelsTab.class, context);
    exportSshKeyPairsTab = ContextInjectionFactory.make(ExportSshKeyPairsTab.class, context);
    exportAttrsTab = ContextInjectionFactory.make(ExportAttrsTab.class, context);
    exportDataShopTab = ContextInjectionFactory.make(ExportDataShopTab.class, context);
  }
  

  /**
   * Refetches every tab's data and redraws the existing tab views without recreating any controls;
   * like createControl, it throws IllegalStateException on failure or cancel.
   */
  public void refreshTabs(final Composite parent) {
    if (fetchInputData(parent) && !isCanceled) {
      getTabs().stream().forEach(tab -> {
        tab.refreshTabView();
      });
    } else {
      throw new IllegalStateException();
    }
  }

  private void synchronizeTabs() {
    jobsTab.setExportedOptimizations(optTab.getCheckedOptimizations());
  }

  /**
   * Section order matters: tunnels come before key pairs, and data sources and schemas come before
   * the optimization and job block. Progress has 18 units, plus one when connectors are exported:
   * header, options, system properties, tunnels, key pairs, data sources, schemas, optimizations,
   * jobs, the block step, users, permissions, attributes, data shop, SMTP, email, Slack and queue
   * handlers.
   */
  @Override
  public void export(StringBuilder builder, final IProgressMonitor monitor) throws BackEndException, IOException {
    boolean exportConnectors = dsTab.exportConnectors();
    boolean isMaintenanceMode = isMaintenanceModeExport();
    monitor.beginTask("Generate export script", exportConnectors ? 19 : 18);

    // Runs on the UI thread, so the job export uses the optimization checks as they stand now.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        synchronizeTabs();
      }
    });

    final String statementsLinesSeparator = sqlEditorSeparator != null && !sqlEditorSeparator.isEmpty()
        ? sqlEditorSeparator : ";;";

    final String release = StudioVersion.get("release.version");
    final String revision = StudioVersion.get("studio.revision");
    final String buildTimestamp = StudioVersion.get("build.timestamp");
    
    // The header records the studio release, revision and build timestamp together with the chosen
    // separator.
    backEnd.getExportService().exportHeader(builder, statementsLinesSeparator, release, revision, buildTimestamp);

    monitor.worked(1);

    // Maintenance mode is started before any tab writes and is stopped at the end with the
    // exported options, so every section falls between the two.
    MaintenanceModeExporter maintenanceModeExporter = backEnd.getExportService().createMaintenanceModeExporter(builder, statementsLinesSeparator, isMaintenanceMode);
    maintenanceModeExporter.startMaintenanceMode();
    
    optsTab.setMaintenanceMode(isMaintenanceMode);
    
    optsTab.export(builder, statementsLinesSeparator);
    builder.append("\r\n");
    monitor.worked(1);

    systemPropsTab.export(builder, statementsLinesSeparator);
    builder.append("\r\n");
    monitor.worked(1);

    // The tunnels tab gets the key-pair tab before it exports, and its export must run before
    // getIdsOfExportedKeyPairs is read below.
    exportTunnelsTab.setExportSshKeyPairsTab(exportSshKeyPairsTab);
    // The tunnels tab ignores the separator given here: top-level tunnel statements end in ";;",
    // and ";" is used only inside the BEGIN ... END block written with key pairs.
    exportTunnelsTab.export(builder, PROC_LINES_SEPARATOR);
    builder.append("\r\n");
    monitor.worked(1);

    //Export all ssh key pairs or only checked ones in ssh tunnels tab.
    exportSshKeyPairsTab.setIdsOfExportedKeyPairs(exportTunnelsTab.getIdsOfExportedKeyPairs());
    exportSshKeyPairsTab.export(builder, statementsLinesSeparator);
    builder.append("\r\n");
    monitor.worked(1);
    
    if (exportConnectors) {
      backEnd.getExportService().exportConnectors(builder, statementsLinesSeparator);
      builder.append("\r\n");
      monitor.worked(1);
    }

    dsTab.export(builder, statementsLinesSeparator);
    monitor.worked(1);

    schemaTab.export(builder, statementsLinesSeparator);
    monitor.worked(1);

    // Optimizations and jobs go into a separate builder using ";" so they can be wrapped in a
    // single BEGIN ... END block.
    final StringBuilder internalBuilder = new StringBuilder();
    optTab.export(internalBuilder, PROC_LINES_SEPARATOR);
    monitor.worked(1);
    jobsTab.export(internalBuilder, PROC_LINES_SEPARATOR);
    monitor.worked(1);

    if (internalBuilder.length() != 0) {
      // Indents every line by three spaces; for example, "a\r\nb" becomes "   a\r\n   b".
      String shiftedString = new StringBuilder("   ").append(internalBuilder.toString().replace("\r\n", "\r\n   ")).toString();
      // Estimates the size at two bytes per character; for example, 1,000,000 characters gives
      // 2,000,000.
      int sizeBytes = shiftedString.length() * 2;
      // Integer.parseInt throws NumberFormatException if the server default is not numeric.
      int currentMaxObjectSize = Integer.parseInt(backEnd.getServerPreferencesService().getDefaultValue("MAX_DECODER_OBJECT_SIZE"));
      Boolean changeValue = true;
      
      // no change needed if the current default value is bigger then the string size
      // and not smaller then the min value
      if (currentMaxObjectSize > sizeBytes && currentMaxObjectSize >= MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE) {
        changeValue = false;
      }
      
      // Worked cases: with a current value of 40,000,000 and a size of 2,000,000, nothing changes.
      // With a current value of 10,000,000 and a size of 2,000,000, the script raises the option
      // to the minimum before the block.
      if (changeValue) {
        //we cannot be smaller then min value
        if (sizeBytes < MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE) {  
          sizeBytes = MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE;
        }
        builder.append(String.format("   /* Current MAX_DECODER_OBJECT_SIZE is lower then what is needed. Increasing value temporarily */ %s", "\r\n"));
        builder.append(String.format("call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') %s %s ", sizeBytes, statementsLinesSeparator, "\r\n\r\n"));  
      }
      
      builder.append("BEGIN\r\n");
      builder.append(shiftedString);
      builder.append(new StringBuilder("\r\nEND ").append(statementsLinesSeparator).append("\r\n").toString());
      
      // After the block, a current value at or above the minimum is restored. A low current value
      // paired with a size raised above the minimum is set back to the minimum. A low current
      // value paired with a size clamped to the minimum is left as it is.
      if (changeValue) {
        if (currentMaxObjectSize >= MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE) {  // current value was ok >= MIn value
          builder.append(String.format("   /* Restoring MAX_DECODER_OBJECT_SIZE original value */ %s", "\r\n"));
          builder.append(String.format("\tcall SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') %s %s ", currentMaxObjectSize, statementsLinesSeparator,  "\r\n"));                
        } else if (sizeBytes > MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE) { //we use default min value
          builder.append(String.format("   /* Assigning to MAX_DECODER_OBJECT_SIZE the minimum possible value */ %s", "\r\n"));          
          builder.append(String.format("call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') %s %s ", MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE, statementsLinesSeparator,  "\r\n"));  
        } 
      }
    }
    monitor.worked(1);

    // Users and permissions are collected in their own builder, with ";", and wrapped in a block
    // only when something was written; the two "\r\n" appends add blank lines to the main script
    // instead.
    final StringBuilder accessBuilder = new StringBuilder();
    builder.append("\r\n");
    userTab.export(accessBuilder, PROC_LINES_SEPARATOR);
    monitor.worked(1);
    builder.append("\r\n");
    permissionTab.export(accessBuilder, PROC_LINES_SEPARATOR);
    monitor.worked(1);
    if (accessBuilder.length() != 0) {
      builder.append("BEGIN\r\n");
      builder.append(new StringBuilder("   ").append(accessBuilder.toString().replace("\r\n", "\r\n   ")).toString());
      builder.append(new StringBuilder("\r\nEND ").append(statementsLinesSeparator).append("\r\n").toString());
    }

    builder.append("\r\n");
    exportAttrsTab.export(builder, statementsLinesSeparator);      
    monitor.worked(1);

    builder.append("\r\n");
    exportDataShopTab.export(builder, statementsLinesSeparator);      
    monitor.worked(1);

    builder.append("\r\n");
    smtpConfigurationsTab.export(builder, statementsLinesSeparator);
    monitor.worked(1);

    builder.append("\r\n");
    jobsTab.exportGlobalJobEmailNotifications(builder, statementsLinesSeparator);
    monitor.worked(1);

    builder.append("\r\n");
    jobsTab.exportGlobalJobSlackNotifications(builder, statementsLinesSeparator);
    monitor.worked(1);
    
    builder.append("\r\n");
    jobsTab.exportQueueHandlers(builder, statementsLinesSeparator);
    monitor.worked(1);

    // Closes maintenance mode, passing the options chosen in the options tab.
    backEnd.getExportService().stopMaintenanceMode(maintenanceModeExporter, optsTab.getExportedOptions());

    builder.append("\r\n");
    monitor.done();
  }
  
  /**
   * Reads the flag from the first SaveExportPage in the wizard and returns false if the wizard has
   * none.
   */
  private boolean isMaintenanceModeExport() {
    for (IWizardPage wizardPage : getWizard().getPages()) {
      if (wizardPage instanceof SaveExportPage) {
        return ((SaveExportPage) wizardPage).isMaintenanceModeExport();
      }
    }
    return false;
  }

  /**
   * Each tab gets its own FillLayout panel as the item's control, and tabs are recorded in the
   * order they are added.
   */
  private void addTab(final AbstractExportTab tab) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
    tabItem.setText(tab.getTitle());

    Composite panel = new Composite(tabFolder, SWT.NONE);
    panel.setLayout(new FillLayout());
    tab.createControl(panel);

    tabItem.setControl(panel);
    tabs.add(tab);
  }

  /**
   * Returns the field itself, so callers see tabs added later and can change the list.
   */
  public List<AbstractExportTab> getTabs() {
    return tabs;
  }

}
