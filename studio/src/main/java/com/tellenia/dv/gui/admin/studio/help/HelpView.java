/*
 * Shows help pages in an embedded browser, with back, forward, home and lock buttons above it. The
 * view registers with HelpService in its constructor and unregisters on destroy, so the service
 * can push pages through goTo. activeURL holds the last requested or loaded page, which lets a URL
 * pushed before the widgets exist load once the browser is built. The browser can be null, so
 * every use is guarded.
 */
package com.tellenia.dv.gui.admin.studio.help;

import com.tellenia.dv.gui.admin.help.BrowserUtils;
import com.tellenia.dv.gui.admin.help.HelpService;
import com.tellenia.dv.gui.admin.help.IHelpService;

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
	 * When true, goTo ignores URLs that differ from the current one; the button toggles it.
	 */
	private boolean lockContext = false;
	private HelpService helpService;
	private ToolItem btnForward;
	private ToolItem btnBack;
	
	@Inject
	public HelpView(IHelpService service) {
		// The cast requires the injected IHelpService to be a HelpService instance, or
		// construction fails.
		this.helpService = (HelpService)service;
		helpService.addViewListener(this);
	}
    
    @SuppressWarnings("unused")
	@PostConstruct
    protected void initWidgets(Composite parent) {
        parent.setLayout(new FillLayout());

        Composite rootPanel = new Composite(parent, SWT.NONE);
        GridLayout rootLayout = new GridLayout(1, false);
        rootPanel.setLayout(rootLayout);
        rootLayout.marginWidth = 0;
        rootLayout.marginHeight = 0;
        rootLayout.verticalSpacing = 0;
        rootLayout.horizontalSpacing = 0;
        
        final ToolBar toolBar = new ToolBar(rootPanel, SWT.FLAT | SWT.RIGHT);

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
        
        final ToolItem btnGoHome = new ToolItem(toolBar, SWT.NONE);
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
        
        // The result is checked for null; without a browser the back and forward buttons stay
        // disabled and pages are only recorded in activeURL.
        browser = BrowserUtils.createBrowser(rootPanel, new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        if (browser != null) {
            browser.addLocationListener(new LocationListener() {

                @Override
                public void changing(LocationEvent event) {
                    updateControls();
                }

                @Override
                public void changed(LocationEvent event) {
                    // Recording the loaded location keeps goTo comparing against the page actually
                    // shown, including pages reached by clicking links.
                    String location = event.location;
                    if (location != null) {
                        activeURL = location;
                    }
                    updateControls();
                }
            });

            // Loads a page that goTo received before the widgets were created.
            if (activeURL != null) {
                browser.setUrl(activeURL);
            }
        }
    }
    
    @PreDestroy
    protected void destroy() {
    	// Nulling the browser first means any later goTo only updates activeURL.
    	this.browser = null;
        helpService.removeViewListener(this);
    }


    /**
     * The first URL always loads, even when locked. After that, the same URL is not reloaded, and
     * a different URL loads only while unlocked.
     */
    @Override
    public void goTo(String url) {
        if (activeURL == null || (!activeURL.equals(url) && !lockContext)) {
            activeURL = url;
            if (browser != null) {
                browser.setUrl(activeURL);
            }
        }
    }


    /**
     * Navigates to the service's home URL even when the lock is on.
     */
    protected void goHome() {
        activeURL = helpService.getHomeUrl();
        if (browser != null) {
            browser.setUrl(activeURL);
        }
    }
    
    @Focus
    private void setFocus(){
    	if (browser != null) {
            browser.setFocus();
        }
    }
    
    /**
     * Button states follow the browser's own history; called on both location events so they
     * reflect the new page.
     */
    private void updateControls() {
        if (browser != null) {
            btnBack.setEnabled(browser.isBackEnabled());
            btnForward.setEnabled(browser.isForwardEnabled());
        }
    }

    /**
     * Builds a platform:/plugin icon URL from the name; a malformed URL returns null. Each call
     * creates a new Image from the descriptor.
     */
    public static Image getImage(String name) {
		final String url = "platform:/plugin/com.tellenia.dv.gui.admin.help/icons/"+name+".png";
		
		Image image = null;
		try {
			ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(new URL(url));
			image = imageDescriptor.createImage();
		} catch (MalformedURLException e) {}
		
		return image;
	}

}
