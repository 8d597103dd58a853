/*
 * A BackEndException subclass that carries only a message, so callers can catch this case apart
 * from other back-end failures.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;

public class MixedPermissionException extends BackEndException {

    private static final long serialVersionUID = 1L;

    public MixedPermissionException(String message) {
        super(message);
    }

}
