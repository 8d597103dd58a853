/*
 * An SWT composite that wraps a single-selection TreeViewer and shows resource dependencies as a
 * tree. setInput converts the resource list into TreeElement roots through DependencyTreeModel.
 * setFilter updates a name filter that keeps each matching element together with its ancestors and
 * descendants. The label provider reads that same filter to draw matches in bold, and it queries
 * the backend to choose schema icons. A popup menu is created once and handed to a menu manager in
 * setMenuManager.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.util.List;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

public class DependencyTree extends Composite implements DomainViewer<ResourceModel.Resource> {
  /**
   * Draws matches of the enclosing filter in bold. It picks icons by element type, asking the
   * backend whether a schema is virtual.
   */
  private final class DependencyTreeColumnLabelProvider extends ColumnLabelProvider {
    /**
     * Owned by this label provider; bold fonts are looked up by the family name of the system
     * font.
     */
    FontRegistry registry =
      new FontRegistry();
    public Font getFont(Object element) {
      if(element instanceof TreeElement && 
        filter.isFilteringEnabled() && 
        filter.matches((TreeElement)element)) {
        // Uses the first FontData of the current display's system font. Display.getCurrent()
        // returns null off the UI thread, so this must run on the UI thread.
        return registry.getBold(Display.getCurrent().getSystemFont().getFontData()[0].getName());
      } else {
        return super.getFont(element);
      }
    }
    public Image getImage(Object element) {
      // Elements with a null type fall through to the default image.
      if(element instanceof TreeElement && ((TreeElement)element).getType()!=null) {
        switch (((TreeElement)element).getType()) {
        case PERMISSION:
          return UiTools.getPNGImage("role");
        case VIEW:
          return UiTools.getPNGImage("virtual-view");
        case PROC:
          return UiTools.getPNGImage("storedprocedure");
        case TABLE:
          return UiTools.getPNGImage("table");
        case SCHEMA:
                try {
                // A schema whose display name resolves to a virtual schema gets the
                // virtual-catalog icon. A null result or a backend error falls back to the plain
                // catalog icon. This backend call is made on every image request for a schema.
                Schema schema = backEnd.getSchemaService().getVirtualSchema(((TreeElement)element).getDisplayName());
                if (null != schema) {
                    return UiTools.getPNGImage("virtual-catalog");
                }
                } catch (BackEndException e) {
                //ignore
                }
            return UiTools.getPNGImage("catalog");
        default:
            break;
        }
      }
      return super.getImage(element);
    }
    public String getText(Object element) {
      if(element instanceof TreeElement) {
      return ((TreeElement)element).toString();
      }
      // Elements that are not TreeElement get null text.
      return null;
    }
  }

  private final class DependencyTreeFilter extends ViewerFilter {
    /**
     * Stored upper-cased, and the empty string means filtering is off.
     */
    private String filterString = "";

    public boolean isFilteringEnabled() {
      return !filterString.isEmpty();
    }

    public boolean matches(TreeElement element) {
      // Both sides are upper case, so matching ignores case. For example, "cust" is stored as
      // "CUST" and matches "Sales.Customers".
      if (element.getDisplayName().toUpperCase().contains(filterString))
        return true;
      return false;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
      if(!isFilteringEnabled()) {
        return true;
      } else {
      // Assumes every element is a TreeElement; any other element throws ClassCastException.
      TreeElement ele = (TreeElement)element;
      return select(ele);
      }
    }

    public boolean setFilterString(String newFilterString) {
      // Null is treated as empty. Returns true only when the stored string changes, so that the
      // caller can skip the refresh.
      newFilterString = newFilterString == null?"":newFilterString.toUpperCase();
      if(newFilterString.equals(filterString)) {
        return false;
      } else {
        filterString = newFilterString;
        return true;
      }
    }

    /**
     * Searches depth-first through every descendant, not just the direct children.
     */
    private boolean childMatches(TreeElement element) {
      for(TreeElement child : element.getChildren()) {
        if(matches(child) || childMatches(child)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Walks the parent links up to the root.
     */
    private boolean parentMatches(TreeElement element) {
         TreeElement parent = element.getParent();
        while (parent != null) { 
            if(matches(parent)) {
            return true;
            } 
            parent = parent.getParent();
        }    
      return false;
    }

    /**
     * An element stays visible if it, any descendant or any ancestor matches, so each match keeps
     * both its path from the root and its whole subtree.
     */
    private boolean select(TreeElement element) {
      if(matches(element)) {
      return true;
      }
      if(childMatches(element)) {
      return true;
      }
      if(parentMatches(element)){
      return true;
      }
      return false;
    }
  }

  private DependencyTreeFilter filter;
  private TreeViewer treeViewer;
  private Menu menu;
  private IBackEnd backEnd;

  public DependencyTree(Composite parent, int style, IBackEnd backEnd) {
    super(parent, style);
    this.backEnd = backEnd;
    setLayout(new FillLayout());
    // SWT.SINGLE allows only one selected row.
    treeViewer = new TreeViewer(this, SWT.SINGLE);
    ((Tree)treeViewer.getControl()).setLinesVisible(true);
    treeViewer.setContentProvider(new TreeContentProvider());
    // The filter must exist before the label provider is used, because the label provider reads
    // it.
    filter = new DependencyTreeFilter();
    treeViewer.addFilter(filter);
    treeViewer.setLabelProvider(new DependencyTreeColumnLabelProvider());

    // The menu belongs to the shell but is attached to the tree control. The menu manager fills it
    // later.
    menu = new Menu(treeViewer.getControl().getShell(), SWT.POP_UP);
    ((Tree)treeViewer.getControl()).setMenu(menu);
  }

  public ISelection getSelection() {
    return treeViewer.getSelection();
  }

  public void setSelection(ISelection selection) {
    treeViewer.setSelection(selection);
  }

  @Override
  public void addDoubleClickListener(IDoubleClickListener listener) {
    treeViewer.addDoubleClickListener(listener);
  }

  @Override
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    treeViewer.addSelectionChangedListener(listener);
  }

  public void addSelectionListener(SelectionListener listener) {
    Tree control = (Tree) treeViewer.getControl();
    control.addSelectionListener(listener);
  }

  @Override
  public Control getControl() {
    return treeViewer.getControl();
  }

  @Override
  public boolean isFilteringEnabled() {
    return filter.isFilteringEnabled();
  }

  public void setExpanded(boolean expanded) {
    // Redraw is suspended so that the tree is repainted once instead of once per expanded or
    // collapsed node.
    treeViewer.getControl().setRedraw(false);
    if(expanded) {
      treeViewer.expandAll();
    } else {
      treeViewer.collapseAll();
    }
    treeViewer.getControl().setRedraw(true);
  }

  @Override
  public void setFilter(String searchPhrase) {
    // Refreshes only when the filter string actually changed. A non-empty phrase also expands
    // everything, so that deep matches become visible.
    if(filter.setFilterString(searchPhrase)) {
      treeViewer.getControl().setRedraw(false);
        treeViewer.refresh();
          if(searchPhrase != null && !searchPhrase.isEmpty()) {
            treeViewer.expandAll();
          }
        treeViewer.getControl().setRedraw(true);
    }
  }

  @Override
  public void setInput(List<ResourceModel.Resource> input) {
    // Builds a new model and new TreeElement objects for every input.
    DependencyTreeModel model = new DependencyTreeModel(input); 
    treeViewer.setInput(model.getRoots());
  }

  @Override
  public void setMenuManager(SelectionAwareMenuManager menuManager) {
    menuManager.setMenu(menu);
  }

  @Override
  public void setRefreshDelegate(ExceptionExecutable refreshOperation) {
    // Always throws, so callers must not set a refresh delegate on this viewer.
    throw new UnsupportedOperationException();
  }

}
