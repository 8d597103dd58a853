/*
 * Maps context tags, dialog classes and wizard page classes to HTML help pages under the bundle's
 * doc folder. setContextTag pushes the chosen page to every registered listener's goTo. Dialogs
 * get an SWT.Help listener that opens a HelpDialogTray for the dialog class or the current wizard
 * page class. Missing pages fall back to none.html and are logged.
 */
package com.tellenia.dv.gui.admin.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpService implements IHelpService {
    private static Logger logger= LoggerFactory.getLogger(HelpService.class);
    private static final String DV_PREFIX = "com.tellenia.dv.gui.admin.studio.";
    /**
     * Filled by addViewListener; every page chosen by setContextTag goes to each entry. The set
     * ignores a view added twice.
     */
    private Set<HelpPartListener> listeners = new HashSet<>();
    private String DOC_ROOT_URL;
    private String DOC_NONE;
    private String DOC_HOME;


    /**
     * FileLocator.toFileURL turns the bundle resource into a file: URL, extracting it if needed.
     * getUrl relies on this to check for pages on disk. If the bundle or resource is missing, this
     * constructor throws.
     */
    public HelpService() throws IOException {
        URL docFolderURL = Platform.getBundle("com.tellenia.dv.gui.admin.help").getResource("doc/");

        DOC_ROOT_URL = FileLocator.toFileURL(docFolderURL).toString();
        DOC_NONE = DOC_ROOT_URL + "none.html";
        DOC_HOME = DOC_ROOT_URL + "index.html";
    }

    public String getHomeUrl() {
        return DOC_HOME;
    }

    @Override
    public void setContextTag(String tag) {
        for (HelpPartListener part : listeners) {
            part.goTo(getUrl(tag));
        }
    }

    @Override
    public void handleDialogHelpEvent(final TrayDialog trayDialog) {
        Listener listener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                // JFace refuses to open a second tray while one is open, so any existing tray is
                // closed first. Pressing help again therefore reopens the tray with the dialog's
                // page.
                if (trayDialog.getTray() != null) {
                    trayDialog.closeTray();
                }
                trayDialog.openTray(new HelpDialogTray(getDialogHelpURL(trayDialog)));
            }
        };
        trayDialog.getShell().addListener(SWT.Help, listener);
    }

    @Override
    public void handleDialogHelpEvent(final WizardDialog wizardDialog) {
        Listener helpListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                if (wizardDialog.getTray() != null) {
                    wizardDialog.closeTray();
                }
                wizardDialog.openTray(new HelpDialogTray(getDialogHelpURL(wizardDialog)));
            }
        };

        // When the wizard moves to another page, an open tray switches to that page's help. The
        // cast assumes that any tray on this wizard is a HelpDialogTray.
        IPageChangedListener pageListener = new IPageChangedListener() {

            @Override
            public void pageChanged(PageChangedEvent event) {
                if (wizardDialog.getTray() != null) {
                    HelpDialogTray helpDialogTray = (HelpDialogTray) wizardDialog.getTray();
                    helpDialogTray.setHelpTopicUrl(getDialogHelpURL(wizardDialog));
                }
            }

        };

        wizardDialog.getShell().addListener(SWT.Help, helpListener);
        wizardDialog.addPageChangedListener(pageListener);

    }

    private String getUrl(String tag) {
        // Strips the studio package prefix, so "com.tellenia.dv.gui.admin.studio.Foo" maps
        // to "Foo.html" under the doc root.
        if(tag != null && tag.startsWith(DV_PREFIX)){
            tag = tag.substring(DV_PREFIX.length());
        }
        String urlString = DOC_ROOT_URL +tag+".html";
        try {
            URL url = new URL(urlString);

            // url.getFile() yields a filesystem path because DOC_ROOT_URL is a file: URL. A
            // malformed URL and a missing file both lead to the error log and the placeholder
            // page.
            File file = new File(url.getFile());
            if(file.exists()){
                return urlString;
            }
        } catch (Exception e) {
            //doesn't exists
        }
        logger.error(tag+".html doesn't exists, but requested. Please create it.");
        return DOC_NONE;
    }

    public void addViewListener(HelpPartListener helpView) {
        listeners.add(helpView);
        // A new view is sent to the home page at once, so it holds a URL even before its widgets
        // exist.
        helpView.goTo(DOC_HOME);
    }

    public void removeViewListener(HelpPartListener helpView) {
        listeners.remove(helpView);
    }

    public interface HelpPartListener {
        void goTo(String url);
    }

    private String getDialogHelpURL(TrayDialog trayDialog) {
        Class<? extends TrayDialog> clazz = trayDialog.getClass();
        String canonicalName = clazz.getCanonicalName();
        return getUrl(canonicalName);
    }

    private String getDialogHelpURL(WizardDialog wizardDialog) {
        return getUrl(wizardDialog.getCurrentPage().getClass().getCanonicalName());
    }

    @Override
    public String getCopyright() {
        return "\u00a92012-"+getCopyrightEndYear()+" <a href=\"http://www.vendor.example/en/\">Example Vendor</a>";
    }

    private String getCopyrightEndYear() {
        Properties p = getAppProperties();
        String buildYear = p.getProperty("buildyear");
        // The current year is the fallback. A missing or non-numeric buildyear makes the Integer
        // constructor throw NumberFormatException, which leaves the year unchanged.
        Integer year = LocalDate.now().getYear();
        try {
            year = new Integer(buildYear);
        }catch (NumberFormatException e){
            //do nothing;
        }
        return year.toString();
    }

    private Properties getAppProperties() {
        // A missing resource yields empty Properties. The stream is closed in finally whatever the
        // load does.
        InputStream inputStream = getClass().getResourceAsStream("/app.properties");
        Properties p = new Properties();
        try {
            if (inputStream != null) {
                p.load(inputStream);
            }
        } catch (IOException ex) {
            //do nothing, whatever was loaded is returned
        }finally {
            if(inputStream!=null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return p;
    }

}
