/*
 * Shows a page of statistics options: table statistics, column statistics, a limit to tables that
 * have no statistics yet, and a regular expression naming tables to exclude. An optional master
 * checkbox, shown only when includeGatherCheck is true, enables or disables the whole options
 * group. Every getter reads the live widgets, so createControl must have run first. getOptions
 * bundles their values into one object for callers. The page counts as complete from the start
 * because no option is required.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.stats;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.GatherStatData;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GatherStatsWizardPage extends WizardPage {

  private static final String TITLE = "Configure statistics gathering";
  private Button gatherTableCardinalitiesField;
  private Button gatherColumnCardinalitiesField;
  private Button gatherForOnlyTablesWithoutStatsField;
  private Text excludeTables;

  /**
   * When true, the group starts disabled and the master checkbox must be ticked before the options
   * can be edited.
   */
  private boolean includeGatherCheck;
  private Button enabledCheck;
  private Group group;
  /**
   * Only the starting selection of its checkbox; the current state is read from the widget.
   */
  private boolean gatherForOnlyTablesWithoutStats;
  
  public GatherStatsWizardPage() {
    this(false, false);
  }
  
  public GatherStatsWizardPage(boolean includeGatherCheck, boolean gatherForOnlyTablesWithoutStats) {
    super(TITLE);
    this.includeGatherCheck = includeGatherCheck;
    setTitle("Gather statistics for the data source");
    setDescription(TITLE);
    this.gatherForOnlyTablesWithoutStats = gatherForOnlyTablesWithoutStats;
  }

  @Override
  public void createControl(Composite parent) {
    super.setImageDescriptor(UiTools.getPNGImageDescriptor("statistics64"));
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayout(new GridLayout(1, false));
    // JFace takes the page's control from setControl, so this has to happen inside createControl.
    setControl(panel);
    
    this.enabledCheck = new Button(panel, SWT.CHECK);
    this.enabledCheck.setText("Gather statistics");
    this.enabledCheck.setSelection(false);
    this.enabledCheck.setLayoutData(new GridData(SWT.BEGINNING));
    // Ticking or clearing the master checkbox enables or disables the group and everything inside
    // it.
    this.enabledCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        UiTools.deepEnable(group,enabledCheck.getSelection());
      }
    });
    if ( !includeGatherCheck ) {
      // A hidden master checkbox is also excluded from the layout so it leaves no gap; this relies
      // on the GridData set above. It then stays unchecked, so gatherStats() returns false.
      this.enabledCheck.setVisible(false);
      ((GridData)this.enabledCheck.getLayoutData()).exclude = true;
    }
    
    this.group = new Group(panel, SWT.NONE);
    this.group.setText("Options :");
    this.group.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    this.group.setLayout(new GridLayout(2, false));

    gatherTableCardinalitiesField = new Button(group, SWT.CHECK);
    // Table statistics are on by default and column statistics are off.
    gatherTableCardinalitiesField.setSelection(true);
    
    GridData layoutData = new GridData(SWT.BEGINNING);
    // A span of 2 gives each checkbox a whole row of the two-column grid, while the label and text
    // field share the next row.
    layoutData.horizontalSpan = 2;
    gatherTableCardinalitiesField.setLayoutData(layoutData);
    gatherTableCardinalitiesField.setText("Table statistics");
    
    gatherColumnCardinalitiesField = new Button(group, SWT.CHECK);
    gatherColumnCardinalitiesField.setSelection(false);
    
    layoutData = new GridData(SWT.BEGINNING);
    layoutData.horizontalSpan = 2;
    gatherColumnCardinalitiesField.setLayoutData(layoutData);
    gatherColumnCardinalitiesField.setText("Column statistics");

    gatherForOnlyTablesWithoutStatsField = new Button(group, SWT.CHECK);
    gatherForOnlyTablesWithoutStatsField.setSelection(gatherForOnlyTablesWithoutStats);
    layoutData = new GridData(SWT.BEGINNING);
    layoutData.horizontalSpan = 2;
    gatherForOnlyTablesWithoutStatsField.setLayoutData(layoutData);
    gatherForOnlyTablesWithoutStatsField.setText("Only for tables which have no statistics yet");
    
    Label tableExcludes = new Label(group, SWT.NONE);
    tableExcludes.setText("Excluded tables");

    this.excludeTables = new Text(group, SWT.BORDER);
    this.excludeTables.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    CLabel notice = new CLabel(group, SWT.NONE);
    notice.setImage(UiTools.getPNGImage("info"));
    notice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    // The label's own text is put into the notice, and %n becomes the platform line separator.
    notice.setText(String.format(
        "Field '%s' accepts a regular expression and tables matching it, will be excluded. %n" + 
          " I.e. 'Sys.*' will exclude all the tables starting with 'Sys' prefix.", tableExcludes.getText()));
    
    // The master checkbox starts unchecked, so the group starts disabled exactly when that
    // checkbox is shown.
    UiTools.deepEnable(group,!includeGatherCheck);
    setPageComplete(true);
  }
  
  public GatherStatData getOptions() {
    // The second argument is always false here.
    return new GatherStatData(
        gatherStats(), 
        false, 
        gatherTableStats(), 
        gathetColumnStats(),
        getTableExcludes(),
        getGatherForOnlyTablesWithoutStats());
  }
  
  public boolean gatherStats() {
    return this.enabledCheck.getSelection();
  }

  public boolean gatherTableStats() {
    return gatherTableCardinalitiesField.getSelection();
  }

  public boolean gathetColumnStats() {
    return gatherColumnCardinalitiesField.getSelection();
  }

  public String getTableExcludes() {
    // Returned as typed, possibly empty; this page does not check the regular expression.
    return this.excludeTables.getText();
  }

  public boolean getGatherForOnlyTablesWithoutStats() {
    return this.gatherForOnlyTablesWithoutStatsField.getSelection();
  }

}
