/*
 * Shows the server's SMTP settings in a form, remembers what was loaded, and on OK writes the form
 * back to the server. createControl first builds the widgets through createContents and
 * createOptions. It then calls initValues, which keeps the page disabled while it fetches the
 * configuration and fills prevSMTPParameters as a baseline. performOk compares the form with that
 * baseline and saves it when nothing changed or when a From address is present. Otherwise it asks
 * for a From address and keeps the page open. The password is never loaded, so it is only sent
 * after the user edits it.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.ServerPreferencesService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SMTPConfiguration;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SMTPConfigurationPage extends PreferencePage {

	/**
	 * Keys of the baseline map, one per form field.
	 */
	private enum SMTPParameters {
		HOST, PORT, SSL, STARTTLS, USERNAME, PASSWORD, FROM_ADDRESS
	}

	/**
	 * Loaded values stored as strings, with the port and flags converted by String.valueOf, so
	 * areParametersUpdated can compare them with equals. It stays null until a load succeeds, and
	 * performOk skips the compare-and-save while it is null.
	 */
	private Map<SMTPParameters, String> prevSMTPParameters;
	/**
	 * Set to true in createControl and performDefaults, and checked by performOk before it
	 * compares and saves.
	 */
	private boolean possiblyUpdated = false;
	/**
	 * Any edit of the password field sets this, including clearing it. While it is false, the
	 * password compares as "" and is sent as null.
	 */
	private boolean passwordDirty = false;
	/**
	 * Written inside performOk's safeExecute block and read after that block to decide whether the
	 * page may close.
	 */
	private boolean shouldApply = false;

	private Button sslButton;
	private Button starttlsButton;
	private Text hostText, portText, usernameText, passwordText, fromText;

	@Inject
	IBackEnd backEnd;
	private Composite container;

	@Inject
	public SMTPConfigurationPage() {
		super("SMTP Configuration"); //$NON-NLS-1$
		setImageDescriptor(UiTools.getPNGImageDescriptor("preferences")); //$NON-NLS-1$
	}

	@Override
	protected Control createContents(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, false));

		createOptions(container);

		return parent;
	}

	private void createOptions(Composite container) {

		Group grp = new Group(container, SWT.NONE);
		grp.setLayoutData(new GridData(GridData.FILL_BOTH));
		grp.setLayout(new GridLayout(2, false));
		grp.setText("Settings"); //$NON-NLS-1$
		grp.setToolTipText("Configure SMTP protocol values for email services"); //$NON-NLS-1$

		// Each check box takes one column of the two-column grid, so both share the first row.
		// Each label and text pair after them fills one row.
		sslButton = new Button(grp, SWT.CHECK);
		sslButton.setText("SSL"); //$NON-NLS-1$
		sslButton.setLayoutData(new GridData());
		((GridData) sslButton.getLayoutData()).horizontalSpan = 1;
		starttlsButton = new Button(grp, SWT.CHECK);
		starttlsButton.setText("STARTTLS"); //$NON-NLS-1$
		starttlsButton.setLayoutData(new GridData());
		((GridData) starttlsButton.getLayoutData()).horizontalSpan = 1;
		new Label(grp, SWT.NONE).setText("Host:"); //$NON-NLS-1$
		hostText = new Text(grp, SWT.BORDER);
		hostText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(grp, SWT.NONE).setText("Port:"); //$NON-NLS-1$
		portText = new Text(grp, SWT.BORDER);
		portText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Cancels any insertion that holds a non-digit, whether typed or pasted. Deletions carry
		// empty text and pass, so the field can still end up empty.
		portText.addListener(SWT.Verify, new Listener() {

			@Override
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		new Label(grp, SWT.NONE).setText("From Address:"); //$NON-NLS-1$
		fromText = new Text(grp, SWT.BORDER);
		fromText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(grp, SWT.NONE).setText("Username:"); //$NON-NLS-1$
		usernameText = new Text(grp, SWT.BORDER);
		usernameText.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(grp, SWT.NONE).setText("Password:"); //$NON-NLS-1$
		passwordText = new Text(grp, SWT.PASSWORD | SWT.BORDER);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				passwordDirty = true;
			}

		});
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// by default hide the defaults button
		// using this as a proxy to know when we can start processing stuff
		super.getDefaultsButton().setVisible(false);
		// setEnabled touches the Apply and Defaults buttons, so this must run after
		// super.createControl has created them.
		initValues();
		// ensure we start dirty
		possiblyUpdated = true;
	}

	private void initValues() {
		// The page stays disabled if the fetch fails, so values that never loaded cannot be edited
		// or applied.
		setEnabled(false);
		boolean success = UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {

				ServerPreferencesService prefService = backEnd.getServerPreferencesService();
				SMTPConfiguration config = prefService.getSMTPConfiguration();

				sslButton.setSelection(config.isSsl());
				starttlsButton.setSelection(config.isStarttls());
				hostText.setText(config.getHostname() != null ? config.getHostname() : "");
				// getPort is an int, so the field always gets digits, e.g. 25 becomes "25".
				portText.setText(String.valueOf(config.getPort()));
				usernameText.setText(config.getUsername() != null ? config.getUsername() : "");
				fromText.setText(config.getFrom() != null ? config.getFrom() : "");
				
				// Null strings become "" here just as they do in the fields, so an untouched form
				// matches the baseline, e.g. a null hostname gives "" in both places.
				prevSMTPParameters = new HashMap<SMTPParameters, String>();
				prevSMTPParameters.put(SMTPParameters.HOST, config.getHostname() != null ? config.getHostname() : "" );
				prevSMTPParameters.put(SMTPParameters.PORT,  String.valueOf(config.getPort()));
				prevSMTPParameters.put(SMTPParameters.SSL, String.valueOf(config.isSsl()));
				prevSMTPParameters.put(SMTPParameters.STARTTLS, String.valueOf(config.isStarttls()));
				prevSMTPParameters.put(SMTPParameters.USERNAME, config.getUsername() != null ? config.getUsername() : "");
				// Matches the "" that performOk compares while passwordDirty is false, so an
				// untouched password never counts as a change.
				prevSMTPParameters.put(SMTPParameters.PASSWORD, "");
				prevSMTPParameters.put(SMTPParameters.FROM_ADDRESS, config.getFrom() != null ? config.getFrom() : "");
			}
		}, "Unable to fetch data.", () -> ServerVersion.getServerVersion(backEnd));
		if (success) {
			setEnabled(true);
		}
	}

	private void setEnabled(boolean enabled) {
		UiTools.deepEnable(container, enabled);
		this.getDefaultsButton().setEnabled(enabled);
		this.getApplyButton().setEnabled(enabled);
	}

	@Override
	protected void performDefaults() {
		possiblyUpdated = true;
		super.performDefaults();
	}

	@Override
	public boolean performOk() {

		// possiblyUpdated is set once the page is created, so every OK after creation goes through
		// the comparison and save, unless the values failed to load and there is nothing to compare.
		if (possiblyUpdated && prevSMTPParameters != null) {
			boolean completed = UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					ServerPreferencesService prefService = backEnd.getServerPreferencesService();
					shouldApply = false;

					// Integer.valueOf throws on an empty field or on digits beyond the int range,
					// e.g. "99999999999". Every value is turned back into the baseline's string
					// form before comparing, so port "25" gives 25 and then "25", which equals the
					// stored "25".
					boolean isUpdated = areParametersUpdated(hostText.getText(), Integer.valueOf(portText.getText()),
							sslButton.getSelection(), starttlsButton.getSelection(), usernameText.getText(),
							passwordDirty ? passwordText.getText() : "", fromText.getText());

					// Applies when nothing changed, or when something changed and From is not
					// empty. For example, if the host changed and From is "", then isUpdated is
					// true, shouldApply is false and the dialog is shown. An unchanged form with
					// an empty From is still applied, resending the same values.
					shouldApply = !isUpdated || (isUpdated && !fromText.getText().equals("")) ? true : false;

					if (shouldApply) {
						prefService.setSMTPConfiguration(hostText.getText(), Integer.valueOf(portText.getText()),
								sslButton.getSelection(), starttlsButton.getSelection(), usernameText.getText(),
								passwordDirty ? passwordText.getText() : null, fromText.getText());
					}
				}
			}, "Unable to set SMTP configuration.", () -> ServerVersion.getServerVersion(backEnd));
			
			// A port that is not a number fails the run before shouldApply is set, so it stays false;
			// that failure has been reported, so the From address is asked for only when it was refused.
			if (shouldApply) {
				return super.performOk();
			} else {
				if (completed) {
					showFromMessageDialog(getShell());
				}
				return false;
			}
		}
		// Reached when no baseline was loaded or possiblyUpdated is false, and nothing is sent to
		// the server.
		return super.performOk();
	}

	
	private void showFromMessageDialog(Shell shell) {
		// The dialog has one OK button at default index 0. Adding SWT.SHEET requests a sheet-style
		// modal shell attached to the parent on platforms that support it.
		MessageDialog formMessageDialog = new MessageDialog(shell, "SMTP configuration", null,
				"Please, enter the From Address.", MessageDialog.QUESTION, 0, new String[]{IDialogConstants.OK_LABEL}) {
			@Override
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.SHEET;
			}
		};
		formMessageDialog.open();
	}

	/**
	 * Compares each argument with its baseline string and returns true at the first difference.
	 * The port and flags go through String.valueOf first, e.g. ssl true becomes "true", which
	 * differs from a stored "false".
	 */
	private boolean areParametersUpdated(String hostname, int port, boolean ssl, boolean starttls, String username,
			String password, String from) {

		if (!prevSMTPParameters.get(SMTPParameters.HOST).equals(hostname)
				|| !prevSMTPParameters.get(SMTPParameters.PORT).equals(String.valueOf(port))
				|| !prevSMTPParameters.get(SMTPParameters.SSL).equals(String.valueOf(ssl))
				|| !prevSMTPParameters.get(SMTPParameters.STARTTLS).equals(String.valueOf(starttls))
				|| !prevSMTPParameters.get(SMTPParameters.USERNAME).equals(username)
				|| !prevSMTPParameters.get(SMTPParameters.PASSWORD).equals(password)
				|| !prevSMTPParameters.get(SMTPParameters.FROM_ADDRESS).equals(from)) {
			return true;
		}
		return false;
	}

}
