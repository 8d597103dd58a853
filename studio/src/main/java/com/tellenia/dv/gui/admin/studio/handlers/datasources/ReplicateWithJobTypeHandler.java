/*
 * Follows the same flow as MaterializeWithJobTypeHandler, except that the dialog is a
 * CreateReplicationJobDialog built through the Eclipse context so its injected fields are filled.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AbstractCreateJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateReplicationJobDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;

public class ReplicateWithJobTypeHandler extends MaterializeWithJobTypeHandler {

	@Override
	protected AbstractCreateJobDialog makeDialog() {
		return ContextInjectionFactory.make(CreateReplicationJobDialog.class, context);
	}
}
