/*
 * Tooltip support for a column viewer that shows each tooltip as an SWT Link, so anchor tags in
 * the tooltip text become clickable. Clicking one hands the link target to Program.launch, which
 * opens it with the system's default handler. isHideOnMouseDown returns false so the tooltip stays
 * open long enough for the click to reach the link.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

public class DatasourceToolTipSupport extends ColumnViewerToolTipSupport {

    protected DatasourceToolTipSupport(ColumnViewer viewer, int style, boolean manualActivation) {
        super(viewer, style, manualActivation);
    }

    /**
     * The superclass constructor attaches the support to the viewer's control, so the new instance
     * needs no stored reference. NO_RECREATE keeps an open tooltip instead of rebuilding it while
     * the pointer stays over the same item.
     */
    public static void enableFor(ColumnViewer viewer) {
        new DatasourceToolTipSupport(viewer, ToolTip.NO_RECREATE, false);
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        Image bgImage = getBackgroundImage(event);
        String text = getText(event);
        Font font = getFont(event);
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new FillLayout());

        final Link link = new Link(area, SWT.NONE);
        link.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // For a link with an href, SWT puts the href in e.text, otherwise the anchor's
                // visible text.
                String clickedText = e.text;
                Program.launch(clickedText);
            }
        });
        // Without text the link is left empty rather than given null.
        if (text != null) {
            link.setText(text);
        }
        link.setBackground(ExtendedToolTipSupport.BACKGROUND_COLOR);
        link.setForeground(ExtendedToolTipSupport.FOREGROUND_COLOR);
        if (bgImage != null) {
            link.setBackgroundImage(bgImage);
        }
        if (font != null) {
            link.setFont(font);
        }

        return area;
    }

    @Override
    public boolean isHideOnMouseDown() {
        return false;
    }

}
