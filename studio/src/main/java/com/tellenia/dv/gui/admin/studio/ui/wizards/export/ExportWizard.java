/*
 * Wizard that builds an export from its settings page and its save page. performFinish runs
 * doExport in the container's progress context. doExport passes one shared StringBuilder to each
 * page in the order the pages were added, so the save page comes after the settings page.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class ExportWizard extends Wizard {

	@Inject
	IEclipseContext context;
	@Inject
	IBackEnd backEnd;

	@Inject
	ExportWizard(){
		setWindowTitle("Export wizard");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(ContextInjectionFactory.make(ExportSettingsPage.class, context));
		addPage(ContextInjectionFactory.make(SaveExportPage.class, context));
	}


	@Override
	public Image getDefaultPageImage() {
		return UiTools.getPNGImage("export64");
	}
	/**
	 * Runs the export forked and not cancelable. The wizard closes only if doExport reports
	 * success.
	 */
	@Override
	public boolean performFinish() {
		AtomicBoolean result = new AtomicBoolean(false);
		try {
			getContainer().run(
					true,
					false,
					new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							result.set(doExport(monitor));
							monitor.done();
						}
					});
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}

		return result.get();
	}

	/**
	 * Every page must implement IExportWizardPage, because each one is cast to it. The result is
	 * whatever UiTools.safeExecute returns for the export steps run inside it.
	 */
	private boolean doExport(IProgressMonitor monitor) {
		return UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				StringBuilder builder = new StringBuilder();
				for(IWizardPage page : getPages()){
					((IExportWizardPage)page).export(builder,  monitor);
				}

			}
		}, "Unable to complete export", () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * Contract the wizard uses on each page: append to the shared builder, with the progress
	 * monitor handed to the page.
	 */
	public interface IExportWizardPage{
		void export(StringBuilder builder, IProgressMonitor monitor) throws BackEndException, IOException;
	}
}
