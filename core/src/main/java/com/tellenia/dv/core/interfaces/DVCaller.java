/*
 * Loads an optional GenericVeltanexExtension once, on first use, and forwards untyped argument
 * arrays to its run method. The extension's class name is read from a classpath resource named
 * after DVCaller's canonical class name, and that class must expose a static getInstance method.
 * Shared state is two static fields: the cached extension, and a noExtension flag that stops any
 * further lookups once set. callWithExc lets failures propagate, callWithThrow converts them to an
 * exception type the caller chooses, and call logs them and returns null.
 */
package com.tellenia.dv.core.interfaces;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Scanner;

import javax.naming.NoInitialContextException;

import org.jboss.logging.Logger;

public class DVCaller {
    private static final Logger logger = Logger.getLogger(DVCaller.class);

    /**
     * Stays null until a lookup succeeds; the only assignment is the reflective getInstance call.
     */
    private static GenericVeltanexExtension extension = null;
    /**
     * Set by setNoExtension, by a missing resource or by a NullPointerException during lookup;
     * while true, lookupExtension returns at once.
     */
    private static boolean noExtension = false;

    public static void setNoExtension(boolean noExtension) {
        DVCaller.noExtension = noExtension;
    }

    /**
     * Returns null when no extension is loaded, otherwise run's result; exceptions from both the
     * lookup and run reach the caller unchanged.
     */
    public static Object callWithExc(Object...objects) throws Throwable {
        lookupExtension();
        if (extension == null)
            return null;
        return extension.run(objects);
    }

    /**
     * Any throwable from the lookup counts as unavailable; reflection failures do not set
     * noExtension, so the next call tries the lookup again.
     */
    public static boolean available() {
        try {
            lookupExtension();
        } catch (Throwable t) {
            return false;
        }
        return extension != null;
    }

    @SuppressWarnings("unchecked")
    private static void lookupExtension() throws NoSuchMethodException, SecurityException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException {
        if (noExtension)
            return;
        try {
            if (extension == null) {
                // the resource named after this class holds the extension's class name
                InputStream res = DVCaller.class.getResourceAsStream("/" + DVCaller.class.getCanonicalName());
                if (res == null) {
                    noExtension = true;
                    return;
                }
                // With the \Z delimiter, next() returns the whole resource content as one token,
                // so the resource should hold only the fully qualified class name.
                try (Scanner s = new Scanner(res, "UTF8").useDelimiter("\\Z")) {
                    String extFqn = s.next();
                    // If Class.forName throws ClassNotFoundException, the catch below swallows it
                    // without setting noExtension, so each later call repeats the lookup.
                    Class<? extends GenericVeltanexExtension> extensionClass = (Class<? extends GenericVeltanexExtension>)
                      Class.forName(extFqn, true, DVCaller.class.getClassLoader());
                    Method m = extensionClass.getMethod("getInstance");
                    // A non-static getInstance leaves extension null, and lookup is retried on the next
                    // call.
                    if (Modifier.isStatic(m.getModifiers()))
                        extension = (GenericVeltanexExtension) m.invoke(null);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the lookup disables the extension from then on.
            logger.error("No common extension is configured", e);
            noExtension = true;
        } catch (ClassNotFoundException e) {/*normal*/}
    }

    /**
     * Example: with exc = IOException, an IOException from run is rethrown as is, while an
     * IllegalStateException becomes new IOException(cause); if exc has no public constructor
     * taking a Throwable, that reflection failure is wrapped in a RuntimeException instead.
     */
    public static <T extends Throwable> Object callWithThrow(Class<? extends T> exc, Object... objects) throws T {
        try {
            return callWithExc(objects);
        }
        catch (NoInitialContextException nce){
            return null;
        }
        catch (Throwable e) {
            if (exc.isAssignableFrom(e.getClass()))
                throw (T) e;
            T ne;
            try {
                ne = exc.getConstructor(Throwable.class).newInstance(e);
            } catch (Throwable e1) {
                throw new RuntimeException(e1);
            }
            throw ne;
        }
    }

    /**
     * Never throws. Reflection failures are logged and their stack trace is printed to stderr, a
     * missing class is ignored, and any other failure, including one from run, is logged; every
     * failure path returns null.
     */
    public static Object call(Object...objects) {
        try {
            return callWithExc(objects);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            logger.error("No common extension is configured or can't be instantiated");
            e.printStackTrace();
        }catch (ClassNotFoundException e) {/*normal*/}
        catch (Throwable e) {
            logger.error("Can't run extA extension", e);
        }
        return null;
    }
}
