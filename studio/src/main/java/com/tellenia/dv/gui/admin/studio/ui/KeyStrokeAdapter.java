/*
 * A key listener that calls onAction when a key press matches a keystroke parsed by JFace's
 * KeyStroke.getInstance, and then cancels that key press. A string that cannot be parsed makes the
 * constructor throw IllegalArgumentException.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public abstract class KeyStrokeAdapter implements KeyListener {

    private KeyStroke triggerKeyStroke;

    public KeyStrokeAdapter(String keyStroke){
        try {
            triggerKeyStroke = KeyStroke.getInstance(keyStroke);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // A stroke without modifiers matches on the typed character. Otherwise the key code must
        // match and the pressed modifier mask must equal the stroke's exactly, so any extra
        // modifier prevents a match.
        if(triggerKeyStroke != null
                && ((triggerKeyStroke.getModifierKeys() == SWT.NONE
                        && triggerKeyStroke.getNaturalKey() == e.character)
                    || (triggerKeyStroke.getNaturalKey() == e.keyCode 
                        && e.stateMask == triggerKeyStroke.getModifierKeys()))){
            e.doit = false;
            onAction();
        }
    }

    protected abstract void onAction();

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
