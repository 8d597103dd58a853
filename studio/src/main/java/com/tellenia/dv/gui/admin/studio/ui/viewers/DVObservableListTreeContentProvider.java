package com.tellenia.dv.gui.admin.studio.ui.viewers;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

/**
 * Tree content of the studio's job and optimization trees: the factory gives each element's
 * children as an observable list of the model, so the tree follows the model's list changes. The
 * model's lists (NonDisposableWritableList) outlive the viewer: disposing the provider leaves them
 * usable.
 */
public class DVObservableListTreeContentProvider extends ObservableListTreeContentProvider {

	/**
	 * The factory and advisor parameters are raw types, so passing them to the generic superclass
	 * constructor needs the raw and unchecked suppressions.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DVObservableListTreeContentProvider(IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor) {
		super(listFactory, structureAdvisor);
	}
}
