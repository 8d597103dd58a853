/*
 * Offers a wizard tab for a job schedule that fires on chosen weekdays at one time of day, and
 * turns the choices into a cron expression. The constructor only stores the starting time, day
 * list and enabled flag. createControl copies these into a time picker, one checkbox per weekday
 * and an enable checkbox. From then on getSchedule, isScheduleEnabled and getSelectedDays read the
 * widgets rather than the fields, so they need createControl to have run first. The time zone and
 * queue handler controls come from inherited helpers.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class WeeklyScheduleTab extends ScheduleTab {

  private int sec;
  private int minutes;
  private int hours;
  /**
   * Comma-separated three-letter English day codes such as "MON,WED", matched case-insensitively;
   * null or empty leaves every day unchecked.
   */
  private String days;
  private boolean scheduleEnabled;
  private List<Button> checks;
  private DateTime timePicker;
  private Button scheduleEnabledCheck;

  public WeeklyScheduleTab(
      List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
    // Defaults to 12:00:00 with no day checked and the schedule enabled, plus empty queue handler
    // and time zone names.
    this(0, 0, 12, null, true, "", inputQueueHandlers, inputNameToTimezone, "");
  }

  public WeeklyScheduleTab(
      int sec,
      int minutes,
      int hours,
      String days,
      boolean scheduleEnabled,
      String queueHandler,
      List<String> inputQueueHandlers,
      LinkedHashMap<String, String> inputNameToTimezone,
      String timezoneName) {
    super(
        "Run weekly",
        queueHandler,
        inputQueueHandlers, inputNameToTimezone, timezoneName);
    this.sec = sec;
    this.minutes = minutes;
    this.hours = hours;
    this.days = days;
    this.scheduleEnabled = scheduleEnabled;
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(2, false));

    Label titleLabel = new Label(container, SWT.NONE);
    titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    titleLabel.setText("Add a schedule that starts weekly");

    Label infoLabel = new Label(container, SWT.NONE);
    infoLabel.setText("Start job at:");

    timePicker = new DateTime(container, SWT.BORDER | SWT.TIME);


    checks = new ArrayList<>();

    Group grpEvery = new Group(container, SWT.NONE);
    grpEvery.setText("Every:");
    grpEvery.setLayout(new GridLayout(3, false));
    grpEvery.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    List<String> daysList = new ArrayList<>();
    if ( days != null && !days.isEmpty() ) {
      // Entries are uppercased but not trimmed, so "mon,wed" matches Monday and Wednesday, while "
      // wed" with a leading space matches nothing.
      daysList.addAll(Arrays.asList(days.toUpperCase().split(",")));
    }
    // index 0 of the weekday names is empty, so start at 1
    for(int i = 1; i < DateFormatSymbols.getInstance(new Locale("en", "US")).getWeekdays().length; i++) {
      // The fixed en-US locale keeps the labels English on any system. getSelectedDays relies on
      // this when it cuts each label to a code such as SUN or MON. The boxes appear from Sunday to
      // Saturday.
      String day = DateFormatSymbols.getInstance(new Locale("en", "US")).getWeekdays()[i];

      Button btnCheckButton = new Button(grpEvery, SWT.CHECK);
      btnCheckButton.setText(day);
      // A box is preselected when the first three letters of its label, e.g. "Tuesday" -> "TUE",
      // appear in the parsed list.
      btnCheckButton.setSelection(daysList.contains(day.substring(0,3).toUpperCase()));
      btnCheckButton.addSelectionListener(refreshListener);
      checks.add(btnCheckButton);
    }

    timePicker.setTime(hours, minutes, sec);
    timePicker.addSelectionListener(refreshListener);

    createTimeZoneSettingsGroup(container);

    Label queueHandlerLabel = new Label(container, SWT.NONE);
    queueHandlerLabel.setText("Queue handler:");
    queueHandlerLabel
        .setToolTipText("Queue handler to execute the schedule.\n"
        + "Default: 'system' for system jobs, 'default' for other jobs.\n"
        + "'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n"
        + "'service' and '<total>' cannot be specified for system jobs");
    addQueueHandlerCombo(container);

    this.scheduleEnabledCheck = new Button(container, SWT.CHECK);
    this.scheduleEnabledCheck.setSelection(this.scheduleEnabled);
    this.scheduleEnabledCheck.setText("Enable this schedule");
    this.scheduleEnabledCheck.addSelectionListener(refreshListener);
    this.scheduleEnabledCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    refresh();
  }
  
  @Override
  public ScheduleDescription getSchedule() throws IllegalArgumentException {
    // Validation runs first, so if no day is checked or the queue handler is invalid this throws
    // IllegalArgumentException and no expression is built.
    validate();
    int hours = timePicker.getHours();
    int minutes = timePicker.getMinutes();
    int seconds = timePicker.getSeconds();

    StringBuilder daysOfWeek = new StringBuilder();
    boolean firstElement = true;
    // Days are joined with commas in checkbox order, so Sunday comes first.
    for (String string : getSelectedDays()) {
      if (!firstElement) {
        daysOfWeek.append(',');
      }
      daysOfWeek.append(string);
      firstElement = false;
    }
    // The fields are seconds, minutes, hours, day of month, month and day of week. '?' leaves day
    // of month open and '*' means every month. E.g. 08:30:00 on Monday and Friday gives "0 30 8 ?
    // * MON,FRI".
    return ScheduleDescription.createCronExpression(String.format("%d %d %d ? * %s", seconds, minutes, hours, daysOfWeek.toString()));
  }

  @Override
  public boolean isScheduleEnabled() {
    return this.scheduleEnabledCheck.getSelection();
  }

  public void validate() throws IllegalArgumentException {
    if (getSelectedDays().size() == 0) {
      throw new IllegalArgumentException("Check at least one day.");
    }
    validateQueueHandler();
  }

  /**
   * Derives the codes from the checkbox labels, e.g. "Wednesday" -> "WED", in checkbox order; the
   * list is empty when nothing is checked.
   */
  protected List<String> getSelectedDays() {
    List<String> daysOfWeek = new ArrayList<>();
    for (Button check : checks) {
      if (check.getSelection()) {
        daysOfWeek.add(check.getText().substring(0,3).toUpperCase());
      }
    }
    return daysOfWeek;
  }

}
