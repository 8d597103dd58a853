// Stand-in for Nebula's org.eclipse.nebula.jface.viewer.radiogroup.RadioGroupViewer (not served by any
// registry): a JFace viewer showing its elements as radio buttons, one of which is the selection.
// SWT.HORIZONTAL puts the buttons in a row, else they stand in a column; SWT.V_SCROLL or SWT.H_SCROLL
// puts the group in a scrolled composite.
package org.eclipse.nebula.jface.viewer.radiogroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Builds each element as a plain SWT radio Button inside a Composite, disposing and rebuilding all
 * of them on every refresh, instead of wrapping Nebula's RadioGroup widget.
 */
public class RadioGroupViewer extends StructuredViewer {

	private final ScrolledComposite scrolled;
	private final Composite group;
	private final boolean horizontal;

	public RadioGroupViewer(Composite parent, int style) {
		horizontal = (style & SWT.HORIZONTAL) != 0;
		if ((style & (SWT.V_SCROLL | SWT.H_SCROLL)) != 0) {
			scrolled = new ScrolledComposite(parent, style & (SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER));
			scrolled.setExpandHorizontal(true);
			scrolled.setExpandVertical(true);
			group = new Composite(scrolled, SWT.NONE);
			scrolled.setContent(group);
		} else {
			scrolled = null;
			group = new Composite(parent, style & SWT.BORDER);
		}
		group.setLayout(new GridLayout(1, false));
		hookControl(getControl());
	}

	/**
	 * Returns the plain Composite that holds the buttons, not a Nebula RadioGroup, so callers get
	 * none of RadioGroup's own methods from this stub.
	 */
	public Composite getRadioGroup() {
		return group;
	}

	@Override
	public Control getControl() {
		return scrolled != null ? scrolled : group;
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	@Override
	protected void internalRefresh(Object element) {
		for (Control button : group.getChildren()) {
			button.dispose();
		}
		Object[] elements = getSortedChildren(getRoot());
		((GridLayout) group.getLayout()).numColumns = horizontal ? Math.max(1, elements.length) : 1;
		for (Object child : elements) {
			Button button = new Button(group, SWT.RADIO);
			button.setData(child);
			doUpdateItem(button, child, true);
			button.addListener(SWT.Selection, e -> {
				if (button.getSelection()) {
					updateSelection(getSelection());
					firePostSelectionChanged(new SelectionChangedEvent(this, getSelection()));
				}
			});
		}
		if (scrolled != null) {
			scrolled.setMinSize(group.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		group.layout(true);
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		Button button = (Button) item;
		if (getLabelProvider() instanceof ILabelProvider) {
			ILabelProvider labels = (ILabelProvider) getLabelProvider();
			String text = labels.getText(element);
			button.setText(text == null ? "" : text);
			button.setImage(labels.getImage(element));
		} else {
			button.setText(String.valueOf(element));
		}
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return Objects.equals(element, getInput()) ? group : null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		for (Control button : group.getChildren()) {
			if (Objects.equals(button.getData(), element)) {
				return button;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected List getSelectionFromWidget() {
		List<Object> selected = new ArrayList<>();
		for (Control button : group.getChildren()) {
			if (((Button) button).getSelection()) {
				selected.add(button.getData());
			}
		}
		return selected;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void setSelectionToWidget(List elements, boolean reveal) {
		for (Control button : group.getChildren()) {
			boolean selected = elements != null && elements.contains(button.getData());
			((Button) button).setSelection(selected);
			if (selected && reveal) {
				reveal(button.getData());
			}
		}
	}

	@Override
	public void reveal(Object element) {
		Widget button = doFindItem(element);
		if (scrolled != null && button != null) {
			scrolled.showControl((Control) button);
		}
	}
}
