/*
 * Read-only, wrapping multi-line text that shows the view model's SQL and rebuilds it from
 * model.toSQL() on each property change the model reports.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SQLView extends Composite {
	private Text text;
	private ViewModel model;

	/**
	 * Create the composite.
	 *
	 * @param parent
	 * @param model
	 */
	public SQLView(Composite parent, ViewModel model) {
		super(parent, SWT.NONE);
		this.model = model;
		setLayout(new FillLayout());

		text = new Text(this, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);

		UiTools.enableCtrlAfor(text);

		// The text stays empty until the model fires its first property change; each event
		// regenerates the whole SQL.
		model.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                text.setText(SQLView.this.model.toSQL());
            }
        });
	}

}
