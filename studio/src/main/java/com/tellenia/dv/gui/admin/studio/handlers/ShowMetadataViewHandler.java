/*
 * Shows the metadata part in the editor stack through the openPart helper inherited from the base
 * class.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public class ShowMetadataViewHandler extends AbstractHandler {

	@Execute
	public void execute(final MApplication application, final MWindow window){
		openPart(window, application, "com.tellenia.dv.gui.admin.studio.editostack", "com.tellenia.dv.gui.admin.studio.part.Metadata");
	}
	
}
