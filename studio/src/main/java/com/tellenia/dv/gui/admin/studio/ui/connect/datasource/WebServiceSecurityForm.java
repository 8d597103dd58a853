/*
 * Builds the SWT widgets for a web-service data source's authentication settings and converts them
 * to and from property strings. The createForm factory picks a form by security type: HTTP Basic
 * and WS-Security share a user name and password form, OAuth2 gets client and token fields, and
 * any other type gets a form with no widgets. Each form adds its labels and fields straight into
 * the caller's composite and records them, so setVisible can show, hide and collapse them as a
 * group. init fills the fields from saved properties, and getProperties returns them as escaped
 * entries led by the security type entry.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WebServiceSecurityForm {

    /**
     * Property key under which getProperties stores the chosen security type name, in the base
     * form and in both subclasses.
     */
    public static final String SECURITY_TYPE = "SecurityType"; //$NON-NLS-1$

    public enum WebServiceSecurityType {
        None,
        HTTPBasic,
        WSSecurity,
        OAuth2;

        /**
         * Scans the constants and compares their names without regard to case, so "oauth2" gives
         * OAuth2. An unrecognised or null string matches nothing and falls back to None instead of
         * throwing as valueOf would.
         */
        public static WebServiceSecurityType valueOfIgnorigCase(String typeString) {
            for (WebServiceSecurityType type : WebServiceSecurityType.values()) {
                if (type.toString().equalsIgnoreCase(typeString)) {
                    return type;
                }
            }
            return None;
        }
    }

    private WebServiceSecurityType type;
    /**
     * Widgets in the order they were created. setVisible acts on exactly these and not on any
     * other children of the parent.
     */
    private List<Control> controls = new ArrayList<>();
    private Composite parent;

    /**
     * A null type makes the switch throw NullPointerException. None and any unlisted value yield a
     * base form, which registers no controls and reports only the type entry.
     */
    public static WebServiceSecurityForm createForm(Composite parent, WebServiceSecurityType type) {
        switch (type) {
            case HTTPBasic:
            case WSSecurity:
                return new AuthSecurity(parent, type);
            case OAuth2:
                return new OAuthSecurity(parent);
            default:
                return new WebServiceSecurityForm(parent, WebServiceSecurityType.None);
        }
    }

    protected WebServiceSecurityForm(Composite parent, WebServiceSecurityType type) {
        this.parent = parent;
        this.type = type;

        GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = 0;
    }

    /**
     * Subclasses must call this for each widget they create. A widget left out of the list stays
     * visible and keeps taking space when the form is hidden.
     */
    protected void registerControl(Control control) {
        controls.add(control);
    }

    public void setVisible(boolean visible) {
        for (Control control : controls) {
            control.setVisible(visible);
            // exclude is a GridData field, so missing or other layout data is replaced with a
            // default GridData before the flag is set, and its earlier settings are dropped.
            if (!(control.getLayoutData() instanceof GridData)) {
                control.setLayoutData(new GridData());
            }
            ((GridData)control.getLayoutData()).exclude = !visible;
        }
        // Excluded widgets give up their grid cells, so relaying out the parent lets the remaining
        // children close the gap. Without this call the old positions stay until the next layout.
        parent.layout();
    }
    
    public List<String> getProperties() {
        return Arrays.asList(DatasourceParametersUtils.getEscapedString(SECURITY_TYPE, getType().toString()));
    }

    public void init(Map<String, String> dsProps) {
        // nothing to do.
    }

    public WebServiceSecurityType getType() {
        return type;
    }

    /**
     * Serves both HTTP Basic and WS-Security. The two types differ only in the type entry that
     * getProperties writes.
     */
    private static class AuthSecurity extends WebServiceSecurityForm {
        private static final String AUTH_PASSWORD = "AuthPassword"; //$NON-NLS-1$
        private static final String AUTH_USER_NAME = "AuthUserName"; //$NON-NLS-1$
        private Text authPasswordField;
        private Text authUserNameField;

        protected AuthSecurity(Composite parent, WebServiceSecurityType type) {
            super(parent, type);
            Label label;

            label = new Label(parent, SWT.NONE);
            label.setText("User name");
            registerControl(label);

            authUserNameField = new Text(parent, SWT.BORDER);
            authUserNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            registerControl(authUserNameField);

            label = new Label(parent, SWT.NONE);
            label.setText("Password"); //$NON-NLS-1$
            registerControl(label);

            authPasswordField = new Text(parent, SWT.BORDER | SWT.PASSWORD);
            authPasswordField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            registerControl(authPasswordField);
        }

        @Override
        public List<String> getProperties() {
            // The type entry comes first, then the user name and the password, each read from its
            // field under its own key.
            return Arrays.asList(DatasourceParametersUtils.getEscapedString(SECURITY_TYPE, getType().toString()),
                    DatasourceParametersUtils.getText(authUserNameField, AUTH_USER_NAME),
                    DatasourceParametersUtils.getText(authPasswordField, AUTH_PASSWORD));
        }

        @Override
        public void init(Map<String, String> dsProps) {
            // A key missing from dsProps comes back from get as null and is passed to copyValue as
            // is.
            DatasourceParametersUtils.copyValue(dsProps.get(AUTH_USER_NAME), authUserNameField);
            DatasourceParametersUtils.copyValue(dsProps.get(AUTH_PASSWORD), authPasswordField);
        }
    }

    private static class OAuthSecurity extends WebServiceSecurityForm {
        private static final String CLIENT_ID = "ClientId"; //$NON-NLS-1$
        private static final String CLIENT_SECRET = "ClientSecret"; //$NON-NLS-1$
        private static final String REFRESH_TOKEN = "RefreshToken"; //$NON-NLS-1$
        private static final String ACCESS_TOKEN_ENDPOINT = "AccessTokenEndpoint"; //$NON-NLS-1$
        private static final String GOOGLE_ACCESS_TOKEN_ENDPOINT = "https://accounts.google.com/o/oauth2/token"; //$NON-NLS-1$
        private Text clientIdField;
        private Text clientSecretField;
        private Text refreshTokenField;
        /**
         * No widget edits this value. It holds whatever init loaded, or the Google token endpoint
         * if nothing was loaded, and getProperties writes it back unchanged.
         */
        private String accessTokenEndpoint = GOOGLE_ACCESS_TOKEN_ENDPOINT;

        protected OAuthSecurity(Composite parent) {
            super(parent, WebServiceSecurityType.OAuth2);
            Label label;
            GridData fieldLayoutData;

            label = new Label(parent, SWT.NONE);
            label.setText("Client Id");
            registerControl(label);

            clientIdField = new Text(parent, SWT.BORDER);
            fieldLayoutData = new GridData(GridData.FILL_HORIZONTAL);
            // A width hint of 100 fixes the field's preferred width, so a long value does not
            // widen its grid column. FILL_HORIZONTAL still stretches the field into any spare
            // space.
            fieldLayoutData.widthHint = 100;
            clientIdField.setLayoutData(fieldLayoutData);
            registerControl(clientIdField);

            label = new Label(parent, SWT.NONE);
            label.setText("Client secret");
            registerControl(label);

            clientSecretField = new Text(parent, SWT.BORDER | SWT.PASSWORD);
            fieldLayoutData = new GridData(GridData.FILL_HORIZONTAL);
            fieldLayoutData.widthHint = 100;
            clientSecretField.setLayoutData(fieldLayoutData);
            registerControl(clientSecretField);

            label = new Label(parent, SWT.NONE);
            label.setText("Refresh token");
            registerControl(label);

            GridData refreshTokenLayoutData = new GridData(GridData.FILL_HORIZONTAL);
            // The refresh token field spans three columns and has no width hint, unlike the client
            // fields.
            refreshTokenLayoutData.horizontalSpan = 3;
            refreshTokenField = new Text(parent, SWT.BORDER | SWT.PASSWORD);
            refreshTokenField.setLayoutData(refreshTokenLayoutData);
            registerControl(refreshTokenField);
        }


        @Override
        public List<String> getProperties() {
            return Arrays.asList(DatasourceParametersUtils.getEscapedString(SECURITY_TYPE, getType().toString()),
                    DatasourceParametersUtils.getText(clientIdField, CLIENT_ID),
                    DatasourceParametersUtils.getText(clientSecretField, CLIENT_SECRET),
                    DatasourceParametersUtils.getText(refreshTokenField, REFRESH_TOKEN),
                    DatasourceParametersUtils.getEscapedString(ACCESS_TOKEN_ENDPOINT, accessTokenEndpoint));
        }

        @Override
        public void init(Map<String, String> dsProps) {
            DatasourceParametersUtils.copyValue(dsProps.get(CLIENT_ID), clientIdField);
            DatasourceParametersUtils.copyValue(dsProps.get(CLIENT_SECRET), clientSecretField);
            DatasourceParametersUtils.copyValue(dsProps.get(REFRESH_TOKEN), refreshTokenField);
            // getOrDefault puts back the Google endpoint when the key is absent, so calling init
            // again with other properties does not keep an earlier endpoint.
            accessTokenEndpoint = dsProps.getOrDefault(ACCESS_TOKEN_ENDPOINT, GOOGLE_ACCESS_TOKEN_ENDPOINT);
        }
    }
}
