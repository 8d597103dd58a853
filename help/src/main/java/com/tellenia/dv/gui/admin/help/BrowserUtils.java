/*
 * Creates embedded SWT browsers. When the platform cannot provide one, it puts a scrollable panel
 * of troubleshooting links in the browser's place. Every link shares one selection listener that
 * opens the clicked anchor's target in the system browser through DesktopApiUtils. In the failure
 * case callers get null instead of a browser and must check for it.
 */
package com.tellenia.dv.gui.admin.help;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class BrowserUtils {

    /**
     * Returns the new browser, or null when SWT throws SWTError because no browser engine is
     * available. In that case a plain composite with the same layout data stands in and shows
     * recommendations. A null layoutData is skipped on success but is passed straight to the
     * fallback panel.
     */
    public static Browser createBrowser(Composite parent, Object layoutData) {
        try{
            Browser browser = new Browser(parent, SWT.NONE);
            if(layoutData!=null){
                browser.setLayoutData(layoutData);
            }
            return browser;
        }catch (SWTError e){
            //TODO: fix the cause
            Composite panel = new Composite(parent, SWT.NONE);
            panel.setLayoutData(layoutData);
            displayErrorHelp(panel, e);
        }
        return null;
    }

    /**
     * Each help line is a Link so its anchor tags become clickable. FILL_HORIZONTAL expects a
     * GridLayout parent, which displayErrorHelp sets up.
     */
    private static Link createLink(Composite parent, String text) {
        Link link = new Link(parent, SWT.NONE);
        link.setText(text);
        link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        link.addSelectionListener(sysBrowserLinkListener);
        return link;
    }

    private static void displayErrorHelp(Composite parent, SWTError e){
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing=0;
        layout.marginWidth=0;
        layout.verticalSpacing=0;
        parent.setLayout(layout);

        final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolled.setShowFocusedControl(true);
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Composite contentPanel = new Composite(scrolled, SWT.NONE);
        GridData resultData = new GridData(GridData.FILL_BOTH);
        contentPanel.setLayout(new GridLayout(1, false));
        contentPanel.setLayoutData(resultData);

        scrolled.setContent(contentPanel);
        // On every resize the minimum size is recomputed with the current client width as the
        // width hint. The content height is then measured for that width, and scrolling appears
        // only when it exceeds the area.
        scrolled.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r = scrolled.getClientArea();
                scrolled.setMinSize(contentPanel.computeSize(r.width, SWT.DEFAULT));
            }
        });
        scrolled.setMinSize(contentPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        displayRecommendations(e, contentPanel);

        contentPanel.layout(true);

        // Set the minimum size
        Rectangle r = scrolled.getClientArea();
        // Measured again after the links exist, because the size above was computed with no
        // content. The client width may still be 0 here; the resize listener corrects it once the
        // panel is shown.
        scrolled.setMinSize(contentPanel.computeSize(r.width, SWT.DEFAULT));
    }

    private static void displayRecommendations(SWTError e, Composite panel) {
        createLink(panel, "Can`t display an embedded browser due to operation system configuration. Usually this issue can be fixed in a few minutes:");
        // Only this line gets a context menu. Its item puts the two -D properties shown in the
        // text onto the system clipboard as plain text, one per line.
        Link link = createLink(panel, "- Try using XulRunner browser engine. Download XULRunner 24: <a href=\"http://ftp.mozilla.org/pub/mozilla.org/xulrunner/releases/24.0/runtimes/xulrunner-24.0.en-US.linux-i686.tar.bz2\">32 bit linux</a>" +
                " or <a href=\"http://ftp.mozilla.org/pub/mozilla.org/xulrunner/releases/24.0/runtimes/xulrunner-24.0.en-US.linux-x86_64.tar.bz2\">64 bit linux</a>" +
                " and extract it into the /opt/xulrunner. Next, add following lines to the end of dvstudio.ini (use context menu to copy): " +
                "\r\n" +
                "   -Dorg.eclipse.swt.browser.DefaultType=mozilla \r\n" +
                "   -Dorg.eclipse.swt.browser.XULRunnerPath=/opt/xulrunner");

        Menu menu = new Menu(link);
        MenuItem menuItem = new MenuItem (menu, SWT.NONE);
        menuItem.setText("Copy dvstudio.ini properties");
        menuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Clipboard cb = new Clipboard(panel.getDisplay());
                final String textData = "-Dorg.eclipse.swt.browser.DefaultType=mozilla \r\n" +
                        "-Dorg.eclipse.swt.browser.XULRunnerPath=/opt/xulrunner \r\n";
                final TextTransfer textTransfer = TextTransfer.getInstance();
                cb.setContents(new Object[]{textData}, new Transfer[]{textTransfer});
            }
        } );
        link.setMenu(menu);

        createLink(panel, "-Try using the <a href=\"http://www.eclipse.org/swt/faq.php#browserlinuxrcp\">SWT FAQ for Linux distribution</a> to fix browser issue;");
        createLink(panel, "-Try using the <a href=\"http://www.eclipse.org/swt/faq.php\">SWT FAQ</a> to fix browser issue;");
        String googleString;
        try {
            String os = System.getProperty("os.name", "generic");
            // The query joins the SWT error message and os.name, defaulting to "generic". It is
            // URL-encoded as UTF-8, so spaces become '+'. If encoding fails, the web search link
            // is left out.
            googleString = "http://google.com/search?q="+URLEncoder.encode("SWT Browser error "+e.getMessage() + " on " +os, "UTF-8");
            createLink(panel, "-Try searching a solution on the <a href=\""+googleString+"\">web</a>;");
        } catch (UnsupportedEncodingException e1) {
            //ignore
        }
        createLink(panel, "-Or contact Customer Support.");
    }

    ////////////////////////////////////////////////////////
/// Listeners                                        ///
//////////////////////////////////////////////////////
    public static SelectionAdapter sysBrowserLinkListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // For a Link, e.text is the href of the clicked anchor, so each link opens its own
            // target. openSystemBrowser reports a bad URI or a failed launch in a dialog instead
            // of throwing.
            DesktopApiUtils.openSystemBrowser(e.text, e.display.getActiveShell());
        }
    };
}
