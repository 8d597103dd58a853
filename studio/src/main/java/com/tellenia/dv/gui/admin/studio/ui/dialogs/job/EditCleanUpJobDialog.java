/*
 * Dialog that edits a cleanup job's settings. The constructor loads values from the backend into
 * an EditCleanUpJobModel. createDialogArea then builds only the groups that match what was loaded,
 * and initControls copies the model into the widgets. Which values are loaded depends on the job
 * id: id 7 loads nothing, id 1 loads the server's default days and stages to keep, and any other
 * job loads its day-of-month and frequency properties. Widget listeners write each change straight
 * back into the model, which callers read through getModel, along with the advanced form from
 * getAdvancedJobForm.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.CleanUpJob;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.ServerPreferencesService;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.CollapsibleDialogPanel;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class EditCleanUpJobDialog extends TitleAreaDialog {
    /**
     * Upper bound of the stages-to-keep spinner; MAX_DAYS_TO_KEEP bounds the days spinner the same
     * way.
     */
    private static final int MAX_STAGES_TO_KEEP = 10;

    private static final int MAX_DAYS_TO_KEEP = 31;

    /**
     * Holds the edited values. A null dayOfMonth or frequency makes
     * createCleanEntriesOlderThanGroup or createFrequencyGroup skip its group.
     */
    private EditCleanUpJobModel model = new EditCleanUpJobModel();

    private CleanUpJob job;

    private JobService jobService;

    private ServerPreferencesService prefService;

    private Button btnOneDay;

    private Button btnTwoDays;

    private Button btnThreeDays;

    private Button btnFourDays;

    private Button btnOtherValue;

    private Spinner numberOfDaysSpinner;

    private Spinner frequencySpinner;
    private Spinner daysToKeepSpinner;
    private Spinner stagesToKeepSpinner;

    private AdvancedJobForm advancedJobForm;

    /**
     * Shared by the four fixed radio buttons and the other-value spinner. A button passes its
     * stored negative day count (-1 to -4), the spinner passes its positive value, and
     * refreshDayOfMonth turns both into a negative number. The last step keeps the spinner
     * editable only while the other-value radio is selected, so picking a fixed button disables
     * it.
     */
    protected SelectionListener listenerDays = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (e.getSource() instanceof Button) {
                Button source = (Button)e.getSource();
                refreshDayOfMonth(Integer.valueOf(source.getData().toString()));
            } else if (e.getSource() instanceof Spinner) {
                Spinner source = (Spinner)e.getSource();
                refreshDayOfMonth(source.getSelection());
            }
            numberOfDaysSpinner.setEnabled(btnOtherValue.getSelection());
        }
    };

    /**
     * Field-injected, so it is set only after the constructor returns; it is first used in
     * createDialogArea.
     */
    @Inject private IHelpService helpService;

    /**
     * Reads the backend services and fills the model before any widget exists; a BackEndException
     * from the property lookups stops construction.
     */
    @Inject
    public EditCleanUpJobDialog(@Named("activeShell") Shell parentShell, CleanUpJob job, IBackEnd backEnd)
            throws BackEndException {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.MIN | SWT.TITLE);
        prefService = backEnd.getServerPreferencesService();
        jobService = backEnd.getJobService();
        this.job = job;
        updateModel();
    }

    /**
     * Chooses which settings to load by job id. The two early returns leave the other groups'
     * model fields null, so their controls are never built for those jobs.
     */
    private void updateModel() throws BackEndException {
        if (isCleanInvalidIndexesTaskCleanUpJob()) { // do nothing
            return;
        }
        if (isCleanStaleReplicatorTablesTaskCleanUpJob()) {
            updateKeepGroupProperty();
            return;
        }
        updateCleanEntriesOlderThanGroupProperty();
        updateFrequencyGroupProperty();
    }

    private void updateKeepGroupProperty() throws BackEndException {
        // These are the server's default preference values, not values stored on the job itself.
        int daysToKeep = prefService.getIntDefaultPreferenceValue("CLEANER_DAYS_TO_KEEP");
        int stagesToKeep = prefService.getIntDefaultPreferenceValue("CLEANER_STAGES_TO_KEEP");

        model.setDaysToKeep(daysToKeep);
        model.setStagesToKeep(stagesToKeep);
    }

    private void updateFrequencyGroupProperty() throws BackEndException {
        // A missing property leaves frequency null and hides the frequency group; a non-numeric
        // value is rethrown as a BackEndException.
        String frequency = jobService.getJobProperty(job.getId(), EditCleanUpJobModel.Properties.FREQUENCY.name());
        if (frequency != null) {
            try {
                Integer freqInteger = Integer.valueOf(frequency);
                model.setFrequency(freqInteger);

            } catch (NumberFormatException e) {
                throw new BackEndException("Failed to fetch frequency.", e);
            }
        }
    }

    private void updateCleanEntriesOlderThanGroupProperty() throws BackEndException {
        String fieldType =
                jobService.getJobProperty(job.getId(), EditCleanUpJobModel.Properties.CALENDAR_FIELD_TYPE.name());
        String fieldValue =
                jobService.getJobProperty(job.getId(), EditCleanUpJobModel.Properties.CALENDAR_FIELD_VALUE.name());
        // Only a DAY_OF_MONTH field type sets the model; any other type, or none, leaves
        // dayOfMonth null and the older-than group is not shown. initControls accepts either sign
        // of the stored value, since it flips negatives before matching.
        if (EditCleanUpJobModel.Fields.DAY_OF_MONTH.name().equals(fieldType)) {
            model.setDayOfMonth(Integer.valueOf(fieldValue));
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Registers help for this dialog before any controls are built.
        helpService.handleDialogHelpEvent(this);
        setTitleImage(UiTools.getPNGImage("clear-64"));

        Composite area = (Composite)super.createDialogArea(parent);
        setTitle("Edit cleanup job");
        setMessage("This dialog allows you to edit a cleanup job's parameters");

        // The groups are added in this order below the title area, and each create method may add
        // nothing. initControls must run last because it writes into the buttons and spinners
        // created above.
        createCleanEntriesOlderThanGroup(area);
        createKeepGroup(area);
        createFrequencyGroup(area);
        createAdvancedOptionsPanel(area);
        initControls();

        return area;
    }

    private void createCleanEntriesOlderThanGroup(Composite area) {
        // Null check: the group is built only when the job had a DAY_OF_MONTH property.
        if (!(model.getDayOfMonth() instanceof Integer)) {
            return;
        }
        Composite container = new Composite(area, SWT.NULL);
        container.setLayout(new GridLayout(1, true));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Group grpDayOfMonth = new Group(container, SWT.SHADOW_IN);
        grpDayOfMonth.setLayout(new GridLayout(6, true));
        grpDayOfMonth.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        GridData layoutData;
        layoutData = new GridData();

        Label label = new Label(grpDayOfMonth, SWT.NONE);
        label.setText("Clean entries older than:");
        // The label spans all six grid columns, so the five radios and the spinner share the next
        // row.
        layoutData.horizontalSpan = 6;
        label.setLayoutData(layoutData);

        btnOneDay = new Button(grpDayOfMonth, SWT.RADIO);
        btnOneDay.setText("One day");
        // Each fixed choice stores its day count as a negative Integer, which listenerDays reads
        // back through getData.
        btnOneDay.setData(Integer.valueOf(-1));
        btnOneDay.addSelectionListener(listenerDays);

        btnTwoDays = new Button(grpDayOfMonth, SWT.RADIO);
        btnTwoDays.setText("Two days");
        btnTwoDays.setData(Integer.valueOf(-2));
        btnTwoDays.addSelectionListener(listenerDays);

        btnThreeDays = new Button(grpDayOfMonth, SWT.RADIO);
        btnThreeDays.setText("Three days");
        btnThreeDays.setData(Integer.valueOf(-3));
        btnThreeDays.addSelectionListener(listenerDays);

        btnFourDays = new Button(grpDayOfMonth, SWT.RADIO);
        btnFourDays.setText("Four days");
        btnFourDays.setData(Integer.valueOf(-4));
        btnFourDays.addSelectionListener(listenerDays);

        btnOtherValue = new Button(grpDayOfMonth, SWT.RADIO);
        btnOtherValue.setText("Other value: ");
        // Radio buttons also fire a selection event when they lose their selection. The check
        // below therefore reacts only when this radio becomes selected, and then takes the
        // spinner's current value as the day count.
        btnOtherValue.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (((Button)e.getSource()).getSelection()) {
                    numberOfDaysSpinner.setEnabled(true);
                    refreshDayOfMonth(numberOfDaysSpinner.getSelection());
                }
            }
        });

        numberOfDaysSpinner = new Spinner(grpDayOfMonth, SWT.NONE);
        // Starts at 5, the first count not covered by a fixed button, and stays disabled until the
        // other-value radio is chosen.
        numberOfDaysSpinner.setSelection(5);
        numberOfDaysSpinner.setMinimum(1);
        numberOfDaysSpinner.setEnabled(false);
        numberOfDaysSpinner.addSelectionListener(listenerDays);
    }

    private void createFrequencyGroup(Composite area) {
        // Null check: a job without a FREQUENCY property gets no frequency group, and
        // frequencySpinner stays null.
        if (model.getFrequency() instanceof Integer) {
            Group grpFrequency = new Group(area, SWT.SHADOW_IN);
            grpFrequency.setLayout(new GridLayout(2, false));
            grpFrequency.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

            Label label = new Label(grpFrequency, SWT.NONE);
            label.setText("How often the optimization is used in different queries: ");

            frequencySpinner = new Spinner(grpFrequency, SWT.NONE);

            // SWT spinners default to a range of 0 to 100, so with this minimum the frequency can
            // be 1 to 100.
            frequencySpinner.setMinimum(1);
            frequencySpinner.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    model.setFrequency(frequencySpinner.getSelection());
                }
            });
        }
    }

    private void createKeepGroup(Composite area) {
        // Only the job with id 1 gets this group, matching the branch in updateModel that loads
        // its two values.
        if (!isCleanStaleReplicatorTablesTaskCleanUpJob()) {
            return;
        }

        Group keepGroup = new Group(area, SWT.SHADOW_IN);
        keepGroup.setLayout(new GridLayout(2, false));

        keepGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        Label label = new Label(keepGroup, SWT.NONE);
        label.setText("How long to keep redundant stages (days):");
        label.setToolTipText("Any stale materialized tables in Analytical Storage, that were created less than the specified number of days ago, will be kept.");

        daysToKeepSpinner = new Spinner(keepGroup, SWT.NONE);
        // SWT clamps setSelection to the spinner's range, so a preference value above 31 would be
        // shown as 31.
        daysToKeepSpinner.setMinimum(0);
        daysToKeepSpinner.setMaximum(MAX_DAYS_TO_KEEP);
        daysToKeepSpinner.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                model.setDaysToKeep(daysToKeepSpinner.getSelection());
            }
        });

        label = new Label(keepGroup, SWT.NONE);
        label.setText("Materialized table stages to keep:");
        label.setToolTipText("Any stale materialized tables in Analytical Storage, that are the specified number behind the recent stage number, will be kept.");

        stagesToKeepSpinner = new Spinner(keepGroup, SWT.NONE);
        stagesToKeepSpinner.setMinimum(0);
        // Same rule for stages: the allowed range is 0 to MAX_STAGES_TO_KEEP, that is 0 to 10.
        stagesToKeepSpinner.setMaximum(MAX_STAGES_TO_KEEP);
        stagesToKeepSpinner.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                model.setStagesToKeep(stagesToKeepSpinner.getSelection());
            }
        });
    }

    private boolean isCleanStaleReplicatorTablesTaskCleanUpJob() {
        // Compares the job id only; a null job never matches.
        return job != null && job.getId() == 1L;
    }

    private boolean isCleanInvalidIndexesTaskCleanUpJob() {
        return job != null && job.getId() == 7L;
    }

    private void initControls() {
        // A negative value such as -6 is flipped to 6 and falls to the default branch, which
        // selects the other-value radio and shows 6 in the spinner. A value of -3 becomes 3 and
        // selects the three-day radio.
        Integer dayOfMonth = model.getDayOfMonth();
        if (dayOfMonth instanceof Integer && dayOfMonth != 0) {
            dayOfMonth = dayOfMonth < 0 ? dayOfMonth *= -1 : dayOfMonth;
            switch (dayOfMonth) {
            case 1:
                btnOneDay.setSelection(true);
                break;
            case 2:
                btnTwoDays.setSelection(true);
                break;
            case 3:
                btnThreeDays.setSelection(true);
                break;
            case 4:
                btnFourDays.setSelection(true);
                break;
            default:
                btnOtherValue.setSelection(true);
                numberOfDaysSpinner.setEnabled(true);
                numberOfDaysSpinner.setSelection(dayOfMonth);
            }
        } else if (btnOneDay != null) {
            btnOneDay.setSelection(true);
        }
        // Each remaining spinner was created exactly when its model value was loaded, so these
        // null checks also skip spinners that do not exist.
        if (model.getFrequency() instanceof Integer) {
            frequencySpinner.setSelection(model.getFrequency());
        }
        if (model.getDaysToKeep() instanceof Integer) {
            daysToKeepSpinner.setSelection(model.getDaysToKeep());
        }
        if (model.getStagesToKeep() instanceof Integer) {
            stagesToKeepSpinner.setSelection(model.getStagesToKeep());
        }
    }

    private void refreshDayOfMonth(Integer number) {
        // The day of month is stored as a negative value: the number of days back.
        if (number > 0) {
            // Example: a spinner value of 6 becomes -6. Button values are already negative and
            // pass through unchanged, and 0 stays 0.
            number *= -1;
        }
        model.setDayOfMonth(number);
    }

    /**
     * Returns the live model that the listeners update, so after the dialog closes it holds the
     * user's edits.
     */
    public EditCleanUpJobModel getModel() {
        return model;
    }

    /**
     * Only the field is replaced; widgets already built are not refreshed from the new model.
     */
    public void setModel(EditCleanUpJobModel model) {
        this.model = model;
    }

    private void createAdvancedOptionsPanel(Composite container) {
        // renderControls fills the panel with an AdvancedJobForm seeded from the job's
        // parallel-run, retry, delay and timeout settings. advancedJobForm stays null until that
        // method runs.
        CollapsibleDialogPanel advancedPanel = new CollapsibleDialogPanel(this, container) {

            @Override
            protected void renderControls(Composite panel) {
                panel.setLayout(new GridLayout());
                advancedJobForm = new AdvancedJobForm(panel);

                advancedJobForm.setParallelRunsAllowed(job.getParallelRunsAllowed());
                advancedJobForm.setRetryCounter(job.getRetryCounter());
                advancedJobForm.setRetryDelay(job.getRetryDelay());
                advancedJobForm.setRunTimeOut(job.getRunTimeOut());
                // The form's enabled flag is the inverse of the job's disabled flag.
                advancedJobForm.setEnabled(!job.disabled());

            }
        };
        advancedPanel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
    }

    /**
     * Can be null if the advanced panel's controls have not been rendered.
     */
    public AdvancedJobForm getAdvancedJobForm() {
        return advancedJobForm;
    }

    @Override
    protected Point getInitialSize() {
        Point initialSize = super.getInitialSize();
        // Widens the computed default size by 100 pixels and keeps its height.
        return new Point(initialSize.x + 100, initialSize.y);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Edit cleanup job");
    }
}
