package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.RemoteFile;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.schema.SearchFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that allows selecting file from data source.
 * 
 */
public class SelectFileFromDatasourceDialog extends TitleAreaDialog {

    /** Text field for entering search value. */
    private Text searchField;

    /** Tree to display list of files from data source. */
    private TreeViewer fileListViewer;

    /** Search filter applied to the tree. */
    private TableSearchFilter searchFilter;

    /** File list from data source. */
    private List<RemoteFile> files;

    /** Selected file or null. */
    private RemoteFile selectedFile;

    /** Has access to data source. */
    private RequestManager rm;

    /** Represents type of data source. */
    private Schema schema;

    public SelectFileFromDatasourceDialog(Shell parentShell, RequestManager rm, Schema schema)
            throws BackEndException {

        super(parentShell);
        this.rm = rm;
        this.schema = schema;
        // Top-level files are fetched in the constructor, so a backend failure surfaces as
        // BackEndException before the dialog opens.
        files = rm.getFileList(schema);
        searchFilter = new TableSearchFilter();

        // allow to resize dialog!
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    }

    @Override
    protected void initializeBounds() {
        // The minimum is taken from getInitialSize below, so the shell cannot shrink below that
        // size, including the 600-pixel height.
        super.initializeBounds();
        // set minimum shell size
        getShell().setMinimumSize(getInitialSize());
    }

    /**
     * Return location of selected file or null.
     * 
     * @return
     */
    public String getSelectedFileName() {
        if (selectedFile != null) {
            String fullPath = selectedFile.getFullPath();
            // Only the first slash is removed, and only for the listed templates; "/dir/a.csv"
            // becomes "dir/a.csv". Other templates keep the full path.
            if (isValidTemplate(schema.getTemplateName()) && fullPath != null && fullPath.startsWith("/")) {
                // replaceFirst treats "/" as a regex; it has no special meaning there, so the
                // result is a plain literal replacement.
                fullPath = fullPath.replaceFirst("/", "");
            }
            return fullPath;
        }
        return null;
    }

    /**
     * Returns true if the template belongs to an S3, file, SFTP or SCP data
     * source; for these the leading slash is removed from the selected path.
     * 
     * @param templateName
     * @return
     */
    private boolean isValidTemplate(String templateName) {
        Optional<Datasource> findFirst = Arrays.asList(Datasource.S3, Datasource.FILE, Datasource.SFTP, Datasource.SCP).stream()
                .filter(ds -> ds.getConnectionTemplateName().equalsIgnoreCase(templateName)).findFirst();
        return findFirst.isPresent();
    }

    @Override
    protected Point getInitialSize() {
        Point initialSize = super.getInitialSize();
        // Any computed height over 300 becomes 600, while heights up to 300 are kept as they are.
        if (initialSize.y > 300) {
            return new Point(initialSize.x, 600);
        }
        return initialSize;
    }

    /**
     * Creates the default buttons and relabels OK as "Select", disabled until
     * a file is selected.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        getButton(IDialogConstants.OK_ID).setText("Select");
        // Disabled until the selection listener finds a file; folders never enable it.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    /**
     * Actual layout is created here. Filter field and tree are created here.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setHelpAvailable(false);
        getShell().setText("Select file");
        setTitle("Select file from the data source");
        setMessage(String.format("Files can be filtered using an input field below"));
        Composite area = (Composite) super.createDialogArea(parent);

        area.setLayout(new GridLayout(1, false));
        createSearchField(area);
        createTreeView(area);
        return area;
    }

    /**
     * Creates search field Text field with listener that updates filter and
     * reloads tree after value is changed.
     * 
     * @param area
     */
    protected void createSearchField(Composite area) {
        // create search field
        searchField = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        UiTools.enableCtrlAfor(searchField);
        // create listener so search filter will be updated on value changed
        searchField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                searchFilter.setSearchText(searchField.getText());
                // Refreshing reapplies the filter to the whole tree; folders already expanded may
                // query children again.
                fileListViewer.refresh();
            }
        });

        // add selection listener to enable clearing field with click on
        // clear icon
        searchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // clear search value on cancel event
                if (e.detail == SWT.ICON_CANCEL) {
                    searchFilter.setSearchText("");
                    fileListViewer.refresh();
                }
            }
        });
    }

    /**
     * Creates {@link ScrolledComposite} that displays a tree that contains
     * list of files from data source.
     * 
     * @param parent
     */
    protected void createTreeView(Composite parent) {
        // create ScrolledComposite to keep scroll
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setLayout(new FillLayout());

        // create tree viewer instance
        fileListViewer = new TreeViewer(scrolledComposite, SWT.BORDER | SWT.FULL_SELECTION);
        fileListViewer.getTree().setLinesVisible(false);
        scrolledComposite.setContent(fileListViewer.getControl());
        // Below this minimum size the scrolled composite shows scroll bars instead of shrinking
        // the tree further.
        scrolledComposite.setMinSize(new Point(82, 300));

        // set label provider and content provider
        fileListViewer.setLabelProvider(new FileLabelProvider());
        // Children load lazily from the backend when a folder expands; only the top level comes
        // from the constructor.
        fileListViewer.setContentProvider(new FileContentProvider(rm, schema));

        // add function to compare elements in list
        // directories will be displayed before files, elements of same type
        // are sorted alphabetically
        fileListViewer.setComparator(new FileComparator());

        // add search filter instance
        fileListViewer.addFilter(searchFilter);

        // set tree input
        fileListViewer.setInput(files);

        fileListViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection structuredSelection = ((IStructuredSelection) event.getSelection());
                // Only the first element counts if more than one is selected.
                selectedFile = structuredSelection.isEmpty() ? null
                        : ((RemoteFile) structuredSelection.getFirstElement());

                // if selected item is directory then set it as null
                if (selectedFile != null && selectedFile.isDirectory()) {
                    // Folders are never accepted as the result, so getSelectedFileName always
                    // returns a file path or null.
                    selectedFile = null;
                }
                // set state of OK button
                getButton(IDialogConstants.OK_ID).setEnabled(selectedFile != null);
            }
        });

        // add double click listener
        fileListViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                // if file selected, simulate pressing OK button.
                if (selectedFile != null) {
                    // Folders leave selectedFile null, so double-clicking them only expands them.
                    okPressed();
                }
            }
        });
    }

    /**
     * Compares objects of {@link RemoteFile} type. Folders are put before
     * files. Elements of same type are sorted alphabetically with case
     * insensitive compare.
     * 
     * 
     */
    private final class FileComparator extends ViewerComparator {

        public FileComparator() {
            // Names are compared ignoring case within each category.
            super(String.CASE_INSENSITIVE_ORDER);
        }

        @Override
        public int category(Object element) {
            if (element instanceof RemoteFile) {
                // Folders get category 0 and files 1, and lower categories sort first, so folders
                // are listed above files.
                return ((RemoteFile) element).isDirectory() ? 0 : 1;
            }
            return super.category(element);
        }
    }

    /**
     * Defines how to obtain children or element parent.
     * 
     * 
     */
    private final class FileContentProvider extends ArrayContentProvider implements ITreeContentProvider {

        /** Has access to data source. */
        private RequestManager rm;

        /** Represents type of data source. */
        private Schema schema;

        public FileContentProvider(RequestManager rm, Schema schema) {
            this.rm = rm;
            this.schema = schema;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof RemoteFile) {
                RemoteFile rf = (RemoteFile) parentElement;
                if (rf.isDirectory()) {
                    try {
                        // Every expansion queries the backend again; results are not cached here.
                        return rm.getFileList(schema, rf).toArray();
                    } catch (Exception e) {
                        String message = "Unable to retrive the list of child elements.";
                        ExceptionUtils.handleException(e, message,
                                () -> ServerVersion.getServerVersion(rm.getBackEnd()));
                    }
                }
            }
            // Also returned after a failed load, once the error has been reported, so the folder
            // simply shows no children.
            return null;
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof RemoteFile) {
                return ((RemoteFile) element).getParent();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof RemoteFile) {
                RemoteFile rf = (RemoteFile) element;
                // Every folder reports children even if it is empty, so an expand arrow appears
                // before anything is loaded.
                return rf.isDirectory();
            }
            return false;
        }
    }

    /**
     * Provides icon image for tree elements. Image depends on file extension.
     * 
     * 
     */
    private final class FileLabelProvider extends LabelProvider {

        @Override
        public Image getImage(Object element) {
            if (element instanceof RemoteFile) {
                RemoteFile file = (RemoteFile) element;

                if (file.isDirectory()) {
                    return UiTools.getPNGImage("folder");
                }

                String ext = file.getExtension();
                if ("xml".equalsIgnoreCase(ext)) {
                    return UiTools.getPNGImage("xml");
                }

                if ("json".equalsIgnoreCase(ext)) {
                    return UiTools.getPNGImage("json");
                }

                if ("csv".equalsIgnoreCase(ext)) {
                    return UiTools.getPNGImage("csv");
                }

            }
            // Files with unknown or missing extensions fall through to the generic icon.
            return UiTools.getPNGImage("file");
        }
    }

    /**
     * Filter based on {@link SearchFilter} that matches {@link RemoteFile}
     * names case insensitively.
     * 
     * 
     */
    private class TableSearchFilter extends SearchFilter {

        /** Current search text in upper case. */
        private String searchString = "";

        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // The filter also hides folders whose own name does not match, so matching files
            // inside them become unreachable. Every element must be a RemoteFile, otherwise the
            // cast fails.
            return ((RemoteFile) element).getName().toUpperCase().contains(searchString);
        }

        @Override
        public void setSearchText(String s) {
            // Stored in upper case so select() compares both sides in the same case; a null text
            // throws.
            searchString = s.toUpperCase();
        }
    }

}
