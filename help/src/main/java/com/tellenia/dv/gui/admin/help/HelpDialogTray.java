/*
 * Shows a help page in an embedded browser inside a JFace dialog tray. Locations carrying the
 * system-browser prefix are opened externally instead.
 */
package com.tellenia.dv.gui.admin.help;

import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HelpDialogTray extends DialogTray {
    private String helpTopicUrl;
    private Browser browser;

    /**
     * The URL is only stored here; createContents loads it when JFace opens the tray.
     */
    public HelpDialogTray(String helpTopicUrl) {
        this.helpTopicUrl = helpTopicUrl;
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout= new GridLayout(1, false);
        layout.marginHeight=0;
        layout.marginWidth=0;
        layout.verticalSpacing=0;

        container.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace=true;
        gd.grabExcessVerticalSpace=true;
        // The 300-pixel width hint sets the tray's initial width, and FILL_BOTH lets the tray fill
        // the available height.
        gd.widthHint=300;
        browser = BrowserUtils.createBrowser(container,gd);
        if(browser!=null){
            browser.addLocationListener(new LocationListener() {
                @Override
                public void changing(LocationEvent event) {
                    String location = event.location;
                    // For a prefixed location, the prefix is stripped and doit=false cancels the
                    // embedded navigation. The remaining address is then opened in the system
                    // browser.
                    if(location.startsWith(IHelpService.OPEN_SYS_BROWSER_PREFIX)) {
                        location = location.substring(IHelpService.OPEN_SYS_BROWSER_PREFIX.length());
                        event.doit = false;
                        DesktopApiUtils.openSystemBrowser(location, event.display.getActiveShell());
                    }
                }

                @Override
                public void changed(LocationEvent event) {
                }
            });
            browser.setLayoutData(gd);
            browser.setUrl(helpTopicUrl);
        }
        return container;
    }

    /**
     * Can be called before the contents exist, in which case createContents loads the new URL
     * later. Otherwise the browser, if one was created, navigates immediately.
     */
    public void setHelpTopicUrl(String helpTopicUrl) {
        this.helpTopicUrl = helpTopicUrl;
        if(browser!=null){
            browser.setUrl(helpTopicUrl);
        }
    }
    
}
