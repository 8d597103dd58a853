/*
 * Opens the vendor documentation in the system browser, with the active shell passed to the
 * desktop helper. The address is the fixed docs link plus a path built from the connected server's
 * version, read through the injected back end.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class OpenDocsInBrowser {

    private static final String SERVER_VERSION_REGEX = "\\d+\\.\\d+\\.\\d+$"; 
    private static final String DOCS_LINK = "https://docs.vendor.example/"; 
    
    @Inject
    private IBackEnd backEnd;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        DesktopApiUtils.openSystemBrowser(new StringBuilder(DOCS_LINK)
                .append(getServerVersionLinkPostfix()).toString(), shell); 
    }

    // Versions below 3 use major and minor digits as the docs path, later ones only the major version
    private String getServerVersionLinkPostfix() {
        String version = ServerVersion.getServerVersion(backEnd);
        // The pattern is anchored at the end, so it only matches when three dot-separated numbers
        // close the version string. For "2.7.4" the items are {"2","7","4"} and the postfix is
        // "27". For "3.1.0" the postfix is "3".
        Matcher matcher = Pattern.compile(SERVER_VERSION_REGEX).matcher(version);
        if (matcher.find()) {
            String[] items = matcher.group().split("\\."); 
            if (Integer.parseInt(items[0]) < 3) return new StringBuilder(items[0]).append(items[1]).toString();
            else return items[0];
        } else return ""; 
    }

}
