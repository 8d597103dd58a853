/*
 * At construction, reads and logs the Java specification version of the running JVM, and posts the
 * NOT_JAVA11 info notification unless it is "11".
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaVersionCheckAddon {

    private static Logger logger = LoggerFactory
            .getLogger(JavaVersionCheckAddon.class);

    public final String JVM_SPEC = "11";

    @Inject
    public JavaVersionCheckAddon(NotificationService notificationService) {
        String specVer = System.getProperty("java.specification.version");
        logger.info("Java Version : " + specVer);
        // A missing property (null) fails the comparison, so it triggers the notice just as "17"
        // or "1.8" would.
        if (!JVM_SPEC.equalsIgnoreCase(specVer)) {
            notificationService.info(Notification.Info.NOT_JAVA11);
        }

    }

}
