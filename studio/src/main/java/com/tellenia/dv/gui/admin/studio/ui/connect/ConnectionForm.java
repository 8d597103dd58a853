/*
 * Shows a resizable JFace title-area dialog where the user picks a saved server connection or
 * enters host, port, database, credentials and an authorization type, then tests or opens the
 * connection through the injected back end. Saved connections come from a ConnectionPersister
 * whose list order matches the combo items, so choosing an item loads that entry through
 * setConnectionData. A shared modify listener clears the combo selection and the default flag
 * whenever the user edits a field, and setConnectionData mutes it while it writes. Widgets are
 * built in createDialogArea and filled later in initializeBounds. After a successful connect,
 * savePreferences stores the startup choices and decides, sometimes after asking the user, whether
 * to add or overwrite the stored connection.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.StudioVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DVServerAuthorizationType;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DVServerAuthorizationTypeArea;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Widgets are kept as fields so that listeners, setConnectionData and savePreferences can read and
 * write them; apart from the injected services and the persister, every field stays null until
 * createDialogArea has run.
 */
public class ConnectionForm extends TitleAreaDialog {

    /**
     * Passed as the optional hint to ExceptionUtils on both connect and test failures, along with
     * a supplier that asks the back end for the server version.
     */
    public static final String STARTING_SERVER_HINT = "The CData Virtuality server might still be starting, please try again shortly."; //$NON-NLS-1$

    /**
     * These are field-injected, so they are set only after the constructor runs and are used only
     * from createDialogArea and later callbacks.
     */
    @Inject private IBackEnd backEnd;
    @Inject private IHelpService helpService;
    @Inject private NotificationService notificationService;

    /**
     * The SSL checkbox listener writes these into the port field: checking SSL replaces any port
     * with 31001, and unchecking it puts back 31000.
     */
    private static final String DEFAULT_PORT = "31000"; //$NON-NLS-1$
    private static final String DEFAULT_SSL_PORT = "31001"; //$NON-NLS-1$

    private Text hostField;
	private Text titleField;
	private Text portField;
	private Text dbField;
	private Text usernameField;
	private Text passwordField;

	/**
	 * Created with the dialog. Its getConnections order must match the combo items, because the
	 * listeners use the combo index directly as a list index.
	 */
	private ConnectionPersister connectionPerister = new ConnectionPersister();
	private Combo connections;
	private Button deleteConnButton;
	/**
	 * Attached to the title, host, port, database and user name fields, but not to the password
	 * field, so changing only the password keeps the combo selection.
	 */
	private SettingsModifyListener modifyListener;
	private Button rememberPassword;
	private Button isActiveConn;
	private Button useAutoConnect;
    private Button dontShowOnStatup;
	private Button sslCheck;

	private Button noAuthTypeButton;
	private Button oAuth2Button;
	private Button openIdButton;
	private DVServerAuthorizationTypeArea authArea;
	/**
	 * True while the shell height includes the authorization area, so resizeShellByAuthForm adds
	 * or removes that height only once per change of state.
	 */
	private boolean isAuthControlExpanded;

	@Inject
	public ConnectionForm(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        getShell().setMinimumSize(this.getInitialSize()); // to allow the form to enlarge, but not to become smaller then the initial size
        this.setInitialConnectionData();
    }

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
        // CLIENT_ID + 1 is the custom id that buttonPressed checks to run testPressed.
        this.createButton(parent, IDialogConstants.CLIENT_ID + 1, "Test connection", true); //$NON-NLS-1$
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        this.createButton(parent, IDialogConstants.OK_ID, "Connect", true).setImage(UiTools.getPNGImage("connect")); //$NON-NLS-1$
	}

    @Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
        if (buttonId == IDialogConstants.CLIENT_ID + 1) {
            this.testPressed();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        this.setTitleImage(UiTools.getPNGImage("connect64")); //$NON-NLS-1$
        this.getShell().setImage(UiTools.getPNGImage("connect")); //$NON-NLS-1$

        Composite area = (Composite) super.createDialogArea(parent);

        this.getShell().setText(this.getDialogTitleText());
		this.helpService.handleDialogHelpEvent(this);
		this.setTitle("Connect to CData Virtuality Server"); //$NON-NLS-1$

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		Label l = new Label(container, SWT.NONE);
		l.setText("Connections"); //$NON-NLS-1$
		this.connections = new Combo(container, SWT.READ_ONLY);
		this.connections.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.connections.setToolTipText("The list of the previous connections"); //$NON-NLS-1$

        this.modifyListener = new SettingsModifyListener();

		this.deleteConnButton = new Button(container, SWT.NONE);
		this.deleteConnButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		this.deleteConnButton.setImage(UiTools.getPNGImage("remove-connection")); //$NON-NLS-1$
		this.deleteConnButton.setToolTipText("Remove the selected connection"); //$NON-NLS-1$
		// The combo has no items yet at this point because setInitialConnectionData runs later, so
		// the index is -1 and the button starts disabled.
		this.deleteConnButton.setEnabled(this.connections.getSelectionIndex() > -1);

		this.connections.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				if (ConnectionForm.this.connections.getSelectionIndex() > -1) {
					ConnectionForm.this.deleteConnButton.setEnabled(true);
					// The combo index and the persister list index are the same because the items
					// were built from getConnections in the same order.
					ConnectionData data = ConnectionForm.this.connectionPerister.getConnections().get(ConnectionForm.this.connections.getSelectionIndex());
					ConnectionForm.this.setConnectionData(data);
				} else {
					ConnectionForm.this.deleteConnButton.setEnabled(false);
				}
			}
		});

		this.deleteConnButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				if (ConnectionForm.this.connections.getSelectionIndex() > -1) {
					ConnectionData data = ConnectionForm.this.connectionPerister.getConnections().get(ConnectionForm.this.connections.getSelectionIndex());
					ConnectionForm.this.removeConnection(data);
				}
			}
		});

		l = new Label(container, SWT.NONE);
		l.setText("Title"); //$NON-NLS-1$
        this.titleField = new Text(container, SWT.BORDER);
		this.titleField.setLayoutData(this.twoColGridData());
        this.titleField.addModifyListener(this.modifyListener);
		this.titleField.setToolTipText("Enter the title of the connection"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Host"); //$NON-NLS-1$
        this.hostField = new Text(container, SWT.BORDER);
		this.hostField.setLayoutData(this.twoColGridData());
        this.hostField.addModifyListener(this.modifyListener);
		this.hostField.setToolTipText("Enter the host address of the CData Virtuality Server"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Port"); //$NON-NLS-1$
        this.portField = new Text(container, SWT.BORDER);
		this.portField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.portField.addModifyListener(this.modifyListener);
		this.portField.setToolTipText("Enter the port number to connect to"); //$NON-NLS-1$

		this.sslCheck = new Button(container, SWT.CHECK);
		this.sslCheck.setText("SSL"); //$NON-NLS-1$
		this.sslCheck.setToolTipText("Enable encrypted connection via SSL"); //$NON-NLS-1$
		// SWT fires this only on user clicks, not on setSelection, so loading a connection keeps
		// its stored port. Because the port field has the modify listener, a click here also
		// clears the combo selection and the default box.
		this.sslCheck.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				if (ConnectionForm.this.sslCheck.getSelection()) {
					ConnectionForm.this.portField.setText(DEFAULT_SSL_PORT);
				} else {
					ConnectionForm.this.portField.setText(DEFAULT_PORT);
				}
			}
		});

		l = new Label(container, SWT.NONE);
		l.setText("Database"); //$NON-NLS-1$
        this.dbField = new Text(container, SWT.BORDER);
		this.dbField.setLayoutData(this.twoColGridData());
		this.dbField.setToolTipText("Enter the name of the tellenia schema"); //$NON-NLS-1$
        this.dbField.addModifyListener(this.modifyListener);

		l = new Label(container, SWT.NONE);
		l.setText("User name"); //$NON-NLS-1$
        this.usernameField = new Text(container, SWT.BORDER);
		this.usernameField.setLayoutData(this.twoColGridData());
		this.usernameField.setToolTipText("Enter the username that will be used to connect to CData Virtuality Server"); //$NON-NLS-1$
        this.usernameField.addModifyListener(this.modifyListener);

		l = new Label(container, SWT.NONE);
		l.setText("Password"); //$NON-NLS-1$
        // SWT.PASSWORD masks the input. No modify listener is attached here.
        this.passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		this.passwordField.setLayoutData(this.twoColGridData());
		this.passwordField.setToolTipText("Enter the password that will be used to connect to CData Virtuality Server"); //$NON-NLS-1$

		this.createAuthForm(container);

		l = new Label(container, SWT.NONE);
        this.rememberPassword = new Button(container, SWT.CHECK);
        this.rememberPassword.setText("Remember password"); //$NON-NLS-1$
		this.rememberPassword.setLayoutData(this.twoColGridData());
        // This initial value is overwritten when setConnectionData loads a connection.
        this.rememberPassword.setSelection(this.connectionPerister.isRememberPassword());

		l = new Label(container, SWT.NONE);
        this.isActiveConn = new Button(container, SWT.CHECK);
        this.isActiveConn.setText("Use this connection as default"); //$NON-NLS-1$
		this.isActiveConn.setLayoutData(this.twoColGridData());

		l = new Label(container, SWT.NONE);
        this.useAutoConnect = new Button(container, SWT.CHECK);
        this.useAutoConnect.setText("Connect on startup"); //$NON-NLS-1$
		this.useAutoConnect.setLayoutData(this.twoColGridData());
        this.useAutoConnect.setSelection(this.connectionPerister.isConnectOnStartup());

        l = new Label(container, SWT.NONE);
        this.dontShowOnStatup = new Button(container, SWT.CHECK);
        this.dontShowOnStatup.setText("Don`t show this dialog on startup"); //$NON-NLS-1$
        // The checkbox is the inverse of the notification state: checked means the startup
        // notification for this form is disabled.
        this.dontShowOnStatup.setSelection(!this.notificationService.isEnabled(Notification.Form.CONNECTION_FORM_ON_STARTUP));
        this.dontShowOnStatup.setLayoutData(this.twoColGridData());

		return area;
	}

	/**
	 * Returns early when the shell is already in the requested state; for example, switching from
	 * OAuth2 to OpenID asks to grow twice, and only the first call adds the authorization area's
	 * height to the shell.
	 */
	private void resizeShellByAuthForm(boolean increase) {
		if ((increase && isAuthControlExpanded) || (!increase && !isAuthControlExpanded)){
			return;
		}
		Point size = getShell().getSize();
		if (increase) {
			size.y += authArea.getControlSize().y;
			isAuthControlExpanded = true;
		} else {
			size.y -= authArea.getControlSize().y;
			isAuthControlExpanded = false;
		}
		getShell().setSize(size);
	}

	/**
	 * Builds three radio buttons in one equal-width row spanning two columns, then the
	 * authorization area. Each radio switches the area to its type, enables or disables user name
	 * and password, and grows or shrinks the shell.
	 */
	private void createAuthForm(Composite container) {
		Label label = new Label(container, SWT.NONE);
		label.setText("Security type");

		Composite authTypeGroup = new Composite(container, SWT.NONE);
		authTypeGroup.setLayout(new GridLayout(3, true));
		authTypeGroup.setLayoutData(this.twoColGridData());

		this.noAuthTypeButton = new Button(authTypeGroup, SWT.RADIO);
		this.noAuthTypeButton.setText(DVServerAuthorizationType.MISSING.getName());
		this.noAuthTypeButton.setSelection(true);
		this.noAuthTypeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				authArea.updateControls(DVServerAuthorizationType.MISSING);
				enableDefaultUsernamePassword(true);
				resizeShellByAuthForm(false);
			}
		});

		this.oAuth2Button = new Button(authTypeGroup, SWT.RADIO);
		this.oAuth2Button.setText(DVServerAuthorizationType.OAUTH2.getName());
		this.oAuth2Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				authArea.updateControls(DVServerAuthorizationType.OAUTH2);
				enableDefaultUsernamePassword(false);
				resizeShellByAuthForm(true);
			}
		});

		this.openIdButton = new Button(authTypeGroup, SWT.RADIO);
		this.openIdButton.setText(DVServerAuthorizationType.OPENID_CONNECT.getName());
		this.openIdButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				authArea.updateControls(DVServerAuthorizationType.OPENID_CONNECT);
				enableDefaultUsernamePassword(false);
				resizeShellByAuthForm(true);
			}
		});

		// The area is added to the container after the radio row, so it takes the following grid
		// cells; it starts in the MISSING (no authorization) state.
		authArea = new DVServerAuthorizationTypeArea(container, DVServerAuthorizationType.MISSING, true);
	}

	/**
	 * Disabled while OAuth2 or OpenID Connect is in use. okPressed checks usernameField.isEnabled
	 * to decide whether to send these credentials.
	 */
	private void enableDefaultUsernamePassword(boolean enable) {
	    usernameField.setEnabled(enable);
	    passwordField.setEnabled(enable);
    }

    private String getDialogTitleText() {
        // Falls back to N/A when the property is missing or still holds a placeholder starting
        // with "$"; for example, "${release}" gives a title ending in "(N/A)".
        String studioVersion = StudioVersion.VERSIONS.getProperty("release.version", "N/A"); //$NON-NLS-1$ //$NON-NLS-2$
        if (studioVersion.startsWith("$")) { //$NON-NLS-1$
            studioVersion = "N/A"; //$NON-NLS-1$
        }
        return String.format("CData Virtuality Studio (%s)", studioVersion); //$NON-NLS-1$
    }

    /**
     * Each call returns a new GridData because SWT layout data must not be shared between
     * controls.
     */
    private GridData twoColGridData() {
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		return gridData;
	}

    /**
     * Fills the combo in persister order and selects the active index. It then loads the active
     * connection, or else the last successful one; if both are null, setConnectionData falls back
     * to the default connection.
     */
    private void setInitialConnectionData() {
        List<String> connectionsIntems = new ArrayList<>();
        for (ConnectionData connectionData : this.connectionPerister.getConnections()) {
            connectionsIntems.add(connectionData.toString());
        }
        this.connections.setItems(connectionsIntems.toArray(new String[connectionsIntems.size()]));
        this.connections.select(this.connectionPerister.getActiveConnectionIndex());

        ConnectionData activeConnection = this.connectionPerister.getActiveConnection();
        ConnectionData lastActiveConnection = this.connectionPerister.getLastSuccesfulConnection();
        this.setConnectionData(activeConnection != null ? activeConnection : lastActiveConnection);
    }

	/**
	 * Mutes the modify listener while fields are written, so programmatic setText does not clear
	 * the combo selection or the default box. A null argument loads
	 * IAppConstants.DEFAULT_CONNECTION and deselects the combo. A null title leaves the title
	 * field unchanged.
	 */
	private void setConnectionData(ConnectionData data) {
        this.modifyListener.active = false;
		if (data == null) {
			data = IAppConstants.DEFAULT_CONNECTION;
			this.connections.select(-1);
		}

		if (data.title != null) {
			this.titleField.setText(data.title);
		}
		this.hostField.setText(data.host);
		this.portField.setText(data.port);
		this.dbField.setText(data.db);
        this.sslCheck.setSelection(data.ssl);

		this.usernameField.setText(data.username);
		this.passwordField.setText(data.password);
		// Reflects whether a password is stored; a connection saved with an empty password shows
		// the box unchecked.
		this.rememberPassword.setSelection(!this.passwordField.getText().isEmpty());
		this.isActiveConn.setSelection(data.equals(this.connectionPerister.getActiveConnection()));

		if (data.additionalParameters != null) {
			// initControls reports the type found in the parameters; when it returns null, the
			// radio buttons and the shell size are left as they were.
			DVServerAuthorizationType authType = this.authArea.initControls(data.additionalParameters);
			if (authType != null) {
				this.noAuthTypeButton.setSelection(false);
				this.oAuth2Button.setSelection(authType == DVServerAuthorizationType.OAUTH2);
				this.openIdButton.setSelection(authType == DVServerAuthorizationType.OPENID_CONNECT);

				this.enableDefaultUsernamePassword(false);
				if (authType == DVServerAuthorizationType.OAUTH2 || authType == DVServerAuthorizationType.OPENID_CONNECT) {
				    // For OAuth types, the box is checked when a stored OAuth password or refresh
				    // token is non-empty; for example, a refresh token alone is enough.
				    this.rememberPassword.setSelection((data.getOAuthPassword() != null && !data.getOAuthPassword().isEmpty())
				            || (data.getOAuthRefreshToken() != null && !data.getOAuthRefreshToken().isEmpty()));
		            this.enableDefaultUsernamePassword(false);
					this.resizeShellByAuthForm(true);
				} else {
					this.noAuthTypeButton.setSelection(true);
				}
			}
		} else {
			// With no additional parameters, the form returns to the no-authorization state: plain
			// credentials are enabled and the shell shrinks if it was enlarged.
			this.oAuth2Button.setSelection(false);
			this.openIdButton.setSelection(false);
			this.noAuthTypeButton.setSelection(true);

			this.authArea.updateControls(DVServerAuthorizationType.MISSING);
			this.enableDefaultUsernamePassword(true);
			this.resizeShellByAuthForm(false);
		}

        this.modifyListener.active = true;
	}

	/**
	 * Removes the connection only after the user confirms. The form is then reset to defaults and
	 * the combo rebuilt from the persister, so combo indices again match list indices.
	 */
	private void removeConnection(ConnectionData data) {
		if (data != null) {
			boolean confirm = MessageDialog.openConfirm(getParentShell(), "Remove connection", "Do you really want to remove this connection?");
			if (confirm) {
				this.connectionPerister.removeConnection(data);
				this.setConnectionData(null);

		        List<String> connectionsIntems = new ArrayList<>();
		        for (ConnectionData connectionData : this.connectionPerister.getConnections()) {
		            connectionsIntems.add(connectionData.toString());
		        }
		        this.connections.setItems(connectionsIntems.toArray(new String[connectionsIntems.size()]));

			}
		}
	}

	@Override
	protected void okPressed() {
	    try {
            String username = null;
            String password = null;
            if (this.usernameField.isEnabled()) {
                username = this.usernameField.getText();
                password = this.passwordField.getText();
            }
            this.backEnd.connect(this.hostField.getText(), Integer.valueOf(this.portField.getText()), this.sslCheck.getSelection(), username, password, this.dbField.getText(), this.titleField.getText(), this.authArea.getAuthParameters());
    		this.savePreferences();
    		super.okPressed();
	    } catch (Exception e) {
	        // The version lookup is passed as a lambda, so it runs only if the handler calls it.
	        ExceptionUtils.handleExceptionWithOptionalHint(e, "Connection failed", STARTING_SERVER_HINT, () -> ServerVersion.getServerVersion(backEnd)); //$NON-NLS-1$
	    }
	}

	private void savePreferences() {
	    // Save preferences
        if (this.dontShowOnStatup.getSelection()) {
            this.notificationService.disableNotification(Notification.Form.CONNECTION_FORM_ON_STARTUP);
        } else {
            this.notificationService.enableNotification(Notification.Form.CONNECTION_FORM_ON_STARTUP);
        }

        this.connectionPerister.setRememberPassword(this.rememberPassword.getSelection());

        // The snapshot takes the field values even when the fields are disabled. When
        // authorization parameters exist, the user name and password are blanked because those
        // credentials travel in the parameters.
        ConnectionData newConn = new ConnectionData(this.titleField.getText(), this.hostField.getText(), this.portField.getText(), this.sslCheck.getSelection(), this.dbField.getText(),
                this.usernameField.getText(), this.passwordField.getText(), this.authArea.getAuthParameters());
        if (this.authArea.getAuthParameters() != null) {
            newConn.username = "";
            newConn.password = "";
        }

        // An existing entry is found through equals. With Remember unchecked and a stored
        // password, the user confirms removing it. With Remember checked and a changed password,
        // the user confirms the update. Otherwise the entry is added directly. If the user
        // declines, nothing is added.
        ConnectionData persitedConnection = this.findPersitedConnection(newConn);
        if (persitedConnection != null) {
            if (this.willLoosePassword(persitedConnection)) {
                this.showPasswordRemovalDialog(newConn);
            } else if (this.isNewPassword(newConn, persitedConnection)) {
                this.showPasswordUpdateDialog(newConn);
            } else {
                this.connectionPerister.addConnection(newConn, this.isActiveConn.getSelection());
            }
        } else {
            this.connectionPerister.addConnection(newConn, this.isActiveConn.getSelection());
        }

        // Saved whatever happened to the connection entry above.
        this.connectionPerister.setConnectOnStartup(this.useAutoConnect.getSelection());
    }

	private void showPasswordUpdateDialog(ConnectionData newConn) {
	    boolean override = MessageDialog.openConfirm(getParentShell(), "Update password", "Password for the stored connection has been changed. Would you like to save it?");
        if (override) {
            this.connectionPerister.addConnection(newConn, this.isActiveConn.getSelection());
        }
    }

    private void showPasswordRemovalDialog(ConnectionData newConn) {
        boolean loosePassword = MessageDialog.openConfirm(getParentShell(), "Connecting without remembering the password", "You have disabled the \"Remember password\" option for an existing connection. If you continue, the password will no longer be saved.");
        if (loosePassword) {
            this.connectionPerister.addConnection(newConn, this.isActiveConn.getSelection());
        }
    }

    /**
     * Returns false when Remember is checked. For an OAuth type with a stored OAuth user, it
     * checks the stored OAuth password; otherwise it checks the plain password, so a stored
     * "secret" with the box unchecked gives true.
     */
    private boolean willLoosePassword(ConnectionData persistedConn) {
        if (this.rememberPassword.getSelection()) {
            return false;
        }

        DVServerAuthorizationType authType = DVServerAuthorizationType.getAuthorizationTypeByValue(persistedConn.getAuthType());
        if ((authType == DVServerAuthorizationType.OAUTH2 || authType == DVServerAuthorizationType.OPENID_CONNECT) && persistedConn.getOAuthUser() != null) {
            return persistedConn.getOAuthPassword() != null && !persistedConn.getOAuthPassword().isEmpty();
	    }

        return !persistedConn.password.isEmpty();
    }

    /**
     * Returns false when Remember is unchecked. When both auth types are null, the plain passwords
     * are compared. A differing or one-sided type counts as new. For the same type, a new non-null
     * OAuth password that differs from the stored one counts as new; a null one does not.
     */
    private boolean isNewPassword(ConnectionData newConn, ConnectionData persistedConn) {
        if (!this.rememberPassword.getSelection()) {
            return false;
        }

        String newAuthType = newConn.getAuthType();
        String persistedAuthType = persistedConn.getAuthType();

        if (newAuthType == null && persistedAuthType == null) {
            return !newConn.password.equals(persistedConn.password);
        }

        // The first two clauses cover a null on either side, so equals is reached only when both
        // types are non-null; two nulls already returned above.
        if ((newAuthType == null && persistedAuthType != null) || (newAuthType != null && persistedAuthType == null) || !newAuthType.equals(persistedAuthType)) {
            return true;
        }

        if (newConn.getOAuthPassword() != null && !newConn.getOAuthPassword().equals(persistedConn.getOAuthPassword())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored instance, not the argument, so its saved password can be compared with
     * the new one.
     */
    private ConnectionData findPersitedConnection(ConnectionData currentConnection) {
        List<ConnectionData> existingConnections = this.connectionPerister.getConnections();
        int idx = existingConnections.indexOf(currentConnection);
        if (idx == -1) {
            return null;
        }
        return existingConnections.get(idx);
    }

	/**
	 * Unlike okPressed, this always sends the user name and password, even when those fields are
	 * disabled. It leaves the dialog open and shows an information box on success.
	 */
	protected void testPressed() {
		try {
			this.backEnd.testConnection(this.hostField.getText(), Integer.valueOf(this.portField.getText()), this.sslCheck.getSelection(), this.usernameField.getText(), this.passwordField.getText(), this.dbField.getText(), this.authArea.getAuthParameters());
			MessageDialog.openInformation(getShell(), "Connection successful", "Connection successful."); //$NON-NLS-1$
		} catch (Exception e) {
			ExceptionUtils.handleExceptionWithOptionalHint(e, "Connection failed", STARTING_SERVER_HINT, () -> ServerVersion.getServerVersion(this.backEnd));
		}
	}

    /**
     * Every callback goes to processChange, which, while active, clears the combo selection and
     * the default box, so after a user edit the form no longer points at a stored entry.
     */
    private final class SettingsModifyListener implements ModifyListener, SelectionListener {

        /**
         * setConnectionData sets this to false before its own writes and back to true afterwards.
         */
        public boolean active = true;

        private void processChange() {
            if (this.active) {
                ConnectionForm.this.connections.deselectAll();
                ConnectionForm.this.isActiveConn.setSelection(false);
            }
        }

        @Override
        public void modifyText(ModifyEvent e) {
            this.processChange();
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            this.processChange();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            this.processChange();
        }
    }

}
