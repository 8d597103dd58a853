/*
 * Base for the column filter popups: a borderless, translucent tool shell on a three-column grid,
 * with the subclass's controls above apply, clear and cancel buttons. The constructor builds the
 * contents, calling the subclass's createListViewer, before setting the bounds. open fills the
 * popup through setInput, shrinks and shifts it, then registers a listener that disposes the popup
 * on parent clicks, focus or activation and on any move or resize anywhere on the display. dispose
 * removes those listeners and gives focus back to the parent.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class FilterShell<T> extends Shell {
	
	private FilterManager<T> filterManager;
	private int columnIndex;
	private Shell parentShell;
	
	public FilterShell(Shell parentShell, int x, int y, FilterManager<T> filterManager, int columnIndex){
		// Built on the parent's display as a top-level shell rather than as the parent's child;
		// the style makes it a floating popup without a title bar.
		super(parentShell.getDisplay(), SWT.NO_FOCUS | SWT.NO_TRIM | SWT.TOOL);
		this.filterManager = filterManager; 
		this.columnIndex = columnIndex;
		this.parentShell = parentShell;
		// createListViewer runs inside this super constructor, so subclass fields it assigns must
		// not have initializers; those would run afterwards and overwrite the assignments.
		createContents();
		setAlpha(220);
		setText("Filter");
		// Fixed 250 by 350 starting size; calcSize may later only reduce the height.
		setBounds(x, y, 250, 350);
		addListener(SWT.Traverse, new Listener(){
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					close();
					// Consumes the Escape traversal after closing so it goes no further.
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				}
			}
		});
		
	}

	/**
	 * Empty override lets Shell be subclassed; SWT's own check would otherwise throw at
	 * construction.
	 */
	protected void checkSubclass(){}
	
	public void dispose () {
		// Listener removal and refocusing are skipped once the parent is gone.
		if (!parentShell.isDisposed()){
			parentShell.forceActive();
			parentShell.getDisplay().removeFilter(SWT.Resize, disposer);
			parentShell.getDisplay().removeFilter(SWT.Move, disposer);
			parentShell.removeListener(SWT.MouseDown, disposer);
			parentShell.removeListener(SWT.FocusIn, disposer);
			parentShell.removeListener(SWT.FocusOut, disposer);
			parentShell.removeListener(SWT.Activate, disposer);			
		}
		super.dispose ();
	}

	public void open () {
		setRedraw(false);
		super.open();
		setRedraw(true);
		
		setInput(filterManager.getColumnFilter(columnIndex), filterManager.getColumnFilters(columnIndex));
		
		calcSize();
		calcLocation();
		
		layout(true);
        
        // Registered only after sizing and placing, because the display-wide Resize and Move
        // filters also catch this popup's own setSize and setLocation and would dispose it at
        // once.
        parentShell.addListener(SWT.MouseDown, disposer);
        parentShell.addListener(SWT.FocusIn, disposer);
		parentShell.addListener(SWT.FocusOut, disposer);
		parentShell.addListener(SWT.Activate, disposer);
		parentShell.getDisplay().addFilter(SWT.Resize, disposer);
		parentShell.getDisplay().addFilter(SWT.Move, disposer);
	}
	
	private void calcSize(){
		layout(true);
		// Example: a table 250 high that needs only 180 shrinks the shell by 70, from 350 to 280;
		// a table needing more than its height leaves the size unchanged.
		Point computeSize = getExpandingControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle bounds = getExpandingControl().getBounds();
		if(computeSize.y < bounds.height){
			int delta = bounds.height - computeSize.y;
			Point size = getSize();
			size.y -= delta;
			setSize(size);
			layout(true);
		}
	}
	
	private void calcLocation(){
		if (parentShell == null) return;
		if (parentShell.isDisposed()) return;
		
		Rectangle windowArea = parentShell.getBounds();
		Rectangle shellBounds = getBounds();
		if(shellBounds.x+shellBounds.width > windowArea.x + windowArea.width){
			// shift left so the shell stays inside the parent window
			int delta = shellBounds.x+shellBounds.width - (windowArea.x + windowArea.width)+12;
			Point location = getLocation();
			location.x -= delta;
			setLocation(location);	
		}
	}
	
	protected abstract Control getExpandingControl();
	protected abstract void setInput(ColumnFilterData<T> filterData, Set<T> distinctValues);
	protected abstract ColumnFilterData<T> getFilterData();
	
	protected abstract void createListViewer(Composite parent);

	private void clearPressed(){
		// Closing first disposes the popup's widgets before the manager refilters the viewer.
		close ();
		filterManager.removeColumnFilter(columnIndex);
	}
	
	private void createContents () {
		setLayout (new GridLayout (3, false));
		createListViewer(this);
		
		Button filterBtn = new Button(this, SWT.NONE);
		filterBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 1, 1));
		filterBtn.setToolTipText("Apply new filter settings");
		filterBtn.setImage(UiTools.getPNGImage("filter-apply"));
		filterBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected (SelectionEvent e)
			{
				filterPressed();
			}
		});
		
		Button clearBtn = new Button(this, SWT.NONE);		
		clearBtn.setToolTipText("Clear current column filter settings");
		clearBtn.setImage(UiTools.getPNGImage("clear"));
		clearBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		clearBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected (SelectionEvent e)
			{
				clearPressed();
			}
		});
		
		Button cancelBtn = new Button(this, SWT.NONE);
		cancelBtn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		cancelBtn.setToolTipText("Cancel, don`t apply new filter setting");
		cancelBtn.setImage(UiTools.getPNGImage("filter-cancel"));
		cancelBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected (SelectionEvent e)
			{
				close();
			}
		});		
	}
	
	protected void filterPressed(){
		// Filter data must be read before close, which disposes the shell and the widgets
		// getFilterData reads from.
		ColumnFilterData<T> currentFilterData = getFilterData();
		
		close();
		
		filterManager.setColumnFilter(columnIndex, currentFilterData);
		
	}

	/**
	 * Any registered event, whatever its type, disposes the popup.
	 */
	private Listener disposer = new Listener(){
		public void handleEvent (Event event) {
				dispose ();
		}
	};
	
}
