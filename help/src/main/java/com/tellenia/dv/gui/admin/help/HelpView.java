/*
 * A help panel with back, forward, home and lock buttons over an embedded browser, registered as a
 * HelpService listener. Registration in the constructor sets activeURL to the home page before any
 * widget exists, and initWidgets later loads it. Service requests arrive through goTo, which
 * respects the lock. User navigation updates activeURL and the history buttons through a location
 * listener.
 */
package com.tellenia.dv.gui.admin.help;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class HelpView implements HelpService.HelpPartListener {

    private Browser browser;
    private String activeURL;
    /**
     * Set by the Lock toggle. While it is true, goTo ignores new context pages, but home and
     * in-page navigation still work.
     */
    private boolean lockContext = false;
    private HelpService helpService;
    private ToolItem btnForward;
    private ToolItem btnBack;

    @Inject
    public HelpView(IHelpService service) {
        // The injected service must be a HelpService, since addViewListener and getHomeUrl are not
        // in the interface. Any other implementation fails here with ClassCastException.
        helpService = (HelpService) service;
        helpService.addViewListener(this);
    }

    @PostConstruct
    protected void initWidgets(Composite parent) {
        parent.setLayout(new FillLayout());

        Composite rootPanel = new Composite(parent, SWT.NONE);
        GridLayout rootLayout = new GridLayout(1,false);
        rootPanel.setLayout(rootLayout);
        rootLayout.marginWidth=0;
        rootLayout.marginHeight=0;
        rootLayout.verticalSpacing=0;
        rootLayout.horizontalSpacing=0;


        ToolBar toolBar = new ToolBar(rootPanel, SWT.FLAT | SWT.RIGHT);

        btnBack = new ToolItem(toolBar, SWT.NONE);
        btnBack.setEnabled(false);
        btnBack.setImage(getImage("go-previous"));
        btnBack.setToolTipText("Go back");
        btnBack.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (browser != null) {
                    browser.back();
                }
            }
        });

        btnForward = new ToolItem(toolBar, SWT.NONE);
        btnForward.setEnabled(false);
        btnForward.setImage(getImage("go-next"));
        btnForward.setToolTipText("Go forward");
        btnForward.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (browser != null) {
                    browser.forward();
                }
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);

        ToolItem btnGoHome = new ToolItem(toolBar, SWT.NONE);
        btnGoHome.setImage(getImage("go-home"));
        btnGoHome.setToolTipText("Go to help index.");
        btnGoHome.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                goHome();
            }
        });

        final ToolItem btnLockContext = new ToolItem(toolBar, SWT.CHECK);
        btnLockContext.setText("Lock");
        btnLockContext.setImage(getImage("lock"));
        btnLockContext.setToolTipText("Lock page and don't change it when active view changed.");
        btnLockContext.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                lockContext = btnLockContext.getSelection();
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);


        browser = BrowserUtils.createBrowser(rootPanel, new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        if (browser != null) {
            browser.addLocationListener(new LocationListener() {
                @Override
                public void changing(LocationEvent event) {
                    String location = event.location;
                    // Prefixed locations open in the system browser and the embedded navigation is
                    // cancelled. Returning early skips a button refresh for a page change that
                    // will not happen.
                    if(location.startsWith(IHelpService.OPEN_SYS_BROWSER_PREFIX)){
                        location= location.substring(IHelpService.OPEN_SYS_BROWSER_PREFIX.length());
                        event.doit = false;
                        DesktopApiUtils.openSystemBrowser(location, event.display.getActiveShell());
                        return;
                    }
                    updateControls();
                }

                @Override
                public void changed(LocationEvent event) {
                    // Recording the loaded location keeps activeURL equal to the page actually
                    // shown, including pages reached by links or back/forward. goTo then skips a
                    // request for the page already displayed.
                    String location = event.location;
                    if (location != null) {
                        activeURL = location;
                    }
                    updateControls();
                }
            });

            // Loads the URL set before the widgets existed, normally the home page from
            // registration.
            if (activeURL != null) {
                browser.setUrl(activeURL);
            }
        }
    }

    @PreDestroy
    protected void destroy() {
        // With browser cleared first, a goTo that arrives before deregistration only updates
        // activeURL.
        browser = null;
        helpService.removeViewListener(this);
    }


    @Override
    public void goTo(String url) {
        // Because && binds tighter than ||, a null activeURL always navigates, even when locked.
        // Otherwise the page changes only if the URL differs and the view is unlocked. For
        // example, when locked with activeURL set, any goTo does nothing.
        if (activeURL == null || !activeURL.equals(url) && !lockContext) {
            activeURL = url;
            if (browser != null) {
                browser.setUrl(activeURL);
            }
        }
    }

    protected void goHome() {
        // Going home ignores lockContext, so it also works while locked.
        activeURL = helpService.getHomeUrl();
        if (browser != null) {
            browser.setUrl(activeURL);
        }
    }

    @Focus
    private void setFocus() {
        if (browser != null) {
            browser.setFocus();
        }
    }

    private void updateControls() {
        if (browser != null) {
            // The buttons exist whenever browser does, because initWidgets creates them before the
            // browser.
            btnBack.setEnabled(browser.isBackEnabled());
            btnForward.setEnabled(browser.isForwardEnabled());
        }
    }

    public static Image getImage(String name) {
        // e.g. "lock" resolves to icons/lock.png in the help bundle. A malformed URL returns null,
        // and ToolItem treats a null image as no image.
        String url = "platform:/plugin/com.tellenia.dv.gui.admin.help/icons/" + name + ".png";
        Image image=null;
        try {
            ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(new URL(url));
            image =imageDescriptor.createImage();
        } catch (MalformedURLException e) {
            //ignore
        }
        return image;
    }

}
