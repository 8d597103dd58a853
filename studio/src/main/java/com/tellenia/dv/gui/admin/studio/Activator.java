package com.tellenia.dv.gui.admin.studio;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the studio; keeps the bundle context for code that looks up OSGi services.
 */
public class Activator implements BundleActivator {

    /**
     * Static so code that has no bundle context of its own can reach it; it holds the context of
     * this one bundle only.
     */
    private static BundleContext context;

    /**
     * Null until the bundle is started and after it is stopped.
     */
    public static BundleContext getContext() {
        return context;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }
}
