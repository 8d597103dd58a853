/*
 * Wraps a titled group that holds two DVServerAuthComposite panels, one for OAuth 2.0 and one for
 * OpenID Connect. It shows the panel for the current DVServerAuthorizationType and hides the whole
 * group for MISSING. initControls reads a stored parameter map, switches the type and fills the
 * active panel. getAuthParameters does the reverse and adds the type's stored value under
 * "authType".
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class DVServerAuthorizationTypeArea {

    private final Composite parent;
    private DVServerAuthorizationType authType;

    private Group group;
    private DVServerAuthComposite oAuth2Composite;
    private DVServerAuthComposite openIdComposite;

    public DVServerAuthorizationTypeArea(Composite parent, DVServerAuthorizationType authType, boolean createUseDvRoles) {
        this.parent = parent;
        this.authType = authType;

        createControls(createUseDvRoles);
    }

    /**
     * Both panels are always created; tweakControlsVisibility decides which one shows.
     */
    private void createControls(boolean createUseDvRoles) {
        group = new Group(parent, SWT.NONE);
        group.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, false));
        group.setLayout(new GridLayout(1, false));

        refreshGroupTitle();

        oAuth2Composite = new DVServerAuthComposite(group, createUseDvRoles);
        openIdComposite = new DVServerAuthComposite(group, createUseDvRoles);

        tweakControlsVisibility();
    }

    public Point getControlSize() {
        // -1 is SWT.DEFAULT for both hints, so this gives the group's preferred size.
        return group.computeSize(-1, -1);
    }

    private void tweakControlsVisibility() {
        // MISSING hides the whole group; the other two cases show it with only their own panel.
        switch (authType) {
            case MISSING:
                showGroup(false);
                break;

            case OAUTH2:
                showGroup(true);
                showComposite(openIdComposite, false);
                showComposite(oAuth2Composite, true);
                break;

            case OPENID_CONNECT:
                showGroup(true);
                showComposite(oAuth2Composite, false);
                showComposite(openIdComposite, true);
                break;
        }
    }

    private void showGroup(boolean show) {
        group.setVisible(show);
        group.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, !show));
    }

    private void showComposite(Composite composite, boolean show) {
        composite.setVisible(show);
        composite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, !show));
    }

    private void refreshGroupTitle() {
        group.setText(authType.getName());
    }

    public void updateControls(DVServerAuthorizationType newAuthType) {
        // Null or unchanged types return early, so there is no retitle or relayout.
        if (newAuthType == null || authType == newAuthType) {
            return;
        }

        authType = newAuthType;

        refreshGroupTitle();
        tweakControlsVisibility();
        group.requestLayout();
    }

    public DVServerAuthorizationType initControls(Map<String, String> params) {
        String authTypeStr = params.get("authType");

        // With no "authType" key nothing changes and null is returned.
        if (authTypeStr == null) {
            return null;
        }

        // An unrecognized value maps to null, which updateControls ignores.
        DVServerAuthorizationType authType = DVServerAuthorizationType.getAuthorizationTypeByValue(authTypeStr);
        updateControls(authType);

        initFields(params);

        return authType;
    }

    private void initFields(Map<String, String> params) {
        // For MISSING there is no active panel, so no field is filled.
        DVServerAuthComposite composite = getActiveComposite();

        if (composite == null) {
            return;
        }

        DatasourceParametersUtils.copyValue(params.get("configurationUrl"), composite.getConfigurationUrlField());
        DatasourceParametersUtils.copyValue(params.get("clientId"), composite.getClientIdField());
        DatasourceParametersUtils.copyValue(params.get("clientSecret"), composite.getClientSecretField());

        String username = params.get("user");
        // The presence of the "user" key, even with an empty value, selects username/password
        // mode.
        if (username != null) {
            // SWT setSelection fires no selection event, so both radios are set and the matching
            // handler is called directly.
            composite.getViaTokenButton().setSelection(false);
            composite.getViaUsernameAndPasswordButton().setSelection(true);
            composite.onViaUsernameAndPasswordSelected();

            DatasourceParametersUtils.copyValue(username, composite.getUsernameField());
            DatasourceParametersUtils.copyValue(params.get("password"), composite.getPasswordField());
        } else {
            composite.getViaUsernameAndPasswordButton().setSelection(false);
            composite.getViaTokenButton().setSelection(true);
            composite.onViaTokenSelected();

            DatasourceParametersUtils.copyValue(params.get("accessToken"), composite.getAccessTokenField());
            DatasourceParametersUtils.copyValue(params.get("refreshToken"), composite.getRefreshTokenField());
        }

        // Applied only when the key exists and the panel was built with the checkbox.
        if (params.containsKey("useDvRoles") && composite.getUseDvRolesButton() != null) {
            composite.getUseDvRolesButton().setSelection(Boolean.parseBoolean(params.get("useDvRoles")));
        }
    }

    private DVServerAuthComposite getActiveComposite() {
        if (authType == DVServerAuthorizationType.OAUTH2) {
            return oAuth2Composite;
        }

        if (authType == DVServerAuthorizationType.OPENID_CONNECT) {
            return openIdComposite;
        }

        return null;
    }

    public Map<String, String> getAuthParameters() {
        // Null for MISSING, since no panel is active.
        DVServerAuthComposite composite = getActiveComposite();

        if (composite == null) {
            return null;
        }

        Map<String, String> params = composite.getAuthParameters();
        // For example, OPENID_CONNECT adds authType=OPENID to the panel's map.
        params.put("authType", authType.getValue());

        return params;
    }
}
