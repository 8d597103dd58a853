/*
 * Shows the fields for one OAuth-style login, with a pair of radio buttons that switch between
 * username/password and access/refresh token fields. The configuration URL, client ID and client
 * secret are always shown. The two credential sets are shown or hidden by
 * onViaUsernameAndPasswordSelected and onViaTokenSelected. The token widgets are built lazily by
 * onViaTokenSelected the first time it runs. getAuthParameters reads the fields that belong to the
 * selected radio button into a map.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DVServerAuthComposite extends Composite {

    private Text configurationUrlField;
    private Text clientIdField;
    private Text clientSecretField;

    private Label usernameLabel;
    private Label passwordLabel;
    private Text usernameField;
    private Text passwordField;

    private Label accessTokenLabel;
    private Label refreshTokenLabel;
    /**
     * Null until createTokenAuthGroup runs; showLabel and showField skip null widgets.
     */
    private Text accessTokenField;
    private Text refreshTokenField;

    private Button viaUsernameAndPasswordButton;
    private Button viaTokenButton;

    /**
     * Null unless the composite was built with createUseDvRoles; getAuthParameters checks for
     * that.
     */
    private Button useDvRolesButton;

    public DVServerAuthComposite(Composite parent, boolean createUseDvRoles) {
        super(parent, SWT.NONE);
        createControls(createUseDvRoles);
    }

    private void createControls(boolean createUseDvRoles) {
        // Four columns: a label and a field that spans three columns, with no outer margins.
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridData layoutData;
        Label label;

        // This one GridData object is set on the three fields below and on the username and
        // password fields.
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;

        label = new Label(this, SWT.NONE);
        label.setText("Configuration URL");

        configurationUrlField = new Text(this, SWT.BORDER);
        configurationUrlField.setLayoutData(layoutData);

        label = new Label(this, SWT.NONE);
        label.setText("Client ID");

        clientIdField = new Text(this, SWT.BORDER);
        clientIdField.setLayoutData(layoutData);

        label = new Label(this, SWT.NONE);
        label.setText("Client Secret");

        clientSecretField = new Text(this, SWT.PASSWORD | SWT.BORDER);
        clientSecretField.setLayoutData(layoutData);

        // Both radio buttons share this composite, so SWT makes them mutually exclusive; it spans
        // all four columns.
        Composite buttonComposite = new Composite(this, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(2, true));
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        viaUsernameAndPasswordButton = new Button(buttonComposite, SWT.RADIO);
        viaUsernameAndPasswordButton.setText("Via Username and Password");
        viaUsernameAndPasswordButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        viaUsernameAndPasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onViaUsernameAndPasswordSelected();
            }
        });

        viaTokenButton = new Button(buttonComposite, SWT.RADIO);
        viaTokenButton.setText("Via Token");
        viaTokenButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        viaTokenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onViaTokenSelected();
            }
        });

        usernameLabel = new Label(this, SWT.NONE);
        usernameLabel.setText("Username");

        usernameField = new Text(this, SWT.BORDER);
        usernameField.setLayoutData(layoutData);

        passwordLabel = new Label(this, SWT.NONE);
        passwordLabel.setText("Password");

        passwordField = new Text(this, SWT.PASSWORD | SWT.BORDER);
        passwordField.setLayoutData(layoutData);

        // Token widgets are created here, before the checkbox, so they come earlier in grid order;
        // the next call hides them again and shows the username fields.
        if (createUseDvRoles) {
            onViaTokenSelected();
            GridData useDvRolesLayout = new GridData(GridData.FILL_HORIZONTAL);
            useDvRolesLayout.horizontalSpan = 4;
            useDvRolesButton = new Button(this, SWT.CHECK);
            useDvRolesButton.setText("Use CData Virtuality roles");
            useDvRolesButton.setLayoutData(useDvRolesLayout);

            onViaUsernameAndPasswordSelected();
        }
        // Username/password is the default mode, matching the fields left visible; setSelection
        // fires no selection event.
        viaUsernameAndPasswordButton.setSelection(true);
    }

    /**
     * Adds the four token widgets after the composite's current children; the two fields share one
     * new GridData.
     */
    private void createTokenAuthGroup() {
        GridData layoutData;

        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;

        accessTokenLabel = new Label(this, SWT.NONE);
        accessTokenLabel.setText("Access Token");

        accessTokenField = new Text(this, SWT.PASSWORD | SWT.BORDER);
        accessTokenField.setLayoutData(layoutData);

        refreshTokenLabel = new Label(this, SWT.NONE);
        refreshTokenLabel.setText("Refresh Token");

        refreshTokenField = new Text(this, SWT.PASSWORD | SWT.BORDER);
        refreshTokenField.setLayoutData(layoutData);
    }

    /**
     * Token widgets that do not exist yet are skipped by the null checks in showLabel and
     * showField.
     */
    public void onViaUsernameAndPasswordSelected() {
        showLabel(accessTokenLabel, false);
        showLabel(refreshTokenLabel, false);

        showField(accessTokenField, false);
        showField(refreshTokenField, false);

        showLabel(usernameLabel, true);
        showLabel(passwordLabel, true);

        showField(usernameField, true);
        showField(passwordField, true);

        refreshLayout();
    }

    /**
     * On the first call the token widgets do not exist; they are created instead of shown, and new
     * SWT widgets are visible.
     */
    public void onViaTokenSelected() {
        showLabel(usernameLabel, false);
        showField(usernameField, false);

        showLabel(passwordLabel, false);
        showField(passwordField, false);

        if (accessTokenLabel != null) {
            showLabel(accessTokenLabel, true);
            showLabel(refreshTokenLabel, true);

            showField(accessTokenField, true);
            showField(refreshTokenField, true);
        } else {
            // token widgets are created lazily on first use
            createTokenAuthGroup();
        }

        refreshLayout();
    }

    private void refreshLayout() {
        // Asks for this composite to be laid out again, so hidden and shown widgets are
        // rearranged.
        requestLayout();
    }

    /**
     * Visibility and layout data change together; the negated flag goes to UiTools.createGridData.
     */
    private void showLabel(Label label, boolean show) {
        if (label != null) {
            label.setVisible(show);
            label.setLayoutData(UiTools.createGridData(1, 1, !show));
        }
    }

    private void showField(Text field, boolean show) {
        if (field != null) {
            field.setVisible(show);
            field.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, !show));
        }
    }

    /**
     * Builds a new map on each call; e.g. in username mode the keys are configurationUrl,
     * clientId, clientSecret, user and password.
     */
    public Map<String, String> getAuthParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("configurationUrl", configurationUrlField.getText());
        params.put("clientId", clientIdField.getText());
        params.put("clientSecret", clientSecretField.getText());

        if (viaUsernameAndPasswordButton.getSelection()) {
            params.put("user", usernameField.getText());
            params.put("password", passwordField.getText());
        } else {
            params.put("accessToken", accessTokenField.getText());
            params.put("refreshToken", refreshTokenField.getText());
        }

        // useDvRoles is present only when the checkbox exists, as the string "true" or "false".
        if (useDvRolesButton != null) {
            params.put("useDvRoles", String.valueOf(useDvRolesButton.getSelection()));
        }

        return params;
    }

    public Text getConfigurationUrlField() {
        return configurationUrlField;
    }

    public Text getClientIdField() {
        return clientIdField;
    }

    public Text getClientSecretField() {
        return clientSecretField;
    }

    public Text getUsernameField() {
        return usernameField;
    }

    public Text getPasswordField() {
        return passwordField;
    }

    public Text getAccessTokenField() {
        return accessTokenField;
    }

    public Text getRefreshTokenField() {
        return refreshTokenField;
    }

    public Button getViaUsernameAndPasswordButton() {
        return viaUsernameAndPasswordButton;
    }

    public Button getViaTokenButton() {
        return viaTokenButton;
    }

    public Button getUseDvRolesButton() {
        return useDvRolesButton;
    }
}
