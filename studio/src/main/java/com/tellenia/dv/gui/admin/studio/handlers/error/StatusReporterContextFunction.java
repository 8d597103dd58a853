/*
 * Builds a StudioStatusReporter on demand, injecting its fields from whichever Eclipse context
 * asks for the value.
 */
package com.tellenia.dv.gui.admin.studio.handlers.error;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class StatusReporterContextFunction extends ContextFunction {
	public Object compute(IEclipseContext pContext) {
		return ContextInjectionFactory.make(StudioStatusReporter.class, pContext);
	}
}
