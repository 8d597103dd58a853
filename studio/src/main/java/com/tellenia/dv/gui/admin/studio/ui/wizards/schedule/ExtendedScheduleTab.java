/*
 * Builds an SWT wizard tab that edits a seven-field cron expression (second, minute, hour, day of
 * month, month, day of week, year) through one expand item per field plus an "edit manually" item
 * of text fields. The seven field strings are the shared state. Every setter rebuilds cronString
 * through makeCronString, which also writes a readable description, or a fallback text, to the
 * wizard page message. Check boxes, radio buttons and spinners write a field string and then call
 * refreshManualValues, which copies all seven strings into the text fields; their modify listeners
 * feed the setters again. getSchedule hands the current cronString to ScheduleDescription.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.google.common.base.Joiner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.redhogs.cronparser.CronExpressionDescriptor;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Each cron field is kept as its own raw string, and the widgets of one field are created only
 * inside that field's expand item, so the widget fields stay null until createControl has run.
 */
public class ExtendedScheduleTab extends ScheduleTab {

	/**
	 * Seconds default to "0", and an emptied seconds text box falls back to it instead of "*".
	 */
	private static final String ZERO = "0";
	/**
	 * "*" means every value: every box is checked and the "every" radio is selected. It is also
	 * what a list of check boxes yields when none is checked.
	 */
	private static final String ALL = "*";
	private static final int MIN_SECONDS = 0;
	private static final int MAX_SECONDS = 59;
	private static final int MIN_MINUTES = 0;
	private static final int MAX_MINUTES = 59;
	private static final int MIN_HOURS = 0;
	/**
	 * Used as an exclusive bound, so the hour check boxes run 0..23 and the hour spinner 1..23.
	 */
	private static final int MAX_HOURS = 24;
	private static final int MIN_MONTH = 1;
	private static final int MAX_MONTH = 12;
	private static final int MAX_DAY_OF_MONTH = 31;
	/**
	 * Set in day of month or day of week whenever the other one is given a value; selecting in one
	 * of the two panels forces the other to this marker.
	 */
	private static final String NO = "?";
	/**
	 * Separates the cron fields in cronString; checkParsable splits on it.
	 */
	private static final String DELIMETER = " ";
	/**
	 * Separates the values inside one field, for example "1,15" for the first and fifteenth day of
	 * the month.
	 */
	private static final String VALUE_DELIMETER = ",";
	/**
	 * Step and page step of the interval spinners, so the arrow keys move the interval one unit at
	 * a time.
	 */
	private static final int INTERVAL_STEP = 1;

	/**
	 * Full seven-field form including the year. It stays null until the first makeCronString call,
	 * and checkParsable treats null as parsable.
	 */
	private String cronString;
	private ScrolledComposite sc;
	private Button scheduleEnabled;
	/**
	 * Mirrors the "Enable this schedule" check box and is what isScheduleEnabled reports.
	 */
	private boolean enabled = true;

	/**
	 * Parent of the check boxes that createCheckButtons creates, so it must be assigned before
	 * each call; each field's dialog replaces it with that field's own group.
	 */
	private Group group;
	private Text dayOfMonthField;
	private Button dayOfMonthRadioButton;
	/**
	 * With dayOfWeekString at "?" and the other defaults, the initial expression is "0 * * * * ?
	 * *".
	 */
	private String dayOfMonthString = ALL;
	private Text dayOfWeekField;
	private String dayOfWeekString = NO;
	private Button weekRadioButton;
	/**
	 * Weekday boxes carry data 1..7 with Sunday as 1, the same numbering dayOfTheWeekToInt uses.
	 */
	private List<Button> weekDayCheckBoxes = new ArrayList<Button>();
	private Text hourField;
	private Button hourRadioButton;
	private List<Button> hoursCheckBoxes = new ArrayList<Button>();
	private Spinner hourSpinner;
	private String hourString = ALL;
	private Text minuteField;
	private Button minuteRadioButton;
	private List<Button> minutesCheckBoxes = new ArrayList<Button>();
	private Spinner minuteSpinner;
	private String minuteString = ALL;
	private Text secondField;
	private Button secondRadioButton;
	private List<Button> secondsCheckBoxes = new ArrayList<Button>();
	private Spinner secondSpinner;
	private String secondString = ZERO;
	private List<Button> monthCheckBoxes = new ArrayList<Button>();
	/**
	 * Day-of-month boxes 1..31; note that monthCheckBoxes holds the months and this list holds the
	 * days.
	 */
	private List<Button> monthDayCheckBoxes = new ArrayList<Button>();
	private Text monthField;
	private Button monthRadioButton;
	private String monthString = ALL;
	/**
	 * Holds eight boxes, the current year and the seven years after it.
	 */
	private List<Button> yearCheckBoxes = new ArrayList<Button>();
	private Text yearField;
	private Button yearRadioButton;
	private String yearString = ALL;

	public ExtendedScheduleTab(final List<String> inputQueueHandlers, final LinkedHashMap<String, String> inputNameToTimezone) {
		// Starts enabled, with an empty queue handler and an empty time zone name.
		this(true, "", inputQueueHandlers, inputNameToTimezone, "");
	}

	public ExtendedScheduleTab(final boolean enabled, final String queueHandler, final List<String> inputQueueHandlers, final LinkedHashMap<String, String> inputNameToTimezone, final String timezoneName) {
		// The tab title and the queue and time zone settings go to the base class; only the
		// enabled flag is kept here.
		super("Extended schedule", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
		this.enabled = enabled;
	}

	@Override
	public void createControl(final Composite parent) {
		// Lays out a scrolling area holding the expand bar on top and a fixed row with time zone,
		// queue handler and enable box below it.
		Composite rootPanel = new Composite(parent, SWT.NONE);
		rootPanel.setLayout(new GridLayout(1, false));

		sc = new ScrolledComposite(rootPanel, SWT.BORDER | SWT.V_SCROLL);
		sc.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Composite container = new Composite(sc, SWT.NONE);
		sc.setContent(container);

		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The content is still empty here; the resize listener and MenuExpandListener later
		// correct the minimum height once items exist.
		sc.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Recomputes the minimum height for the current viewport width on every resize. This lets
		// the content wrap to the width and scroll vertically.
		sc.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = sc.getBounds();
				sc.setMinHeight(container.computeSize(r.width, SWT.DEFAULT).y);
			}
		});

		// Two columns, so each label sits beside its control and the enable box spans both
		// columns.
		Composite container2 = new Composite(rootPanel, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container2.setLayout(layout);
		container2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		createTimeZoneSettingsGroup(container2);

		Label queueHandlerLabel = new Label(container2, SWT.NONE);
		queueHandlerLabel.setText("Queue handler:");
		queueHandlerLabel.setToolTipText("Queue handler to execute the schedule.\n" +
				"Default: 'system' for system jobs, 'default' for other jobs.\n" +
		        "'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs " +
		        "as those are special names.\n" +
		        "'service' and '<total>' cannot be specified for system jobs");
		addQueueHandlerCombo(container2);

		scheduleEnabled = new Button(container2, SWT.CHECK);
		scheduleEnabled.setText("Enable this schedule");
		scheduleEnabled.setSelection(enabled);
		scheduleEnabled.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		scheduleEnabled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Only the flag changes; the cron string does not depend on it.
				enabled = scheduleEnabled.getSelection();
			}
		});

		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Built last, after cronString may already be set, because createDialog decides from it
		// whether the field panels can be built.
		createDialog(container);
	}

	@Override
	public ScheduleDescription getSchedule() throws IllegalArgumentException {
		// The queue handler is checked first and may throw the declared IllegalArgumentException;
		// the schedule itself uses the seven-field string with the year and unshifted weekday
		// numbers.
		validateQueueHandler();
		return ScheduleDescription.createCronExpression(getCronString());
	}

	@Override
	public boolean isScheduleEnabled() {
		return enabled;
	}

	/**
	 * Each setter stores its field and rebuilds both cron strings and the page message at once, so
	 * callers never need to rebuild them by hand.
	 */
	public void setDayOfMonthString(final String dayOfMonthString) {
		this.dayOfMonthString = dayOfMonthString;
		makeCronString();
	}

	public void setDayOfWeekString(final String dayOfWeekString) {
		this.dayOfWeekString = dayOfWeekString;
		makeCronString();
	}

	public void setHourString(final String hourString) {
		this.hourString = hourString;
		makeCronString();
	}

	public void setMinuteString(final String minuteString) {
		this.minuteString = minuteString;
		makeCronString();
	}

	public void setMonthString(final String monthString) {
		this.monthString = monthString;
		makeCronString();
	}

	public void setSecondString(final String secondString) {
		this.secondString = secondString;
		makeCronString();
	}

	public void setYearString(final String yearString) {
		this.yearString = yearString;
		makeCronString();
	}

	/**
	 * Joins the fields in cron order with the given separator. With the defaults and a space, year
	 * true gives "0 * * * * ? *", year false gives "0 * * * * ?". The third flag only renumbers
	 * the day-of-week field.
	 */
	private String calculateCronString(final String delimeter, boolean year, boolean moveDayOfWeekIndexes) {
		String dayOfWeekStr  = moveDayOfWeekIndexes ? moveDayOfWeekIndexes(dayOfWeekString) : dayOfWeekString;
		String shortCronString = secondString +
				delimeter +
				minuteString +
				delimeter +
				hourString +
				delimeter +
				dayOfMonthString +
				delimeter +
				monthString +
				delimeter +
				dayOfWeekStr;
		if (year) {
			shortCronString = shortCronString + delimeter + yearString;
		}

		return shortCronString;
	}

	/**
	 * Renumbers a plain comma list of weekdays from Sunday-first 1..7 to Monday-first: 1 becomes
	 * 7, every other value drops by one, so "1,2" becomes "7,1". Null, empty, anything that is not
	 * a comma list of integers ("*", "?", "MON-FRI") or any value outside 1..7 comes back
	 * unchanged.
	 */
	private String moveDayOfWeekIndexes(final String dayOfWeekString) {
		if (dayOfWeekString == null || dayOfWeekString.isEmpty()) {
			return dayOfWeekString;
		}
		Integer[] days;
		try {
			// A NumberFormatException from any element lands in the catch and leaves the whole
			// string untouched.
			days = Stream.of(dayOfWeekString.split(VALUE_DELIMETER)).mapToInt(Integer::parseInt).boxed()
					.toArray(Integer[]::new);
		} catch (Exception e) {
			return dayOfWeekString;
		}
		for (int i = 0; i < days.length; i++) {
			// One value out of range stops the whole conversion and returns the input unchanged,
			// even if earlier values were already shifted in the array.
			if (days[i] < 1 || days[i] > 7) {
				return dayOfWeekString;
			}
			if (days[i] == 1) {
				days[i] = 7;
			} else {
				days[i]--;
			}
		}
		return Joiner.on(VALUE_DELIMETER).join(Arrays.asList(days));
	}

	private boolean checkParsable() {
		if (getCronString() == null) {
			return true;
		}
		String[] cronValues = getCronString().split(DELIMETER);
		for (final String value : cronValues) {
			try {
				parseCommaStrings(value);
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates one check box per value from min to max inclusive in the current group, with the
	 * number as text and as string data. With value "*" every box starts checked; otherwise only
	 * those whose number is in selectedList.
	 */
	private void createCheckButtons(final List<Integer> selectedList, final int min, final int max, final SelectionAdapter selectionAdapter, final List<Button> checkBoxes, final String value) {
		for (int i = min; i <= max; i++) {
			final Button checkButton = new Button(group, SWT.CHECK);
			checkButton.setText(String.valueOf(i));
			checkButton.setData(String.valueOf(i));
			if (! value.equals(ALL)) {
				checkButton.setSelection(selectedList.contains(i));
			} else {
				checkButton.setSelection(true);
			}
			checkButton.addSelectionListener(selectionAdapter);
			checkBoxes.add(checkButton);
		}
	}

	/**
	 * Same pattern as the other expand items: a padded grid composite filled by its dialog method,
	 * attached to a collapsed item.
	 */
	private void createDailyExpand(final ExpandBar expandBar) {
		ExpandItem dayOfMonthExpanditem = new ExpandItem(expandBar, SWT.NONE);
		dayOfMonthExpanditem.setExpanded(false);
		dayOfMonthExpanditem.setText("Day of month");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogDailyExpand(composite);

		dayOfMonthExpanditem.setControl(composite);
		// The item height is fixed from the content's preferred size; MenuExpandListener adds or
		// removes exactly this height on the scrolled area.
		dayOfMonthExpanditem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	private void createDayOfMonthField(final Composite composite) {
		final Label fetchSizeLabelDayOfMonth = new Label(composite, SWT.NONE);
		fetchSizeLabelDayOfMonth.setText("Day of month:");
		dayOfMonthField = new Text(composite, SWT.BORDER);
		dayOfMonthField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dayOfMonthField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An emptied field switches to every day of month with day of week at "?". setText
				// fires this listener again, so the setter runs with "*" before the outer call
				// finishes.
				if (dayOfMonthField.getText().isEmpty()) {
					dayOfMonthField.setText(ALL);
					dayOfWeekField.setText(NO);
				}
				setDayOfMonthString(dayOfMonthField.getText());
			}
		});
	}

	private void createDayOfWeekField(final Composite composite) {
		final Label fetchSizeLabelDayOfWeek = new Label(composite, SWT.NONE);
		fetchSizeLabelDayOfWeek.setText("Day of week:");
		dayOfWeekField = new Text(composite, SWT.BORDER);
		dayOfWeekField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dayOfWeekField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The mirror of the day-of-month field: emptying it selects every weekday and puts
				// "?" into day of month.
				if (dayOfWeekField.getText().isEmpty()) {
					dayOfWeekField.setText(ALL);
					dayOfMonthField.setText(NO);
				}
				setDayOfWeekString(dayOfWeekField.getText());
			}
		});
	}

	/**
	 * Builds the expand items in cron field order. The panels fill their check boxes from the
	 * current field strings, so those must be set before createControl runs.
	 */
	private void createDialog(final Composite container) {
		final ExpandBar expandBar = new ExpandBar(container, SWT.NONE);
		expandBar.addExpandListener(new MenuExpandListener());

		boolean parsable = true;
		parsable = checkParsable();

		// Fill all expand items when cron string is parsable and nothing when it isn't
		if (parsable) {
			createSecondExpand(expandBar);
			createMinuteExpand(expandBar);
			createHourExpand(expandBar);
			createDailyExpand(expandBar);
			createMonthExpand(expandBar);
			createWeekExpand(expandBar);
			createYearExpand(expandBar);
		}

		// Create "Edit manually" expand item whether cron string is parsable or not
		createManuallyExpand(expandBar, parsable);
	}

	/**
	 * Day-of-month panel: 31 check boxes in 11 columns, then the "every" and "Not every" radios.
	 * Radios sharing this composite form one SWT radio group, so picking one clears the other.
	 */
	private void createDialogDailyExpand(final Composite composite) {
		final List<Integer> daysList = parseCommaStrings(getDayOfMonthString());

		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		group = new Group(composite, SWT.NONE);
		group.setText("Select day of month(s):");
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout(11, false));

		createCheckButtons(daysList, 1, MAX_DAY_OF_MONTH, new DayOfMCheckButtonSelectionListener(), monthDayCheckBoxes, getDayOfMonthString());

		// The "every" radio is created here and kept in a field, so the check box listener can
		// clear it later.
		dayOfMonthRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every day of month", new DayOfMRadioButtonSelectionListener(), getDayOfMonthString(), composite,
				dayOfMonthRadioButton);
		createRadioButtonNotEvery(new DayOfMRadioButtonNotEverySelectionListener(), composite);
	}

	/**
	 * Creates a label and text box for each field in cron order and then fills them from the field
	 * strings; the check box listeners rely on these text fields existing.
	 */
	private void createDialogE(final Composite composite) {
		createSecondField(composite);
		createMinuteField(composite);
		createHourField(composite);
		createDayOfMonthField(composite);
		createMonthField(composite);
		createDayOfWeekField(composite);
		createYearField(composite);
		refreshManualValues();
	}

	private void createDialogH(final Composite composite) {
		final List<Integer> selectedList = parseCommaStrings(getHourString());

		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		group = new Group(composite, SWT.NONE);
		group.setText("Select hour(s):");
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout(11, false));

		createCheckButtons(selectedList, MIN_HOURS, MAX_HOURS - 1, new HourCheckButtonSelectionListener(), hoursCheckBoxes, getHourString());

		hourRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every hour", new HourRadioButtonSelectionListener(), getHourString(), composite, hourRadioButton);
		createRadioButtonNotEvery(new HourRadioButtonNotEverySelectionListener(), composite);

		hourSpinner = new Spinner(composite, SWT.BORDER);
		createLabeledSpinner(MIN_HOURS + 1, MAX_HOURS - 1, INTERVAL_STEP, "Every ", " hour (s)",
				new HourSliderSelectionListener(), composite, hourSpinner);

	}

	/**
	 * Minute panel: check boxes 0..59, the two radios, and an interval spinner 1..59.
	 */
	private void createDialogM(final Composite composite) {
		final List<Integer> selectedList = parseCommaStrings(getMinuteString());

		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		group = new Group(composite, SWT.NONE);
		group.setText("Select minute(s):");
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout(11, false));

		createCheckButtons(selectedList, MIN_MINUTES, MAX_MINUTES, new MinuteCheckButtonSelectionListener(), minutesCheckBoxes, getMinuteString());

		minuteRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every minute", new MinuteRadioButtonSelectionListener(), getMinuteString(),
				composite, minuteRadioButton);

		createRadioButtonNotEvery(new MinuteRadioButtonNotEverySelectionListener(), composite);

		minuteSpinner = new Spinner(composite, SWT.BORDER);
		createLabeledSpinner(MIN_MINUTES + 1, MAX_MINUTES, INTERVAL_STEP, "Every ", " minute (s)",
				new MinuteSliderSelectionListener(), composite, minuteSpinner);
	}

	/**
	 * Month panel: twelve check boxes labelled with US English month names and carrying the month
	 * number 1..12 as Integer data, so the joined string reads "1,3" rather than names.
	 */
	private void createDialogMonthExpand(final Composite composite) {
		final List<Integer> monthList = parseCommaStrings(getMonthString());
		monthCheckBoxes = new ArrayList<Button>();
		group = new Group(composite, SWT.NONE);
		group.setText("Select month(s):");
		group.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		group.setLayout(new GridLayout(5, false));

		for (int i = MIN_MONTH; i <= MAX_MONTH; i++) {
			// getMonths() is zero-based, so index i - 1 gives the name of month i.
			final String month = DateFormatSymbols.getInstance(new Locale("en", "US")).getMonths()[i - 1];
			final Button btnCheckButton = new Button(group, SWT.CHECK);
			btnCheckButton.setText(month);
			btnCheckButton.setData(i);
			btnCheckButton.setSelection(monthList.contains(i));
			if (!getMonthString().equals(ALL)) {
				btnCheckButton.setSelection(monthList.contains(i));
			} else {
				btnCheckButton.setSelection(true);
			}

			btnCheckButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {

					monthRadioButton.setSelection(false);
					// Selecting any month leaves the month list; unchecking all of them yields "*"
					// through getSelectedNameData.
					setMonthString(getSelectedNameData(monthCheckBoxes));
					refreshManualValues();
				}

			});
			monthCheckBoxes.add(btnCheckButton);
		}

		monthRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every month", new MonthRadioButtonSelectionListener(), getMonthString(),
				composite, monthRadioButton);

		createRadioButtonNotEvery(new MonthRadioButtonNotEverySelectionListener(), composite);

	}

	/**
	 * Seconds panel, the same layout as the minute panel: boxes 0..59, two radios and an interval
	 * spinner 1..59.
	 */
	private void createDialogS(final Composite composite) {
		final List<Integer> selectedList = parseCommaStrings(getSecondString());

		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		group = new Group(composite, SWT.NONE);
		group.setText("Select second(s):");
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout(11, false));

		createCheckButtons(selectedList, MIN_SECONDS, MAX_SECONDS, new SecondCheckButtonSelectionListener(), secondsCheckBoxes, getSecondString());

		secondRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every second", new SecondRadioButtonSelectionListener(), getSecondString(),
				composite, secondRadioButton);

		createRadioButtonNotEvery(new SecondRadioButtonNotEverySelectionListener(), composite);

		secondSpinner = new Spinner(composite, SWT.BORDER);
		createLabeledSpinner(MIN_SECONDS + 1, MAX_SECONDS, INTERVAL_STEP, "Every ", " second (s)",
				new SecondSliderSelectionListener(), composite, secondSpinner);
	}

	/**
	 * Weekday panel: seven check boxes, Sunday first, carrying 1..7 as data, in a group with its
	 * own local parent instead of the shared group field.
	 */
	private void createDialogWeekExpand(final Composite composite) {
		final List<Integer> weeks = parseCommaStrings(getDayOfWeekString());
		weekDayCheckBoxes = new ArrayList<Button>();

		final Group grpEvery = new Group(composite, SWT.NONE);
		grpEvery.setText("Select weekday(s):");
		grpEvery.setLayout(new GridLayout(6, false));
		grpEvery.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		final String[] dayNames = new String[7];
		final String[] weekdays = DateFormatSymbols.getInstance(new Locale("en", "US")).getWeekdays();
		// getWeekdays() leaves index 0 empty and puts Sunday at 1, so copying from index 1 yields
		// seven names from Sunday to Saturday.
		System.arraycopy(weekdays, 1, dayNames, 0, 7);

		for (int i = 0; i < 7; i++) {

			final Button btnCheckButton = new Button(grpEvery, SWT.CHECK);
			btnCheckButton.setText(dayNames[i]);
			btnCheckButton.setData(i + 1);
			if (!getDayOfWeekString().equals(ALL)) {
				btnCheckButton.setSelection(weeks.contains(i + 1));
			} else {
				btnCheckButton.setSelection(true);
			}

			btnCheckButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {

					weekRadioButton.setSelection(false);
					setDayOfWeekString(getSelectedNameData(weekDayCheckBoxes));
					// A weekday choice clears day of month to "?", so the two fields never both
					// hold values from these panels.
					setDayOfMonthString(NO);
					refreshManualValues();
				}
			});
			weekDayCheckBoxes.add(btnCheckButton);
		}

		weekRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every day of week", new WeekRadioButtonSelectionListener(), getDayOfWeekString(),
				composite, weekRadioButton);

		createRadioButtonNotEvery(new WeekRadioButtonNotEverySelectionListener(), composite);

	}

	/**
	 * Year panel: check boxes for the current year and the next seven, so a stored year outside
	 * that window shows no checked box.
	 */
	private void createDialogYearlyExpand(final Composite composite) {
		final List<Integer> years = parseCommaStrings(getYearString());
		yearCheckBoxes = new ArrayList<Button>();

		final Group grpEvery = new Group(composite, SWT.NONE);
		grpEvery.setText("Select year(s):");
		grpEvery.setLayout(new GridLayout(8, false));
		grpEvery.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		final int year = Calendar.getInstance().get(Calendar.YEAR);
		for (Integer i = year; i < year + 8; i++) {
			final Button checkButton = new Button(grpEvery, SWT.CHECK);
			checkButton.setText(i.toString());
			checkButton.setData(i);

			if (!getYearString().equals(ALL)) {
				checkButton.setSelection(years.contains(i));
			} else {
				checkButton.setSelection(true);
			}

			checkButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {

					yearRadioButton.setSelection(false);
					setYearString(getSelectedNameData(yearCheckBoxes));
					refreshManualValues();
				}
			});
			yearCheckBoxes.add(checkButton);
		}

		yearRadioButton = new Button(composite, SWT.RADIO);
		createRadioButtonEvery("Every year", new YearRadioButtonSelectionListener(), getYearString(), composite,
				yearRadioButton);
		createRadioButtonNotEvery(new YearRadioButtonNotEverySelectionListener(), composite);
	}

	private void createHourExpand(final ExpandBar expandBar) {
		ExpandItem minuteExpanditem = new ExpandItem(expandBar, SWT.NONE);
		minuteExpanditem.setExpanded(false);
		minuteExpanditem.setText("Hour");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogH(composite);

		minuteExpanditem.setControl(composite);
		minuteExpanditem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	/**
	 * Hours text box; emptying it resets the field to "*" and the setter stores the final text.
	 */
	private void createHourField(final Composite composite) {
		final Label fetchSizeLabelHour = new Label(composite, SWT.NONE);
		fetchSizeLabelHour.setText("Hours:");
		hourField = new Text(composite, SWT.BORDER);
		hourField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		hourField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (hourField.getText().isEmpty()) {
					hourField.setText(ALL);
				}
				setHourString(hourField.getText());
			}
		});
	}

	/**
	 * Moves the caller's spinner into a new "Select interval" group between the before and after
	 * labels, then sets range, step and listener. The spinner starts at 0, which SWT moves up to
	 * minValue, so an interval of 1 is shown.
	 */
	private void createLabeledSpinner(final int minValue, final int maxValue, final int increment, String before, String after,
							SelectionListener listener, Composite composite, Spinner intervalSpinner){
		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		final Group intervalGroup = new Group(composite, SWT.NONE);
		intervalGroup.setText("Select interval");
		intervalGroup.setLayoutData(gridData);
		intervalGroup.setLayout(new GridLayout(3, false));

		final Label lblNewLabel = new Label(intervalGroup, SWT.NONE);
		lblNewLabel.setText(before);

		final int selection = 0;

        // The spinner was created on the panel composite; reparenting puts it inside the interval
        // group beside its labels.
        intervalSpinner.setParent(intervalGroup);
        intervalSpinner.setMaximum(maxValue);
        intervalSpinner.setMinimum(minValue);
        intervalSpinner.setIncrement(increment);
        intervalSpinner.setPageIncrement(increment);
        intervalSpinner.setEnabled(true);
        intervalSpinner.setSelection(selection);

		intervalSpinner.addSelectionListener(listener);
		final Label lblNewLabel2 = new Label(intervalGroup, SWT.NONE);
		lblNewLabel2.setText(after);
	}

	/**
	 * The manual item is always built. It opens on its own when the panels could not be built, so
	 * an expression the panels cannot show is still editable.
	 */
	private void createManuallyExpand(final ExpandBar expandBar, boolean parsable) {
		ExpandItem editCronManuallyExpandItem = new ExpandItem(expandBar, SWT.NONE);
		editCronManuallyExpandItem.setExpanded(!parsable);
		editCronManuallyExpandItem.setText("Edit Cron expression manually");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogE(composite);

		editCronManuallyExpandItem.setControl(composite);
		editCronManuallyExpandItem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	private void createMinuteExpand(final ExpandBar expandBar) {
		ExpandItem minuteExpanditem = new ExpandItem(expandBar, SWT.NONE);
		minuteExpanditem.setExpanded(false);
		minuteExpanditem.setText("Minute");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		createDialogM(composite);
		minuteExpanditem.setControl(composite);
		minuteExpanditem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	private void createMinuteField(final Composite composite) {
		final Label fetchSizeLabelMinute = new Label(composite, SWT.NONE);
		fetchSizeLabelMinute.setText("Minutes:");
		minuteField = new Text(composite, SWT.BORDER);
		minuteField.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1));
		minuteField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (minuteField.getText().isEmpty()) {
					minuteField.setText(ALL);
				}
				setMinuteString(minuteField.getText());
			}
		});
	}

	private void createMonthExpand(final ExpandBar expandBar) {
		ExpandItem monthExpanditem = new ExpandItem(expandBar, SWT.NONE);
		monthExpanditem.setExpanded(false);
		monthExpanditem.setText("Month");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogMonthExpand(composite);

		monthExpanditem.setControl(composite);
		monthExpanditem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	private void createMonthField(final Composite composite) {
		final Label fetchSizeLabelMonth = new Label(composite, SWT.NONE);
		fetchSizeLabelMonth.setText("Month:");
		monthField = new Text(composite, SWT.BORDER);
		monthField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		monthField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (monthField.getText().isEmpty()) {
					monthField.setText(ALL);
				}
				setMonthString(monthField.getText());
			}
		});
	}

	private void createRadioButtonEvery(final String text, final SelectionAdapter selectionAdapter, final String value, final Composite composite,
			final Button radioButton) {
		radioButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		radioButton.setText(text);
		radioButton.addSelectionListener(selectionAdapter);
		if (value.equals(ALL)) {
			radioButton.setSelection(true);
		}
	}

	/**
	 * The "Not every" radio is not kept in a field; its listener alone turns it into a
	 * single-value selection.
	 */
	private void createRadioButtonNotEvery(final SelectionAdapter selectionListener, final Composite composite) {
		final Button radioButtonNotEvery = new Button(composite, SWT.RADIO);
		radioButtonNotEvery.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		radioButtonNotEvery.setText("Not every");
		radioButtonNotEvery.addSelectionListener(selectionListener);
	}

	private void createSecondExpand(final ExpandBar expandBar) {
		ExpandItem secondExpandItem = new ExpandItem(expandBar, SWT.NONE);
		secondExpandItem.setExpanded(false);
		secondExpandItem.setText("Second");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogS(composite);

		secondExpandItem.setControl(composite);
		secondExpandItem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	/**
	 * Seconds text box; unlike the other fields an empty entry falls back to "0".
	 */
	private void createSecondField(final Composite composite) {
		final Label fetchSizeLabelSecond = new Label(composite, SWT.NONE);
		fetchSizeLabelSecond.setText("Seconds:");
		secondField = new Text(composite, SWT.BORDER);
		secondField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		secondField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (secondField.getText().isEmpty()) {
					secondField.setText(ZERO);
				}
				setSecondString(secondField.getText());
			}
		});
	}

	private void createWeekExpand(final ExpandBar expandBar) {
		ExpandItem dayOfWeekItem = new ExpandItem(expandBar, SWT.NONE);
		dayOfWeekItem.setExpanded(false);
		dayOfWeekItem.setText("Day of week");
		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogWeekExpand(composite);

		dayOfWeekItem.setControl(composite);
		dayOfWeekItem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	private void createYearExpand(final ExpandBar expandBar) {
		final ExpandItem yearItem = new ExpandItem(expandBar, SWT.NONE);
		yearItem.setExpanded(false);
		yearItem.setText("Year");

		final Composite composite = new Composite(expandBar, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		createDialogYearlyExpand(composite);

		yearItem.setControl(composite);
		yearItem.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	/**
	 * Year text box; emptying it resets the field to "*".
	 */
	private void createYearField(final Composite composite) {
		final Label fetchSizeLabelYear = new Label(composite, SWT.NONE);
		fetchSizeLabelYear.setText("Year:");
		yearField = new Text(composite, SWT.BORDER);
		yearField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		yearField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (yearField.getText().isEmpty()) {
					yearField.setText(ALL);
				}
				setYearString(yearField.getText());
			}
		});
	}

	private String getCronString() {
		return cronString;
	}

	private String getDayOfMonthString() {
		return dayOfMonthString;
	}

	private String getDayOfWeekString() {
		return dayOfWeekString;
	}

	private String getHourString() {
		return hourString;
	}

	private String getMinuteString() {
		return minuteString;
	}

	private String getMonthString() {
		return monthString;
	}

	private String getSecondString() {
		return secondString;
	}

	private String getYearString() {
		return yearString;
	}

	/**
	 * Joins the data of the checked boxes in list order, so hours 3 and 15 give "3,15". No checked
	 * box gives "*", which means every value.
	 */
	private String getSelectedNameData(final List<Button> checkBoxes) {
		final List<String> values = new ArrayList<String>();
		for (final Button button : checkBoxes) {
			if (button.getSelection()) {
				values.add(button.getData().toString());
			}
		}
		if (values.isEmpty()) {
			return ALL;
		}
		return Joiner.on(VALUE_DELIMETER).join(values);
	}

	/**
	 * Builds two strings: a six-field one without year and with renumbered weekdays for the
	 * description, and the stored seven-field one. Only the stored string reaches getSchedule.
	 */
	private void makeCronString() {

		String shortCronString = calculateCronString(DELIMETER, false, true);

		cronString = calculateCronString(DELIMETER, true, false);

		if (page != null) {
			// use short cron string for getting a message as this string can be parsed
			try {
				page.setMessage(CronExpressionDescriptor.getDescription(shortCronString));
			} catch (Exception e) {
				// Expression isn't parsable
				page.setMessage("Create a new schedule for selected Job (" + calculateCronString("\t", true, false) + ")");
			}
		}
	}

	@Override
	protected void setWizardPage(final WizardPage page) {
		super.setWizardPage(page);
		// Rebuilds once the page is attached, so its message describes the current fields without
		// waiting for the first edit.
		makeCronString();
	}

	/**
	 * Turns one cron field into the list of numbers its check boxes should show. "*" or "?" alone
	 * gives an empty list. A comma list is expanded piece by piece, so "1,5-7" gives [1, 5, 6, 7].
	 * Input that cannot be read throws NumberFormatException, which checkParsable relies on.
	 */
	private List<Integer> parseCommaStrings(String value) {
		value = value.trim();

		List<Integer> integerList = new ArrayList<Integer>();

		// Pieces are not trimmed again, and a "*" inside a comma list goes to extractInt and
		// throws.
		if (value.contains(VALUE_DELIMETER)) {
			String[] values = value.split(VALUE_DELIMETER);
			for (String string : values) {
				integerList.addAll(extractInt(string));
			}
			return integerList;
		} else if (value.contains(ALL) || value.contains(NO)) {
			return integerList;
		} else {
			integerList.addAll(extractInt(value));
		}

		return integerList;
	}

	/**
	 * Reads a single number, a numeric range or a month or weekday name or name range in any
	 * letter case. A reversed range such as "FRI-MON" gives an empty list. Anything else goes to
	 * Integer.parseInt and may throw.
	 */
	private Collection<? extends Integer> extractInt(final String value) {
		ArrayList<Integer> resultInt = new ArrayList<>();
		String rxMonths = "^(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)(?:-(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC))?$";
		Matcher mMonths = Pattern.compile(rxMonths).matcher(value.toUpperCase());
		String rxDaysOfWeek = "^(MON|TUE|WED|THU|FRI|SAT|SUN)(?:-(MON|TUE|WED|THU|FRI|SAT|SUN))?$";
		Matcher mDaysOfWeek = Pattern.compile(rxDaysOfWeek).matcher(value.toUpperCase());
		// The range part is required here, so "5" does not match and is handled by the final
		// parseInt, while "10-12" gives 10, 11, 12.
		String rxNumbers = "^([0-9]+)(?:-([0-9]+))$";
		Matcher mNumbers = Pattern.compile(rxNumbers).matcher(value);

		if (mNumbers.matches()) {
			int a = Integer.parseInt(mNumbers.group(1));
			int b = Integer.parseInt(mNumbers.group(2));
			for (int i = a; i <= b; i++) {
				resultInt.add(i);
			}
			return resultInt;
		}
		if (mDaysOfWeek.matches()) {
			int a = dayOfTheWeekToInt(mDaysOfWeek.group(1));
			int b = dayOfTheWeekToInt(mDaysOfWeek.group(2));
			// The optional second name group is null when absent, and the converter then returns
			// -1, so "SUN" alone gives [1] and "MON-FRI" gives 2..6.
			if (b != -1) {
				for (int i = a; i <= b; i++) {
					resultInt.add(i);
				}
				return resultInt;
			} else {
				resultInt.add(a);
			}
		} else if (mMonths.matches()) {
			int a = monthToInt(mMonths.group(1));
			int b = monthToInt(mMonths.group(2));
			if (b != -1) {
				for (int i = a; i <= b; i++) {
					resultInt.add(i);
				}
				return resultInt;
			} else {
				resultInt.add(a);
			}
		} else {
			resultInt.add(Integer.parseInt(value));
		}
		return resultInt;
	}

	/**
	 * Null stands for an absent range end and returns -1; other input comes only from the month
	 * pattern, so the lookup always finds a key.
	 */
	private int monthToInt(final String month) {
		if (month == null) {
			return -1;
		}
		Map<String, Integer> map = new HashMap<>();
		map.put("JAN", 1);
		map.put("FEB", 2);
		map.put("MAR", 3);
		map.put("APR", 4);
		map.put("MAY", 5);
		map.put("JUN", 6);
		map.put("JUL", 7);
		map.put("AUG", 8);
		map.put("SEP", 9);
		map.put("OCT", 10);
		map.put("NOV", 11);
		map.put("DEC", 12);
		return map.get(month.toUpperCase());
	}

	/**
	 * Sunday is 1 and Saturday 7, the numbering the weekday check boxes store and
	 * moveDayOfWeekIndexes expects.
	 */
	private int dayOfTheWeekToInt(final String dayOfTheWeek) {
		if (dayOfTheWeek == null) {
			return -1;
		}
		Map<String, Integer> map = new HashMap<>();
		map.put("SUN", 1);
		map.put("MON", 2);
		map.put("TUE", 3);
		map.put("WED", 4);
		map.put("THU", 5);
		map.put("FRI", 6);
		map.put("SAT", 7);
		return map.get(dayOfTheWeek.toUpperCase());
	}

	/**
	 * Copies every field string into its text box. Each setText raises that box's modify listener,
	 * which calls the setter again, so the cron string is rebuilt once per field.
	 */
	private void refreshManualValues() {
		secondField.setText(getSecondString());
		minuteField.setText(getMinuteString());
		hourField.setText(getHourString());
		dayOfMonthField.setText(getDayOfMonthString());
		monthField.setText(getMonthString());
		dayOfWeekField.setText(getDayOfWeekString());
		yearField.setText(getYearString());
	}

	/**
	 * Switches day of month to the checked list and day of week to "?", then syncs the text boxes.
	 */
	private final class DayOfMCheckButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			dayOfMonthRadioButton.setSelection(false);
			setDayOfMonthString(getSelectedNameData(monthDayCheckBoxes));
			setDayOfWeekString(NO);
			refreshManualValues();
		}
	}

	private final class DayOfMRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : monthDayCheckBoxes) {
				button.setSelection(false);
			}
			// Keeps day 1 checked so the field holds a single day rather than falling back to "*".
			monthDayCheckBoxes.get(0).setSelection(true);
			setDayOfMonthString(getSelectedNameData(monthDayCheckBoxes));
			setDayOfWeekString(NO);
			refreshManualValues();
		}
	}

	/**
	 * Checks every day box and makes day of month "*" and day of week "?".
	 */
	private final class DayOfMRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : monthDayCheckBoxes) {
				button.setSelection(true);
			}
			setDayOfMonthString(ALL);
			setDayOfWeekString(NO);
			refreshManualValues();
		}
	}

	/**
	 * A check box list replaces any interval, so the spinner returns to its minimum.
	 */
	private final class HourCheckButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			hourRadioButton.setSelection(false);
			setHourString(getSelectedNameData(hoursCheckBoxes));
			hourSpinner.setSelection(hourSpinner.getMinimum());
			refreshManualValues();
		}
	}

	/**
	 * Leaves only hour 0 checked, so the field becomes "0".
	 */
	private final class HourRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : hoursCheckBoxes) {
				button.setSelection(false);
			}
			hoursCheckBoxes.get(0).setSelection(true);
			setHourString(getSelectedNameData(hoursCheckBoxes));
			hourSpinner.setSelection(hourSpinner.getMinimum());
			refreshManualValues();
		}
	}

	private final class HourRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : hoursCheckBoxes) {
				button.setSelection(true);
			}
			setHourString(ALL);
			// SWT moves the out-of-range 0 up to the spinner's minimum of 1.
			hourSpinner.setSelection(0);
			refreshManualValues();
		}
	}

	private final class HourSliderSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Integer selectedValue = hourSpinner.getSelection();
			setHourString(ALL + "/" + selectedValue);
			for (final Button button : hoursCheckBoxes) {
				button.setSelection(false);
			}
			hourRadioButton.setSelection(false);
			refreshManualValues();
		}
	}

	/**
	 * Adds or removes the item's fixed height on the scrolled area so the scroll range follows
	 * what is expanded.
	 */
	private class MenuExpandListener implements ExpandListener {
		@Override
		public void itemCollapsed(final ExpandEvent e) {
			sc.setMinHeight(sc.getMinHeight() - ((ExpandItem)e.item).getHeight());

		}

		@Override
		public void itemExpanded(final ExpandEvent e) {

			sc.setMinHeight(sc.getMinHeight() + ((ExpandItem)e.item).getHeight());

		}

	}

	/**
	 * Stores the checked minutes and resets the interval spinner to its minimum.
	 */
	private final class MinuteCheckButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			minuteRadioButton.setSelection(false);
			setMinuteString(getSelectedNameData(minutesCheckBoxes));
			minuteSpinner.setSelection(minuteSpinner.getMinimum());
			refreshManualValues();
		}
	}

	/**
	 * Leaves only minute 0 checked, so the field becomes "0".
	 */
	private final class MinuteRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : minutesCheckBoxes) {
				button.setSelection(false);
			}
			minutesCheckBoxes.get(0).setSelection(true);
			setMinuteString(getSelectedNameData(minutesCheckBoxes));
			minuteSpinner.setSelection(minuteSpinner.getMinimum());
			refreshManualValues();
		}
	}

	/**
	 * Selects every minute and sets the field to "*".
	 */
	private final class MinuteRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
				for (final Button button : minutesCheckBoxes) {
					button.setSelection(true);
				}
				setMinuteString(ALL);
				minuteSpinner.setSelection(0);
				refreshManualValues();
		}
	}

	private final class MinuteSliderSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Integer selectedValue = minuteSpinner.getSelection();
			setMinuteString(ALL + "/" + selectedValue);
			for (final Button button : minutesCheckBoxes) {
				button.setSelection(false);
			}
			minuteRadioButton.setSelection(false);
			refreshManualValues();
		}
	}

	/**
	 * Leaves only January checked, so the month field becomes "1".
	 */
	private final class MonthRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : monthCheckBoxes) {
				button.setSelection(false);
			}
			monthCheckBoxes.get(0).setSelection(true);
			setMonthString(getSelectedNameData(monthCheckBoxes));
			refreshManualValues();
		}
	}

	/**
	 * Checks all twelve months and sets the field to "*".
	 */
	private final class MonthRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : monthCheckBoxes) {
				button.setSelection(true);
			}
			setMonthString(ALL);
			refreshManualValues();
		}
	}

	/**
	 * Stores the checked seconds and resets the interval spinner.
	 */
	private final class SecondCheckButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			secondRadioButton.setSelection(false);
			setSecondString(getSelectedNameData(secondsCheckBoxes));
			secondSpinner.setSelection(secondSpinner.getMinimum());
			refreshManualValues();
		}
	}

	/**
	 * Leaves only second 0 checked, so the field becomes "0".
	 */
	private final class SecondRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : secondsCheckBoxes) {
				button.setSelection(false);
			}
			secondsCheckBoxes.get(0).setSelection(true);
			setSecondString(getSelectedNameData(secondsCheckBoxes));
			secondSpinner.setSelection(secondSpinner.getMinimum());
			refreshManualValues();
		}
	}

	/**
	 * "Every second" sets the field to "*", so the job runs each second.
	 */
	private final class SecondRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : secondsCheckBoxes) {
				button.setSelection(true);
			}
			setSecondString(ALL);
			secondSpinner.setSelection(0);
			refreshManualValues();
		}
	}

	private final class SecondSliderSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final Integer selectedValue = secondSpinner.getSelection();
			setSecondString(ALL + "/" + selectedValue);
			for (final Button button : secondsCheckBoxes) {
				button.setSelection(false);
			}
			secondRadioButton.setSelection(false);
			refreshManualValues();
		}
	}

	/**
	 * Leaves only Sunday checked, so day of week becomes "1", and clears day of month to "?".
	 */
	private final class WeekRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : weekDayCheckBoxes) {
				button.setSelection(false);
			}
			weekDayCheckBoxes.get(0).setSelection(true);
			setDayOfWeekString(getSelectedNameData(weekDayCheckBoxes));
			setDayOfMonthString(NO);
			refreshManualValues();
		}
	}

	/**
	 * Every weekday with day of month at "?", the reverse of the day-of-month "every" choice.
	 */
	private final class WeekRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : weekDayCheckBoxes) {
				button.setSelection(true);
			}
			setDayOfWeekString(ALL);
			setDayOfMonthString(NO);
			refreshManualValues();
		}
	}

	/**
	 * Leaves only the current year checked, the first box, so the year field becomes that single
	 * year.
	 */
	private final class YearRadioButtonNotEverySelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : yearCheckBoxes) {
				button.setSelection(false);
			}
			yearCheckBoxes.get(0).setSelection(true);
			setYearString(getSelectedNameData(yearCheckBoxes));
			refreshManualValues();
		}
	}

	/**
	 * Checks all eight year boxes and sets the year field to "*", which also covers years outside
	 * the shown window.
	 */
	private final class YearRadioButtonSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			for (final Button button : yearCheckBoxes) {
				button.setSelection(true);
			}
			setYearString(ALL);
			refreshManualValues();
		}
	}
}
