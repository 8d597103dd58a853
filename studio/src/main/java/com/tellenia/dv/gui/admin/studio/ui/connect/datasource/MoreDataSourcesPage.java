/*
 * Shows a closing wizard page with informational text whose links open in the system's default
 * handler. createControl fills the page with a single Link widget. Clicking a link target that
 * contains "@" launches it as a mailto: address, and any other target is launched as is.
 * canFlipToNextPage returns false, so the wizard cannot move past this page.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class MoreDataSourcesPage extends WizardPage {

    private static final String PAGE_TITLE = "More data sources";
    private static final String PAGE_DESCRIPTION = "More data sources information.";
    /**
     * Each <a> element becomes a clickable target in the Link. With no href, SWT reports the
     * element's inner text as the event text, which the listener below launches.
     */
    private static final String INFORMATION = "The full list of currently supported data sources is located at <a>https://vendor.example/connectors</a>.\n\nConnectors to new data sources can be developed on request. For all questions regarding delivery and development of additional connectors, please contact <a>support@vendor.example</a>.";

    public MoreDataSourcesPage() {
        super(PAGE_TITLE);

        setTitle(PAGE_TITLE);
        setDescription(PAGE_DESCRIPTION);
        setImageDescriptor(UiTools.getPNGImageDescriptor("new-datasource-64")); //$NON-NLS-1$
    }

    @Override
    public void createControl(Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new FillLayout());

        Link infoLink = new Link(area, SWT.NONE);
        infoLink.setText(INFORMATION);
        infoLink.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                String clickedText = e.text;
                if(clickedText.contains("@")) { //$NON-NLS-1$
                    Program.launch("mailto:" + clickedText); //$NON-NLS-1$
                } else {
                    Program.launch(clickedText);
                }

            }
        });

        // setControl must be called so JFace has the page's top-level control to show.
        setControl(area);
    }

    @Override
    public boolean canFlipToNextPage() {
        return false;
    }
}
