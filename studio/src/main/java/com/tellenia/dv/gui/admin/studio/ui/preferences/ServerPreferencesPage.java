/*
 * Shows and edits server-side preferences on a JFace preference page: JDBC session options, system
 * cleaner limits, an SQL job run timeout and whether a UTC offset is shown. createControl lets the
 * superclass build the widgets through createContents. initValues then reads the current values
 * from the backend's ServerPreferencesService into those widgets, and the page stays disabled
 * unless that read succeeds. performDefaults resets the widgets to fixed values locally. performOk
 * writes them back: the session options go as one map through updatePreferences, and the cleaner
 * and timeout values go through setDefaultValue one key at a time.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.ServerPreferencesService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ServerPreferencesPage extends PreferencePage {

    /**
     * Upper bound of stagesToKeepSpinner; Spinner.setSelection clamps a larger server value into
     * range, so a stored 15 is shown as 10 and is saved back as 10.
     */
    private static final int MAX_STAGES_TO_KEEP=10;
    /**
     * Upper bound of daysToKeepSpinner, with the same clamping: a stored 45 is shown and later
     * saved as 31.
     */
    private static final int MAX_DAYS_TO_KEEP=31;
    
    /**
     * Guards performOk: stays false until initValues has loaded the values, so saving a page whose
     * controls were never built or filled sends nothing to the server.
     */
    private boolean possiblyUpdated = false;

    private Button ansiQuotedField;

    private Button setCacheModeField;

    private Button showPlanField;

    private Button partialResultsField;

    private Combo autoCommitField;

    private Text fetchSizeField;

    @Inject
    IBackEnd backEnd;
    
    @Inject
    private EModelService modelService;
    
    @Inject
    private MApplication application;

    /**
     * Parent of every group on the page; setEnabled walks it to enable or disable all input
     * controls at once.
     */
    private Composite container;

    private Spinner daysToKeepSpinner;

    private Spinner stagesToKeepSpinner;

    private Button showUTCOffsetButton;

    private Label runTimeoutLabel;

    private Spinner runTimeoutSpinner;

    @Inject
    public ServerPreferencesPage() {

        super("Server preferences");
        setImageDescriptor(UiTools.getPNGImageDescriptor("preferences"));
    }

    @Override
    protected Control createContents(Composite parent) {

        container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(1, false));

        // Called from super.createControl; the groups are stacked top to bottom in a single-column
        // grid in this order, and the last two reach the container through the field, so it must
        // be assigned first.
        createCleanerOptions(container);
        createConnectionGroup(container);
        createSqlJobsGroup();
        createTimeZoneGroup();
        return parent;
    }

    private void createSqlJobsGroup() {

        Group sqlJobsGrp = new Group(container, SWT.NONE);
        sqlJobsGrp.setText("SQL jobs");
        sqlJobsGrp.setLayout(new GridLayout(2, false));
        sqlJobsGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        runTimeoutLabel = new Label(sqlJobsGrp, SWT.NONE);
        runTimeoutLabel.setText("Run timeout (minutes)");
        runTimeoutLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Minutes, from 0 upward; the value is loaded and saved under the JOB_RUN_TIMEOUT default
        // key, not through the preference map.
        runTimeoutSpinner = new Spinner(sqlJobsGrp, SWT.BORDER);
        runTimeoutSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        runTimeoutSpinner.setMinimum(0);
        runTimeoutSpinner.setMaximum(Integer.MAX_VALUE - 2);
    }

    private void createTimeZoneGroup() {

        Group timezoneGrp = new Group(container, SWT.NONE);
        timezoneGrp.setText("Timezone settings");
        timezoneGrp.setLayout(new GridLayout(1, false));
        timezoneGrp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        showUTCOffsetButton = new Button(timezoneGrp, SWT.CHECK);
        showUTCOffsetButton.setText("Show timezone offset. (e.g. UTC+1)");
        // Makes a backend call while the controls are being built, outside the error handling in
        // initValues, so a failure here only leaves the timezone unknown.
        String timezone;
        try {
            timezone = getTimezone();
        } catch (RuntimeException e) {
            timezone = null;
        }
        Label timezoneLabel = new Label(timezoneGrp, SWT.NONE);
        // A null timezone, whether the server reported none or the call failed, is shown as N/A.
        timezoneLabel.setText("Server timezone: " + (timezone == null ? "N/A" : timezone));
        timezoneLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    }

    private void createCleanerOptions(Composite parent) {

        Group connectionGroup = new Group(parent, SWT.NONE);
        connectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        connectionGroup.setLayout(new GridLayout(2, false));
        connectionGroup.setText("System cleaner");
        connectionGroup.setToolTipText("Configure default cleaner job settings");

        Label stagesToKeep = new Label(connectionGroup, SWT.NONE);
        stagesToKeep.setText("Materialized table stages to keep");
        stagesToKeep.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Read and written as the CLEANER_STAGES_TO_KEEP default value rather than through the
        // preference map; the days spinner below works the same way with CLEANER_DAYS_TO_KEEP.
        stagesToKeepSpinner = new Spinner(connectionGroup, SWT.BORDER);
        stagesToKeepSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        stagesToKeepSpinner.setMinimum(0);
        stagesToKeepSpinner.setMaximum(MAX_STAGES_TO_KEEP);

        Label daysToKeep = new Label(connectionGroup, SWT.NONE);
        daysToKeep.setText("How long to keep redundant stages (days)");
        daysToKeep.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        daysToKeepSpinner = new Spinner(connectionGroup, SWT.BORDER);
        daysToKeepSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        daysToKeepSpinner.setMinimum(0);
        daysToKeepSpinner.setMaximum(MAX_DAYS_TO_KEEP);

    }

    private void createConnectionGroup(Composite parent) {

        Group connectionGroup = new Group(parent, SWT.NONE);
        connectionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        connectionGroup.setLayout(new GridLayout(2, false));
        connectionGroup.setText("JDBC connection");
        connectionGroup.setToolTipText("Options set for each SQL editor session");

        Label fetchSizeLabel = new Label(connectionGroup, SWT.NONE);
        fetchSizeLabel.setText("Fetch size:");
        fetchSizeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Free text sent back exactly as typed; initValues fills it from the fetchSize entry.
        fetchSizeField = new Text(connectionGroup, SWT.BORDER);
        fetchSizeField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label autoCommitLabel = new Label(connectionGroup, SWT.NONE);
        autoCommitLabel.setText("Auto commit transactions:");
        autoCommitLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // READ_ONLY limits the choice to these three items, whose text is both matched against and
        // sent as autoCommitTxn, so the strings must equal the server's values.
        autoCommitField = new Combo(connectionGroup, SWT.READ_ONLY);
        autoCommitField.setItems(new String[] { "DETECT", "ON", "OFF" });
        autoCommitField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        ansiQuotedField = new Button(connectionGroup, SWT.CHECK);
        ansiQuotedField.setText("Ansi quoted ids");
        ansiQuotedField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        setCacheModeField = new Button(connectionGroup, SWT.CHECK);
        setCacheModeField.setText("Set result cache mode");
        setCacheModeField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        showPlanField = new Button(connectionGroup, SWT.CHECK);
        showPlanField.setText("Show plan");
        showPlanField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        partialResultsField = new Button(connectionGroup, SWT.CHECK);
        partialResultsField.setText("Partial results mode");
        partialResultsField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    }

    @Override
    public void createControl(Composite parent) {

        // super.createControl builds the page body through createContents and also the Defaults
        // and Apply buttons; initValues must run after it because setEnabled touches the container
        // and both buttons.
        super.createControl(parent);
        initValues();
    }

    private void initValues() {

        // Everything starts disabled, so nothing can be edited or applied while the load runs or
        // after it fails.
        setEnabled(false);
        boolean success = UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {

                ServerPreferencesService prefService = backEnd.getServerPreferencesService();
                Map<String, String> prefs = prefService.getPreferences();
                // Boolean.valueOf gives false for a missing key or any text other than true (in
                // any case), so absent flags show as unchecked.
                ansiQuotedField.setSelection(Boolean.valueOf(prefs.get("ansiQuotedIdentifiers")));
                setCacheModeField.setSelection(Boolean.valueOf(prefs.get("resultSetCacheMode")));
                showPlanField.setSelection(Boolean.valueOf(prefs.get("showPlan")));
                partialResultsField.setSelection(Boolean.valueOf(prefs.get("partialResultsMode")));
                fetchSizeField.setText(prefs.get("fetchSize"));
                String autoCommitTxn = prefs.get("autoCommitTxn");
                // Exact, case-sensitive match against the combo items: OFF selects index 2, while
                // an unknown or missing value leaves no selection, and performOk then leaves
                // autoCommitTxn out.
                for (int i=0;i<autoCommitField.getItemCount();i++) {
                    if (autoCommitField.getItem(i).equals(autoCommitTxn)) {
                        autoCommitField.select(i);
                        break;
                    }
                }

                // Integer values come from a separate default-value lookup on the service, not
                // from the prefs map read above.
                int daysToKeep = prefService.getIntDefaultPreferenceValue("CLEANER_DAYS_TO_KEEP");
                int stagesToKeep = prefService.getIntDefaultPreferenceValue("CLEANER_STAGES_TO_KEEP");
                daysToKeepSpinner.setSelection(daysToKeep);
                stagesToKeepSpinner.setSelection(stagesToKeep);

                int runTimeout = prefService.getIntDefaultPreferenceValue("JOB_RUN_TIMEOUT");
                runTimeoutSpinner.setSelection(runTimeout);
                showUTCOffsetButton.setSelection(Boolean.valueOf(prefs.get("showUTCOffset")));
                
            }
        }, "Can`t fetch data.", () -> ServerVersion.getServerVersion(backEnd));

        // Only a successful load enables the page and sets possiblyUpdated.
        if (success) {
            setEnabled(true);
            possiblyUpdated = true;
        }

    }

    /**
     * Switches every control in the container together with the Defaults and Apply buttons, which
     * exist only after super.createControl.
     */
    private void setEnabled(boolean enabled) {

        UiTools.deepEnable(container, enabled);
        getDefaultsButton().setEnabled(enabled);
        getApplyButton().setEnabled(enabled);
    }

    /**
     * Fetches the whole preference map on each call just to read timezone; it is called both when
     * the timezone group is built and on every save.
     */
    private String getTimezone() {

        Map<String, String> prefs = backEnd.getServerPreferencesService().getPreferences();
        return prefs.get("timezone");

    }

    @Override
    protected void performDefaults() {

        // Restores fixed client-side values without contacting the server, e.g. fetch size 2048
        // and autoCommit DETECT at index 0, and sets possiblyUpdated so the next performOk sends
        // them.
        ansiQuotedField.setSelection(true);
        setCacheModeField.setSelection(false);
        showPlanField.setSelection(true);
        partialResultsField.setSelection(false);
        fetchSizeField.setText("2048");
        autoCommitField.select(0);
        possiblyUpdated = true;
        stagesToKeepSpinner.setSelection(0);
        daysToKeepSpinner.setSelection(0);
        showUTCOffsetButton.setSelection(false);
        runTimeoutSpinner.setSelection(0);
        super.performDefaults();
    }

    @Override
    public boolean performOk() {

        // When the page never loaded and defaults were never pressed, nothing is sent and only the
        // superclass result is returned.
        if (possiblyUpdated) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {

                    Map<String, String> prefs = new HashMap<>();
                    prefs.put("ansiQuotedIdentifiers", String.valueOf(ansiQuotedField.getSelection()));
                    prefs.put("resultSetCacheMode", String.valueOf(setCacheModeField.getSelection()));
                    prefs.put("showPlan", String.valueOf(showPlanField.getSelection()));
                    prefs.put("partialResultsMode", String.valueOf(partialResultsField.getSelection()));
                    prefs.put("fetchSize", String.valueOf(fetchSizeField.getText()));
                    prefs.put("showUTCOffset", String.valueOf(showUTCOffsetButton.getSelection()));
                    // Read before any write, so if fetching the timezone fails nothing is saved;
                    // the text passed on joins the server timezone and
                    // DateFormatUtil.getUTCOffset() with a space.
                    String timezone = getTimezone() + " " + DateFormatUtil.getUTCOffset();
                    UiTools.showTimezoneToolControl(showUTCOffsetButton.getSelection(), timezone, application, modelService);
                    // An index of -1 means nothing is selected, which happens when the loaded
                    // value matched none of the items.
                    if (autoCommitField.getSelectionIndex() > -1) {
                        prefs.put("autoCommitTxn", autoCommitField.getItem(autoCommitField.getSelectionIndex()));
                    }

                    ServerPreferencesService prefService = backEnd.getServerPreferencesService();
                    // The map goes to the server in one call; each spinner value is then written
                    // in its own setDefaultValue call as a decimal string, so 7 days is sent as 7.
                    prefService.updatePreferences(prefs);
                    prefService.setDefaultValue("CLEANER_DAYS_TO_KEEP", String.valueOf(daysToKeepSpinner.getSelection()));
                    prefService.setDefaultValue("CLEANER_STAGES_TO_KEEP",
                        String.valueOf(stagesToKeepSpinner.getSelection()));
                    prefService.setDefaultValue("JOB_RUN_TIMEOUT", String.valueOf(runTimeoutSpinner.getSelection()));
                }
            }, "Can`t save server preferences.", () -> ServerVersion.getServerVersion(backEnd));
        }
        return super.performOk();
    }

}
