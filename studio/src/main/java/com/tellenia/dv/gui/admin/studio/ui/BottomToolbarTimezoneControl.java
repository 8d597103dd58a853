/*
 * Shows the server's configured timezone and the current UTC offset in a label that is created on
 * injection. It also passes the same text and the server's showUTCOffset preference to UiTools,
 * which shows or hides the tool control. setText replaces the label text later.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.ServerPreferencesService;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

public class BottomToolbarTimezoneControl {

	private CLabel label;

	private Composite parent;

	@PostConstruct
	public void createControls(Composite parent, IBackEnd backEnd,
			EModelService modelService, MApplication application) {

		this.parent = parent;
		label = new CLabel(parent, SWT.NONE);
		label.setMargins(0, 0, 8, 0);
		ServerPreferencesService prefService = backEnd
				.getServerPreferencesService();
		Map<String, String> prefs = prefService.getPreferences();
		String timezone = prefs.get("timezone") + " "
				+ DateFormatUtil.getUTCOffset();
		label.setText(timezone);
		// show or hide the timezone tool control
		boolean show = Boolean.valueOf(prefs.get("showUTCOffset"));
		UiTools.showTimezoneToolControl(show, timezone, application,
				modelService);

	}

	public void setText(String text) {
		label.setText(text);
		// requestLayout makes the parent lay itself out again, so a longer or shorter text gets
		// the right room.
		parent.requestLayout();
	}

}
