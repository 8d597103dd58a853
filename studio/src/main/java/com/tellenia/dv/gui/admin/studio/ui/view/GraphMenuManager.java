/*
 * Adds a single context-menu item to a graph view that saves the rendered graph as a PNG file.
 * Subclasses supply the item label and the default file name; setGraphViewer must be called before
 * the item is chosen, because selecting it reads the graph control from that viewer. On selection
 * the root layer is painted into an off-screen image, its pixels are put into an ImageLoader, and
 * a save dialog writes them out.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.zest.core.viewers.GraphViewer;

public abstract class GraphMenuManager extends SelectionAwareMenuManager {
	private GraphViewer graphViewer;
	
	/**
	 * The selection is ignored; every opening adds the same save item.
	 */
	@Override
	public void onShowMenu(Object selection) {
		createSavePlanAsPNGMenuItem(getMenuLabel(), getFileName());
	}

	abstract String getMenuLabel();
	
	abstract String getFileName();
	
	public void setGraphViewer(GraphViewer graphViewer) {
		this.graphViewer = graphViewer;
	}
	
    private void createSavePlanAsPNGMenuItem(String menuText, String fileName) {
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(menuText);
        item.setEnabled(true);
        item.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                ImageLoader snapshotLoader = getSnapshotLoader();
                openSaveDialog(snapshotLoader);
            }

            private ImageLoader getSnapshotLoader() {
                GC graphGc = null;
                Image snapshot = null;
                GC snapshotGc = null;
                Graphics snapshotGraphics = null;
                try {
                    // The image takes the width and height of the root layer's bounds, and the
                    // control's colors, font and line settings are copied onto the image's GC so
                    // the snapshot is drawn like the on-screen graph.
                    ScalableFigure rootLayer = graphViewer.getGraphControl().getRootLayer();
                    Rectangle bounds = rootLayer.getBounds();
                    Control graphControl = graphViewer.getGraphControl();
                    graphGc = new GC(graphControl);
                    snapshot = new Image(null, bounds.width, bounds.height);
                    snapshotGc = new GC(snapshot);
                    snapshotGc.setBackground(graphGc.getBackground());
                    snapshotGc.setForeground(graphGc.getForeground());
                    snapshotGc.setFont(graphGc.getFont());
                    snapshotGc.setLineStyle(graphGc.getLineStyle());
                    snapshotGc.setLineWidth(graphGc.getLineWidth());
                    snapshotGraphics = new SWTGraphics(snapshotGc);
                    rootLayer.paint(snapshotGraphics);
                    ImageLoader snapshotLoader = new ImageLoader();
                    // The image data is read before the finally block disposes the image, so the
                    // loader is built while the image is still alive.
                    snapshotLoader.data = new ImageData[] { snapshot.getImageData() };
                    return snapshotLoader;
                } finally {
                    dispose(graphGc);
                    dispose(snapshot);
                    dispose(snapshotGc);
                    if (snapshotGraphics != null) {
                        snapshotGraphics.dispose();
                    }
                }
            }

            private void dispose(Resource resource) {
                if (resource != null) {
                    resource.dispose();
                }
            }

            private void openSaveDialog(ImageLoader snapshotLoader) {
                // Modal save dialog; setOverwrite asks for confirmation before replacing an
                // existing file, and a cancelled dialog returns null so nothing is written.
                FileDialog fileDialog = new FileDialog(graphViewer.getControl().getShell(), SWT.APPLICATION_MODAL | SWT.SAVE);
                fileDialog.setOverwrite(true);
                fileDialog.setText("Select file");
			fileDialog.setFilterExtensions(new String[] { "*.png" });
			fileDialog.setFilterNames(new String[] { "PNG(*.png)" });
			fileDialog.setFileName(fileName);
                String selectedFileName = fileDialog.open();
                if (selectedFileName != null) {
                    snapshotLoader.save(selectedFileName, SWT.IMAGE_PNG);
                }
            }
        });
    }
}
