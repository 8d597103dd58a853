/*
 * Shows a modal, resizable window with four tabs: the product license read from the back end, the
 * product license terms, a third-party notice, and a browser that lists bundled license texts and
 * shows the selected one. A static map built at class load ties each display title to a file path
 * inside the plug-in, and getFileContent loads any of these paths as text. createContents runs the
 * tab creators in a fixed order, and the 3rd Party tab's link relies on that order to jump to the
 * browser tab. The constructor derives two bold heading fonts from the parent shell font.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.LicenseInfo;
import com.tellenia.dv.gui.admin.help.BrowserUtils;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

/**
 * This dialog displays current license, gives opportunity to choose and read different open source licenses installed.
 *
 */
public class LicenseDialog extends Window {

	/**
	 * Read once at class load. The default 'production' selects license-production.txt, and
	 * 'trial' in any letter case also switches the first browser entry to the trial title.
	 */
	private static final String DV_LICENSE_TYPE = System.getProperty("com.tellenia.license.type", "production");
	private static final String HINT = "Select a license from the list on the left panel";
	private static final String LICENSE_3RD_TXT = "license-3rd.txt";

	/* Map of license name to file, in insertion order. used in the license browser tab */
	private static Map<String, String>licenses = new LinkedHashMap<String, String>();
	static {
		// This is the same file name the License terms tab builds, so that tab and the first
		// browser entry show the same text.
		final String dvFile = new StringBuilder("license-").append(DV_LICENSE_TYPE).append(".txt").toString();
		final String dvTitle = DV_LICENSE_TYPE.equalsIgnoreCase("trial") ? "Acme Fusion TRIAL" : "Acme Fusion";
		// Put first so the product license heads the browser list, since LinkedHashMap keeps
		// insertion order.
		licenses.put(dvTitle, dvFile);
		licenses.put("Apache 2.0", "licenses/apl2.0.txt");
		licenses.put("CC BY-SA 3.0", "licenses/cc-by-sa.3.0.txt");
		licenses.put("EPL 1.0", "licenses/epl.txt");
		licenses.put("EDL 1.0", "licenses/edl.txt");
		licenses.put("GPL 2.0", "licenses/gpl2.0.txt");
		licenses.put("LGPL 2.1", "licenses/lgpl2.1.txt");
		licenses.put("MIT", "licenses/mit.txt");
		licenses.put("Mozilla Public License 2.0", "licenses/mpl2.txt");
		licenses.put("Nux (proprietary)", "licenses/nux.txt");
		licenses.put("Retrotranslator (BSD-like)", "licenses/retrotranslator.txt");
		licenses.put("The JSON License", "licenses/json.txt");
	}

	private IBackEnd backEnd;

	private CTabFolder tabFolder;
	private Font h1Font;
	private Font h2Font;

	public LicenseDialog(final Shell parentShell, final IBackEnd backEnd) {
		super(parentShell);
		this.backEnd = backEnd;
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// Both headings start from the first entry of the parent shell's font data, made bold.
		final FontData fontData = parentShell.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		fontData.setHeight(fontData.getHeight() + 2);

		this.h2Font = new Font(parentShell.getDisplay(), fontData);

		// Raises the height again from the h2 value, so a 9-point shell font gives h2 at 11 points
		// and h1 at 14 points.
		fontData.setHeight(fontData.getHeight() + 3);
		this.h1Font = new Font(parentShell.getDisplay(), fontData);
	}

	@Override
	protected Control createContents(final Composite parent) {
		this.getShell().setImage(UiTools.getPNGImage("info"));

		parent.getShell().setText("Acme Fusion");
		parent.setLayout(UiTools.createZeroMarginGridLayout(1));
		parent.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		// INHERIT_FORCE makes child controls take the white background too.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);

		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout());

		tabFolder = new CTabFolder(container, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		// license page
		createDVLicenseTab();

		// terms
		createLicenseTermsTab();

		// 3rd party
		create3rdPartyTab();

		// license browser
		createLicenseBrowserTab();

		// Tab indexes follow creation order: 0 is the product license and 3 is the browser, which
		// is created last.
		tabFolder.setSelection(0);


		Composite footer = new Composite(parent, SWT.NONE);
		footer.setLayout(new GridLayout());
		footer.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		final Link link = new Link(footer , SWT.CENTER);
		link.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		link.setText("For license terms and source code of the open source components please visit <a href=\"http://www.vendor.example/downloads/thirdparty\">download page</a>");
		// The shared BrowserUtils listener handles clicks on the link's anchor, as it does for the
		// mail link below.
		link.addSelectionListener(BrowserUtils.sysBrowserLinkListener);

		final Link mailTo = new Link(footer , SWT.CENTER);
		mailTo.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		mailTo.setText("or send inquiry to <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a>");
		mailTo.addSelectionListener(BrowserUtils.sysBrowserLinkListener);

		return container;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Pins the minimum size to the initial size, so the user can enlarge the dialog but cannot
		// shrink it below the tool dialog size.
		getShell().setMinimumSize(getInitialSize());
	}

	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getToolDialog();
	}

	private void create3rdPartyTab() {
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(" 3rd Party ");
		tabItem.setImage(UiTools.getPNGImage("3rd-party"));

		Composite panel = new Composite(tabFolder, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));

		Link browserLink = new Link(panel, SWT.NONE);
		browserLink.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
		browserLink.setToolTipText("Offline license browser. Allows to read full text of all the licenses mentioned below");
		// The href value is not used; the listener below only switches tabs.
		browserLink.setText("<a href=\"dummyURL\">Read all licenses</a>");
		browserLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Index 3 points to the License browser tab only while createContents creates the
				// tabs in its current order.
				tabFolder.setSelection(3);
			}
		});

		final Text text = new Text(panel, SWT.CENTER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		// If the file cannot be read, the text shows the exception message instead.
		text.setText(getFileContent(LICENSE_3RD_TXT));

		tabItem.setControl(panel);
	}

	private void createDVLicenseTab() {
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText("Acme Fusion license ");
		tabItem.setImage(UiTools.getPNGImage("tellenia-16")); //$NON-NLS-1$
		final Composite composite = new Composite(tabFolder, SWT.NONE);
		tabItem.setControl(composite);
		composite.setLayout(new GridLayout(1, false));

		// There are three outcomes: not connected shows a connect hint, connected without license
		// info shows a no-license notice, and otherwise the details are listed.
		if(backEnd.isInitialized()) {
			final LicenseInfo li = backEnd.getLicenseInfo();

			if(li != null) {
				Label label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				label.setFont(h1Font);

				if(li.isTrial()) {
					label.setText("Acme Fusion TRIAL License");
				}
				else {
					label.setText("Acme Fusion License");
				}

				label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

				// The expiration becomes a Joda DateTime through its epoch milliseconds, so it can
				// be compared with now and printed as day/month/year.
				final DateTime expDate = new DateTime(li.getExpiration().getTime());
				final DateTime nowDate = new DateTime();
				final String expDateString = DateTimeFormat.forPattern("dd/MM/yyyy").print(expDate);

				if(expDate.isAfterNow()) {
					// daysBetween counts whole days. An expiry 5 days and 3 hours away gives 5,
					// and the label reads '6 days'. Less than 24 hours gives 0, shown as 'today'.
					final int days = Days.daysBetween(nowDate, expDate).getDays();
					final String daysLeft;
					switch (days) {
					case 0:
						daysLeft = "today";
						break;
					case 1:
						daysLeft = "tomorrow";
						break;
					default:
						daysLeft = String.format("%d days", days+1);
					}

					label.setText(String.format("Expires on %s (%s)", expDateString, daysLeft));
				} else {
					// Reached when the expiration is now or already past; the line is drawn larger
					// and in red.
					label.setText(String.format("Expired on %s", expDateString));
					label.setFont(h2Font);
					label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				}

				// Empty labels act as spacer rows in the one-column grid.
				new Label(composite, SWT.NONE);
				label = new Label(composite, SWT.NONE);
				label.setText("License holder");
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				label.setFont(h2Font);

				label = new Label(composite, SWT.NONE);
				label.setText(String.format("\"%s\", %s, %s", li.getHolder().getCompany(),
						li.getHolder().getLocation(), li.getHolder().getCountry()));
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

				label = new Label(composite, SWT.NONE);

				// A consumer amount of exactly 1 is reported as single; any other value, including
				// 0, is reported as multi.
				final String lt = li.getConsumerAmount() == 1 ? "Single license" : "Multi-license";
				label.setText(String.format("Type : %s, %s", li.getConsumerType(), lt));
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

				new Label(composite, SWT.NONE);
				label = new Label(composite, SWT.NONE);
				label.setText("Additional information");
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				label.setFont(h2Font);

				label = new Label(composite, SWT.NONE);
				label.setText(li.getInfo());
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

				// The limit section is added only when the back end supplies limit text.
				if (li.getLimitInfo()!= null) {
					new Label(composite, SWT.NONE);
					label = new Label(composite, SWT.NONE);
					label.setText("Limit Information:");
					label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					label.setFont(h2Font);

					label = new Label(composite, SWT.NONE);
					label.setText(li.getLimitInfo());
					label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				}
			} else {
				Label label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
				label.setFont(h1Font);
				label.setText("Acme Fusion License");

				label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				label.setText("No valid license is found. Please contact sales to purchase a license.");
			}
		} else {
			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			label.setFont(h1Font);
			label.setText("Acme Fusion License");

			label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			label.setText("Connect to the server to retrieve license information");
		}
	}

	private void createLicenseBrowserTab() {
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(" License browser ");
		tabItem.setImage(UiTools.getPNGImage("read"));
		final SashForm sashForm = new SashForm(tabFolder, SWT.SMOOTH);
		final ListViewer listViewer = new ListViewer(sashForm, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		listViewer.setContentProvider(new ArrayContentProvider());
		// The list shows the map's titles in insertion order; the selection listener maps a title
		// back to its file path.
		listViewer.setInput(licenses.keySet());
		final Text text = new Text(sashForm, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI | SWT.BORDER);
		text.setText(HINT);
		// The list gets one quarter of the width and the text gets three quarters.
		sashForm.setWeights(new int[]{1,3});

		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Selection is single, so the first element is the only chosen title; clearing the
				// selection restores the hint.
				if(!event.getSelection().isEmpty()) {
					text.setText(getFileContent(licenses.get(((IStructuredSelection)event.getSelection()).getFirstElement())));
				} else {
					text.setText(HINT);
				}
			}
		});
		tabItem.setControl(sashForm);
	}

	private void createLicenseTermsTab() {
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(" License terms ");
		tabItem.setImage(UiTools.getPNGImage("tellenia-16")); //$NON-NLS-1$
		final Text txtLicense = new Text(tabFolder, SWT.V_SCROLL
				| SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		tabItem.setControl(txtLicense);
		// Uses getFileContent as the other tabs do, so a missing file shows the error message in
		// place of the terms.
		txtLicense.setText(getFileContent(new StringBuilder("license-").append(DV_LICENSE_TYPE).append(".txt").toString()));
	}

	private String getFileContent(final String path) {
		final StringBuilder builder = new StringBuilder();
	    // Each line read, including the last, is followed by the platform line separator, with
	    // CRLF as the fallback when the property is unset.
	    final String lineSeparator = System.getProperty("line.separator", "\r\n");
		try {
			// Paths resolve inside this plug-in's bundle through the platform URL scheme, so
			// 'licenses/mit.txt' reads that file from the bundle.
			final URL url = new URL(new StringBuilder("platform:/plugin/com.tellenia.dv.gui.admin.studio/").append(path).toString());
			final InputStream inputStream = url.openConnection().getInputStream();
			// Decodes the file as UTF-8 whatever the platform default charset is.
			final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				builder.append(inputLine);
				builder.append(lineSeparator);
			}
			in.close();
		} catch (final IOException e) {
			// An open or read failure comes back as its message text, so callers display it
			// instead of handling an exception. An empty file yields an empty string.
			return e.getMessage();
		}
		return builder.toString();
	}

}
