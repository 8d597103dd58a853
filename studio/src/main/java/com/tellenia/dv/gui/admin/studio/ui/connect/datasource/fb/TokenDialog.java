/*
 * Shows a resizable dialog with an embedded browser in which the user logs in to obtain a
 * long-lived access token for an app. The constructor asks the back end's FacebookService for the
 * authorization URL. createDialogArea clears browser sessions, loads that URL and sends every
 * completed navigation to onRedirect. When the service finds a short-lived token in a new
 * location, onRedirect exchanges it for a long-lived one using the client id and secret, stores
 * it, and closes the dialog with OK. Callers read getAccessToken after open returns OK.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.fb;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.fb.FacebookService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.BrowserUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TokenDialog extends TitleAreaDialog {

    private IHelpService helpService;
    private IBackEnd backEnd;
    private Browser browser;
    private FacebookService facebookService;
    private String url;
    private String accessToken;
    private String clientSecret;
    private String clientId;
    private NotificationService notificationService;
    private String apiVersion;

    public TokenDialog(Shell parentShell, String clientId, String clientSecret, String scope, String apiVersion,
            String redirectUri, IHelpService helpService, NotificationService notificationService, IBackEnd backEnd)
            throws BackEndException {
        super(parentShell);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.helpService = helpService;
        this.backEnd = backEnd;
        this.notificationService = notificationService;

        this.facebookService = backEnd.getFacebookService();
        // The URL is built once, here, so a back-end failure surfaces from the constructor rather
        // than after the dialog opens.
        url = facebookService.getAccessTokenUrl(clientId, scope, apiVersion, redirectUri);
    }

    @Override
    protected void setShellStyle(int newShellStyle) {
        super.setShellStyle(newShellStyle | SWT.RESIZE | SWT.MAX);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only a Cancel button exists; the OK result can come only from onRedirect.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(UiTools.getPNGImage("fb64"));
        Composite area = (Composite) super.createDialogArea(parent);

        getShell().setText("Facebook OAuth2");

        helpService.handleDialogHelpEvent(this); //add help to context sensitive help system

        setTitle("Generate access token");
        setMessage("Please, log into your account to generate the access token. Dialog will be automatically closed.");

        // When createBrowser returns null, the dialog shows just its title and message, and no
        // redirect can ever complete it.
        browser = BrowserUtils.createBrowser(area, new GridData(GridData.FILL_BOTH));

        if (browser != null) {
            // Sessions are cleared before the URL loads, so a previous login is not silently
            // reused.
            clearCookies();
            checkBrowserType(browser.getBrowserType().toUpperCase());
            browser.setUrl(url);

            // changed fires after each completed navigation, including redirects during login, so
            // every location passes through onRedirect.
            browser.addLocationListener(new LocationListener() {

                @Override
                public void changing(LocationEvent event) {
                }

                @Override
                public void changed(LocationEvent event) {
                    onRedirect(event.location);
                }
            });
        }
        return area;
    }

    private void checkBrowserType(String upperCaseName) {
        // Only the Mozilla/XULRunner engines trigger the cookie notice; other engine names pass
        // silently.
        if (upperCaseName.contains("MOZ") || upperCaseName.contains("XUL")) {
            notificationService.info(Notification.Info.MOZILLA_BROWSER_COOKIES);
        }
    }

    private void clearCookies() {
        Browser.clearSessions();
        // A cookie whose expiry lies in the past is treated by browsers as a deletion of that
        // cookie.
        Browser.setCookie("c_user=swt; expires=Thu, 01-Jan-1970 00:00:01GMT", "https://facebook.com/");
    }

    /**
     * Pages without a token yield a null or empty result and are ignored, and BackEndException is
     * swallowed, so intermediate login pages never interrupt the flow.
     */
    private void onRedirect(String url) {
        try {
            String shortTtlToken = facebookService.getAccessTokenFromUrl(url);

            if (shortTtlToken != null && !shortTtlToken.isEmpty()) {
                //Extend the access token TTL and close the dialog with success state
                UiTools.safeExecute(new ExceptionExecutable() {

                    @Override
                    public void run() throws Exception {
                        accessToken = facebookService.getLongTtlToken(clientId, clientSecret, shortTtlToken);
                        // A null long-lived token leaves the dialog open, so the user can retry or
                        // cancel.
                        if (accessToken != null) {
                            setReturnCode(Window.OK);
                            close();
                        }
                    }
                }, "Long lived token not fetched.", () -> ServerVersion.getServerVersion(backEnd));
            }
        } catch (BackEndException e1) {
            //do nothing
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getGenericDialog();
    }
}
