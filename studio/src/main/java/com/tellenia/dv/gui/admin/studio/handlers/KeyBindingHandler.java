/*
 * Binds keys on SWT controls to workbench commands and picks key codes or shortcut labels by
 * operating system. bind attaches a listener that, on the matching keystroke, calls callCommand.
 * callCommand builds a parameterized command and runs it through the handler service. Both
 * services arrive by field injection, so an instance must be created through the injector before
 * bind or callCommand is used.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.swt.widgets.Control;

public class KeyBindingHandler {

    public enum Key {
        DEL("del");

        private String key;

        private Key(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    @Inject
    private ECommandService commandService;

    @Inject
    private EHandlerService handlerService;

    public void bind(Control control, Key key, String commandID) {
        control.addKeyListener(new KeyStrokeAdapter(key.getKey()) {

            @Override
            protected void onAction() {
                // Commands bound to a key always run with no parameters.
                callCommand(commandID, Collections.<String, Object>emptyMap());
            }
        });
    }

    public void callCommand(String commandID, Map<String, Object> parameters) {
        ParameterizedCommand command = commandService.createCommand(commandID, parameters);
        handlerService.executeHandler(command);
    }

    /**
     * Returns whenMacKey only when the detected OS is macOS, otherwise defaultKey; the string
     * variant below follows the same rule.
     */
    public static int selectKeyWhenMac(int defaultKey, int whenMacKey) {
        return DesktopApiUtils.getOs() == DesktopApiUtils.OS.MACOS ? whenMacKey : defaultKey;
    }

    public static String selectKeyShortcutWhenMac(String defaultKeyShortcut, String whenMacKeyShortcut) {
        return DesktopApiUtils.getOs() == DesktopApiUtils.OS.MACOS ? whenMacKeyShortcut : defaultKeyShortcut;
    }

}
