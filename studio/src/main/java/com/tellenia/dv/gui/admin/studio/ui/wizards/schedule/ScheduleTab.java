/*
 * Base class for one tab of the schedule wizard, holding the queue handler and time zone choices
 * that are shared by every kind of schedule. Subclasses build their widgets in createControl and
 * may add the shared queue handler combo and time zone group through the protected helpers. Every
 * widget change calls refresh, which asks the subclass for its schedule and reports the outcome on
 * the owning wizard page. Until setWizardPage has been called, refresh does nothing.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public abstract class ScheduleTab {
    public static final String QUEUE_HANDLER_TOOLTIP = "Queue handler to execute the schedule.\nDefault: 'system' for system jobs, 'default' for other jobs.\n'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n'service' and '<total>' cannot be specified for system jobs";
    /**
     * Display name of the entry chosen when no known time zone matches the requested one; the
     * wizard page maps this name to a null zone.
     */
    public static final String DEFAUL_TIMEZONE_NAME = "";

    /**
     * Handlers offered in the combo; validateQueueHandler checks whether "system" is among them to
     * decide if "system" may be entered.
     */
    private final List<String> queueHandlers = new ArrayList<>();
    protected Combo queueHandlerCombo;
    protected String queueHandler;

    /**
     * Maps display names to zone values; its iteration order is the order of the combo items.
     */
    private LinkedHashMap<String, String> nameToTimeZone;
    protected Combo timeZoneCombo;
    protected String timezoneName;

    protected Button adjustForDaylightCheckbox;
    protected boolean isAdjustForDaylight;

    protected WizardPage page;
    protected SelectionListener refreshListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            refresh();
        }
    };

    private String tabName;

    /**
     * The display name is found by reverse lookup on the map values, taking the first match. For
     * example, with {"UTC" -> "Etc/UTC"} and timezone "Etc/UTC", timezoneName becomes "UTC".
     * Objects.equal accepts nulls, so a null timezone matches an entry whose value is null.
     */
    public ScheduleTab(final String tabName, String queueHandler, List<String> inputQueueHandlers,
            LinkedHashMap<String, String> nameToTimeZone, String timezone) {
        this.tabName = tabName;
        this.queueHandler = queueHandler;
        this.queueHandlers.addAll(inputQueueHandlers);
        // Starts as true; the checkbox built from it is disabled, so the user cannot change it.
        this.isAdjustForDaylight = true;
        this.nameToTimeZone = nameToTimeZone;
        this.timezoneName = nameToTimeZone.entrySet().stream().filter(e -> Objects.equal(e.getValue(), timezone))
                .findFirst().map(Map.Entry::getKey).orElseGet(() -> DEFAUL_TIMEZONE_NAME);
        // Use the default name if no time zone matches
    }

    abstract public void createControl(Composite container);

    public String getName() {
        return tabName;
    }

    /**
     * @return A job schedule based upon the job schedule type selected.
     * @throws IllegalArgumentException (useful for displaying messages in the UI)
     *         when necessary information to create the schedule are not fully
     *         provided.
     */
    abstract public ScheduleDescription getSchedule() throws IllegalArgumentException;

    /**
     * @return Returns if a schedule should be Enable
     */
    abstract public boolean isScheduleEnabled();

    /**
     * Reads the time zone combo, so the time zone group must already be built; a text that is not
     * a map key gives null.
     */
    public String getTimeZone() {
        return this.nameToTimeZone.get(timeZoneCombo.getText());
    }

    public String getQueueHandler() {
        String selectedHandler = queueHandlerCombo.getText();
        // Blank text means no handler was chosen and is reported as null.
        return selectedHandler.isEmpty() ? null : selectedHandler;
    }

    /**
     * Does nothing until the combo exists. "service" and "<total>" are always rejected, ignoring
     * case. "system" is rejected only when it is not in the offered list. For example, with
     * handlers ["default"], typing "SYSTEM" throws an error that quotes "system".
     */
    protected void validateQueueHandler() throws IllegalArgumentException {
        if (queueHandlerCombo == null)
            return;
        String value = queueHandlerCombo.getText();
        if ("service".equalsIgnoreCase(value)
                || "<total>".equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("\"" + value.toLowerCase()
                    + "\" value cannot be specified as a queue handler name as this is special name");
        } else if (!queueHandlers.contains("system")
                && "system".equalsIgnoreCase(value))
            throw new IllegalArgumentException("\"" + value.toLowerCase()
                    + "\" value cannot be specified as a queue handler for schedules of custom jobs");
    }

    protected void addQueueHandlerCombo(Composite container) {
        // Plain DROP_DOWN keeps the combo editable, so a handler name not in the list can be typed
        // in.
        this.queueHandlerCombo = new Combo(container, SWT.DROP_DOWN);
        queueHandlerCombo.setToolTipText(QUEUE_HANDLER_TOOLTIP);
        String[] items = queueHandlers.toArray(new String[queueHandlers.size()]);
        int defaultIndex = queueHandlers.indexOf(queueHandler);
        queueHandlerCombo.setItems(items);
        // A preset handler that is missing from the list is shown as free text; otherwise its list
        // position is selected.
        if (defaultIndex == -1 && queueHandler != null) {
            queueHandlerCombo.setText(queueHandler);
        } else {
            queueHandlerCombo.select(defaultIndex);
        }
        GridData data = new GridData();
        data.widthHint = 180;
        queueHandlerCombo.setLayoutData(data);
        // Modify fires on typing as well as on picking an item, so the page message is updated on
        // every keystroke.
        queueHandlerCombo.addListener(SWT.Modify, e -> refresh());
    }

    protected void createTimeZoneSettingsGroup(Composite container) {
        Group group = new Group(container, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        group.setLayoutData(layoutData);
        group.setLayout(new GridLayout(2, false));
        group.setText("Time Zone settings");
        Label label = new Label(group, SWT.NONE);
        label.setText("Time Zone: ");
        timeZoneCombo = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
        String[] items = nameToTimeZone.keySet().toArray(new String[nameToTimeZone.size()]);
        timeZoneCombo.setItems(items);
        //Select the default timezone
        int index = 0;
        // The containsKey guard makes sure the loop stops on a match; when the name is absent, no
        // item is selected.
        if (nameToTimeZone.containsKey(timezoneName)) {
            for (String name : nameToTimeZone.keySet()) {
                if (name.equals(timezoneName)) {
                    timeZoneCombo.select(index);
                    break;
                }
                index++;
            }
        }
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        timeZoneCombo.setLayoutData(layoutData);
        // The combo is read-only, so Modify here only fires when the user picks an item.
        timeZoneCombo.addListener(SWT.Modify, e -> refresh());

        adjustForDaylightCheckbox = new Button(group, SWT.CHECK);
        adjustForDaylightCheckbox.setSelection(isAdjustForDaylight);
        // Disabled: the checkbox only shows isAdjustForDaylight.
        adjustForDaylightCheckbox.setEnabled(false);
        adjustForDaylightCheckbox.setText("Automatically adjust for Daylight Saving Time");
        adjustForDaylightCheckbox.addSelectionListener(refreshListener);
        adjustForDaylightCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false, 2, 1));
    }

    /**
     * A successful getSchedule clears the error, marks the page complete and shows the schedule's
     * text as the message. An IllegalArgumentException shows its message as the error and blocks
     * the page. Any other exception propagates to the caller.
     */
    public void refresh() {
        if (page != null) {
            try {
                ScheduleDescription schedule = getSchedule();
                page.setErrorMessage(null);
                page.setPageComplete(true);
                page.setMessage(schedule.toString());
            } catch (IllegalArgumentException ex) {
                page.setErrorMessage(ex.getMessage());
                page.setPageComplete(false);
            }
        }
    }

    /**
     * Called from ScheduleWizardPage.addTab.
     */
    protected void setWizardPage(WizardPage page) {
        this.page = page;
    }

}
