/*
 * Preference page for choosing the six table viewer colors. createContents adds one
 * ColorChoosePanel per preference key. Each panel loads its color through ColorSchema and lets the
 * user change it in a color dialog. Chosen colors stay in the panels until performOk writes each
 * one as an "r,g,b" string and flushes the shared preference node. performDefaults sets every
 * panel back to ColorSchema's built-in default.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.osgi.service.prefs.BackingStoreException;

class ColorsPage extends NotifiablePreferencesPage {
	/**
	 * Filled by createContents; performOk and performDefaults loop over it, so they act on nothing
	 * before the page contents exist.
	 */
	private List<ColorChoosePanel> colorPanels = new ArrayList<ColorChoosePanel>();

	@Inject
	public ColorsPage() {
		super("EVENTTOPIC_SCHEMA_PREFERENCE_CHANGED", "Colors");
		setImageDescriptor(UiTools.getPNGImageDescriptor("edit"));
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, false));

		Label label = new Label(container, SWT.NONE);
		label.setText("Table viewer normal and highlighted (HL) colors");

		// Maps each title to its preference key. LinkedHashMap keeps insertion order, so the
		// normal colors appear first and the highlighted ones after.
		Map<String, String> titles = new LinkedHashMap<String, String>();
		titles.put("Foreground color", "ui.tableview.color.fg");
		titles.put("Background color", "ui.tableview.color.bg");
		titles.put("Border color", "ui.tableview.color.border");
		titles.put("Foreground color (HL)", "ui.tableview.color.fghl");
		titles.put("Background color (HL)", "ui.tableview.color.bghl");
		titles.put("Border color (HL)", "ui.tableview.color.borderhl");

		for (Map.Entry<String, String> title : titles.entrySet()) {

			colorPanels.add(new ColorChoosePanel(container, SWT.NONE, title.getKey(), title.getValue()));
		}

		new Label(container, SWT.NONE);

		return parent;
	}

	@Override
	protected void performDefaults() {
		for (ColorChoosePanel colorPanel : colorPanels) {
			// Changes only the panels in memory; the defaults reach the store only if performOk
			// runs afterwards.
			colorPanel.setDefaultColor();
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// InstanceScope returns the same node each panel wrote into, so flushing it here persists
		// their put calls.
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
		for (ColorChoosePanel colorPanel : colorPanels) {
			colorPanel.saveColor();
		}
		try {
			// A failed flush is ignored, and the page still returns the super.performOk result.
			prefs.flush();
		} catch (BackingStoreException e) {
		}
		return super.performOk();
	}

	/**
	 * One row of the page, bound to one preference key: an edit button, a swatch label showing the
	 * current color, and the title.
	 */
	class ColorChoosePanel extends Composite {

		private String preferenceKey;
		private Color color;
		private IEclipsePreferences prefs;
		private Label colorLabel;

		public ColorChoosePanel(final Composite parent, int style, String title, String preferenceKey) {
			super(parent, style);
			this.preferenceKey = preferenceKey;
			prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
			String rgbString = prefs.get(preferenceKey, null);
			// A missing or unparsable stored value shows the key's default color.
			color = ColorSchema.getColorByColorString(rgbString, preferenceKey);

			GridLayout gl_composite = new GridLayout(3, false);
			gl_composite.marginWidth = 0;
			gl_composite.marginHeight = 0;
			gl_composite.verticalSpacing = 0;
			setLayout(gl_composite);

			Button select = new Button(this, SWT.NONE);
			select.setImage(UiTools.getPNGImage("edit"));

			colorLabel = new Label(this, SWT.NONE);
			colorLabel.setBounds(0, 0, 63, 16);
			// The blank text gives the swatch its width, since the layout sizes the label from its
			// text.
			colorLabel.setText("                  ");
			colorLabel.setBackground(color);

			Label lblNewLabel_1 = new Label(this, SWT.NONE);
			lblNewLabel_1.setSize(63, 16);
			lblNewLabel_1.setText(title);
			select.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {

					ColorDialog dlg = new ColorDialog(parent.getShell());
					// Seeds the dialog with the swatch's current color. A cancelled dialog returns
					// null and leaves the color as it was.
					dlg.setRGB(colorLabel.getBackground().getRGB());
					dlg.setText("Choose a color");
					RGB rgb = dlg.open();
					if (rgb != null) {
						// The new color is held only in this panel until saveColor runs.
						color = new Color(parent.getShell().getDisplay(), rgb);
						colorLabel.setBackground(color);
					}

				}
			});
		}

		public void saveColor() {
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();
			// Writes the same "r,g,b" form that ColorSchema.getColorByColorString parses, e.g.
			// (20,60,100) becomes "20,60,100". It is persisted only when the page flushes.
			prefs.put(preferenceKey, String.valueOf(r) + "," + g + "," + b);
		}

		public void setDefaultColor() {
			// A null string always takes the fallback path, giving the built-in color for this
			// key.
			color = ColorSchema.getColorByColorString(null, preferenceKey);
			colorLabel.setBackground(color);
		}
	}

}
