/*
 * Checks DVServices. Registering again replaces the earlier implementation. A missing service
 * makes call and callne throw DVNoServiceException unless callne is given a default. Exceptions
 * from the implementation reach the caller, and DVReturnException messages end with the returned
 * value's type or <null>.
 */
package com.tellenia.dv.core.services;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DVServicesTest {
    interface Greeter extends DVService { String greet(String who); }
    interface Missing extends DVService { int value(); }

    @Test
    void registeredServiceIsCalledAndReplacedOnReRegister() throws Exception {
        DVServices.register(Greeter.class, who -> "hello " + who);
        assertEquals("hello a", DVServices.call(Greeter.class, g -> g.greet("a")));
        DVServices.register(Greeter.class, who -> "hi " + who);
        assertEquals("hi b", DVServices.callne(Greeter.class, g -> g.greet("b")));
        // While a service is registered, the default is ignored and the service's result is
        // returned.
        assertEquals("hi c", DVServices.callne(Greeter.class, g -> g.greet("c"), "default"));
    }

    @Test
    void missingServiceThrowsOrGivesDefault() {
        // The message names the missing service interface by its class name.
        DVNoServiceException e = assertThrows(DVNoServiceException.class, () -> DVServices.call(Missing.class, Missing::value));
        assertTrue(e.getMessage().contains(Missing.class.getName()));
        assertThrows(DVNoServiceException.class, () -> DVServices.callne(Missing.class, Missing::value));
        assertEquals(7, DVServices.callne(Missing.class, Missing::value, 7));
    }

    @Test
    void exceptionsFromTheCodePassThrough() {
        // The implementation throws, and call passes the exception on unchanged, not wrapped.
        DVServices.register(Greeter.class, who -> { throw new IllegalStateException(who); });
        assertThrows(IllegalStateException.class, () -> DVServices.call(Greeter.class, g -> g.greet("x")));
    }

    @Test
    void returnExceptionNamesBothTypes() {
        assertTrue(new DVReturnException(String.class, 1).getMessage().endsWith("java.lang.Integer"));
        assertTrue(new DVReturnException(String.class, null).getMessage().endsWith("<null>"));
    }
}
