/*
 * Replaces the workbench save prompt with a dialog that lists dirty parts, and the parts the user
 * checks are saved. A preference can turn prompting off, and then every prompt means "save
 * nothing" without showing a dialog. promptForSave returns null for cancel, an empty array for
 * saving nothing, or the checked parts. Both promptToSave overloads map that result to Save
 * values, and save() acts on the single-part answer before calling the part's @Persist method.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.studio.IAppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectionException;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.internal.workbench.PartServiceSaveHandler;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save handler that asks the user which dirty parts should be saved.
 *
 */
public class SaveEditorsHandler extends PartServiceSaveHandler {
	private final IEclipseContext context;
	private static Logger logger = LoggerFactory
			.getLogger(SaveEditorsHandler.class);

	public SaveEditorsHandler(IEclipseContext context) {
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.e4.ui.workbench.modeling.ISaveHandler#promptToSave(org.
	 * eclipse.e4.ui.model.application.ui.basic.MPart)
	 */
	@Override
	public Save promptToSave(MPart dirtyPart) {
		// The shell comes from the context key "activeShell" and is used as the dialog parent.
		Shell shell = (Shell) context.get("activeShell");
		Object[] elements = promptForSave(shell,
				Collections.singleton(dirtyPart));
		if (elements == null) {
			return Save.CANCEL;
		}
		// An empty result means NO and a non-empty one means YES.
		return elements.length == 0 ? Save.NO : Save.YES;
	}

	@Override
	public Save[] promptToSave(Collection<MPart> dirtyParts) {
		// The copy into a list lets indexOf find each part's position, which matches the order of
		// the response array.
		List<MPart> parts = new ArrayList<>(dirtyParts);
		Shell shell = (Shell) context.get("activeShell");
		Save[] response = new Save[dirtyParts.size()];
		Object[] elements = promptForSave(shell, parts);
		if (elements != null) {
			Arrays.fill(response, Save.NO);
			for (int i = 0; i < elements.length; i++) {
				// Each checked part is mapped back to its index; for parts [A, B, C] with only C
				// checked, the result is [NO, NO, YES].
				response[parts.indexOf(elements[i])] = Save.YES;
			}
		} else {
			Arrays.fill(response, Save.CANCEL);
		}
		return response;
	}

	private Object[] promptForSave(Shell parentShell,
			Collection<MPart> saveableParts) {
		// The preference is read on every prompt, so a change takes effect at the next prompt.
		boolean askToSave = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
				.getBoolean("ui.sqleditor.saveContentOnClosing",
						IAppConstants.DEFAULT_SQLEDITOR_ASK_TO_SAVE_CONTENT_ON_CLOSING);
		if (!askToSave) {
			return new Object[0];
		}

		SaveEditorsPromptDialog dialog = new SaveEditorsPromptDialog(
				parentShell, saveableParts);

		switch (dialog.open()) {
		// OK: save the checked parts
		case IDialogConstants.OK_ID:
			return dialog.getCheckedElements();

		// "No to all": save nothing
		case IDialogConstants.NO_TO_ALL_ID:
			return new Object[0];

		// Any other dialog result, such as closing the dialog, is treated as cancel.
		default:
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean save(MPart dirtyPart, boolean confirm) {
		if (confirm) {
			Save promptToSave = promptToSave(dirtyPart);
			if (promptToSave == Save.NO) {
				return true;
			} else if (promptToSave == Save.CANCEL) {
				return false;
			}
		}

		// Calls the part's @Persist method through DI in the part's context; a result that is not
		// a Boolean, such as from a void method, counts as success.
		Object client = dirtyPart.getObject();
		try {
			Object result = ContextInjectionFactory.invoke(client,
					Persist.class, dirtyPart.getContext());
			if (result instanceof Boolean) {
				return (Boolean) result;
			}
		} catch (InjectionException e) {
			logger.info("Failed to persist contents of part");
			return false;
		} catch (RuntimeException e) {
			logger.info("Failed to persist contents of part via DI");
			return false;
		}
		return true;
	}
}
