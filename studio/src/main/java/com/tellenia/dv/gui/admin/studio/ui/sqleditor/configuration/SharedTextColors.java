/*
 * Creates an SWT Color on the current display for each requested RGB, returning a new Color on
 * every call; dispose is empty.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SharedTextColors implements ISharedTextColors {

        public SharedTextColors() {
                super();
        }

        public Color getColor(RGB rgb) {
                return new Color(Display.getCurrent(),rgb);
        }

        public void dispose() {
        }

}
