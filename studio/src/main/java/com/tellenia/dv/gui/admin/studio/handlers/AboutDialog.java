package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.BrowserUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.StudioVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialog extends Window {

    private static final Logger LOG = LoggerFactory.getLogger(AboutDialog.class);

    private static final String NOT_AVAILABLE = "N/A";
    /**
     * Pattern of the raw build date the server reports; parseServerBuildDate reduces it to a plain
     * year-month-day string.
     */
    private static final String SERVER_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'hh:mm:ssZ";

    /**
     * Maps each caption shown on screen to the key looked up in the server properties; the
     * LinkedHashMap keeps insertion order, so the labels appear as version, build, then date.
     */
    private static final Map<String, String> SERVER_DISPLAY_PROPRTEIS = new LinkedHashMap<>();
    static {
        SERVER_DISPLAY_PROPRTEIS.put("Server version", "version");
        SERVER_DISPLAY_PROPRTEIS.put("Server build", "build");
        // The "date" key does not come from the version map; createAboutContent adds it after
        // parsing the build date.
        SERVER_DISPLAY_PROPRTEIS.put("Server build date", "date");
    }

    private Composite container;
    private IBackEnd backEnd;
    /**
     * Holds every "Caption: value" line; copy listeners read it at click time, so they always copy
     * the latest text built in createAboutContent.
     */
    private String versionInfoString; //server + ui

    private IHelpService helpService;

    public AboutDialog(Shell parentShell, IBackEnd backEnd, IHelpService helpService) {
        super(parentShell);
        this.backEnd = backEnd;
        this.helpService = helpService;
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open.
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
    }

    @Override
    protected Control createContents(Composite parent) {
        parent.getShell().setText("CData Virtuality Studio");

        GridLayout gl_parent = UiTools.createZeroMarginGridLayout(1);
        parent.setLayout(gl_parent);
        parent.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        // INHERIT_FORCE makes every child widget take the white background set on the parent.
        parent.setBackgroundMode(SWT.INHERIT_FORCE);

        container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout());
        createAboutContent(container);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl_composite = new GridLayout();
        composite.setLayout(gl_composite);
        GridData gd_composite = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
        composite.setLayoutData(gd_composite);

        Link link = new Link(composite, SWT.NONE);
        link.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false, 1, 1));
        link.setText(helpService.getCopyright());
        link.addSelectionListener(BrowserUtils.sysBrowserLinkListener);

        // Returns the content container, not the parent, as the window's contents control.
        return container;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 450);
    }

    private void createAboutContent(Composite container) {
        // A copy menu on the container itself lets a right-click on empty space copy the version
        // text as well.
        createCopyMenu(container);
        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblNewLabel.setImage(UiTools.getPNGImage("about"));
        createCopyMenu(lblNewLabel);
        versionInfoString = displayVersions(container, StudioVersion.VERSION_PROPRTY_NAMES, StudioVersion.VERSIONS);

        if (backEnd.isInitialized()) {
            // Empty label used as a spacer between the client and server sections.
            new Label(container, SWT.NONE);
            try {
                ServerVersion versionInfo = backEnd.getVersionInfo();
                Properties props = new Properties();
                // Only the server map's entries plus the parsed date are visible to
                // displayVersions; any key it asks for that is absent shows as N/A.
                props.putAll(versionInfo.asMap());
                String serverBuildDate = parseServerBuildDate(backEnd.getServerBuildDate());
                props.put("date", serverBuildDate);
                // Appended, so the copied text lists client lines first and server lines after
                // them.
                versionInfoString += displayVersions(container, SERVER_DISPLAY_PROPRTEIS, props);
            } catch (BackEndException e) {
            }
        }

        Link link = new Link(container, SWT.CENTER);
        link.setText("<a>Copy details to clipboard</a>");
        GridData layoutData = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        link.setLayoutData(layoutData);
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                UiTools.copyToClipBoard(versionInfoString);
            }
        });

    }

    /**
     * Parses the full server timestamp and reformats only its date part. Any exception, such as
     * from a null or malformed string, is logged and N/A is returned, so the dialog still opens.
     */
    private String parseServerBuildDate(String buildDate){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_BUILD_DATE_FORMAT);
            Date date = sdf.parse(buildDate);
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        } catch (Exception e){
            LOG.error("Can't parse server build date", e);
            return NOT_AVAILABLE;
        }
    }

    private void createCopyMenu(Control control) {
        Menu menu = new Menu(control);
        control.setMenu(menu);

        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("Copy version data");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                UiTools.copyToClipBoard(versionInfoString);
            }
        });
    }

    /**
     * For each caption, looks up its key with N/A as the default and adds a centered label with
     * its own copy menu. Each line ends in CRLF. Example: "Server build" maps to "build"; if that
     * key is absent, the label and text read "Server build: N/A".
     */
    private String displayVersions(Composite container, Map<String,String> displayNames, Properties properties){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : displayNames.entrySet()) {
            String property = properties.getProperty(entry.getValue(), NOT_AVAILABLE);
            Label l = new Label(container, SWT.NONE);
            createCopyMenu(l);
            l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
            // A value still starting with "${" is treated as an unresolved placeholder and shown
            // as N/A.
            if (property.startsWith("${")) {
                property = NOT_AVAILABLE;
            }
            l.setText(entry.getKey() + ": " + property);
            sb.append(entry.getKey() + ": " + property);
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
