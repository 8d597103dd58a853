package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Lazy content of a virtual table whose input is a PageableResult: the rows are read a page at a
 * time, when the table asks for a row past the ones read so far. While the result has more pages
 * the table shows one row more than it holds, so scrolling to that row reads the next page. No
 * more than maxLimit rows are shown.
 */
public class PageableLazyContentProvider<T> implements ILazyContentProvider {

	private final IBackEnd backEnd;
	private final List<T> rows = new ArrayList<T>();
	private int maxLimit;
	private TableViewer viewer;
	private PageableResult<T> result;

	public PageableLazyContentProvider(int maxLimit, IBackEnd backEnd) {
		this.maxLimit = maxLimit;
		this.backEnd = backEnd;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (TableViewer) viewer;
		this.result = (PageableResult<T>) newInput;
		rows.clear();
		if (result != null) {
			// The first page is read at once so the first item count reflects real rows.
			readNextPage();
		}
		updateItemCount();
	}

	@Override
	public void updateElement(int index) {
		if (result == null) {
			return;
		}
		boolean read = false;
		// Pages are read until the asked row exists, the limit is reached or the result runs out.
		// A failed read ends the loop.
		while (index >= rows.size() && rows.size() < maxLimit && result.hasNextPage()) {
			if (!readNextPage()) {
				break;
			}
			read = true;
		}
		// When no page covered the index, the row is left without content.
		if (index < rows.size()) {
			viewer.replace(rows.get(index), index);
		}
		if (read) {
			updateItemCount();
		}
	}

	public void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
		// Skipped before the first input and after disposal. Otherwise the count is recomputed
		// before the refresh redraws the rows.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			updateItemCount();
			viewer.refresh();
		}
	}

	/**
	 * @return false when the page could not be read
	 */
	private boolean readNextPage() {
		try {
			rows.addAll(result.getNextPage());
			return true;
		} catch (SQLException e) {
			ExceptionUtils.handleException(e, "Unable to read the result", () -> ServerVersion.getServerVersion(backEnd));
			return false;
		}
	}

	private void updateItemCount() {
		int count = 0;
		if (result != null) {
			// Example: 100 rows read, more pages left and maxLimit 500 gives 101, and the extra
			// row reads the next page when shown. With maxLimit 100 it gives 100.
			count = Math.min(rows.size() + (result.hasNextPage() ? 1 : 0), maxLimit);
		}
		viewer.setItemCount(count);
	}

	@Override
	public void dispose() {
		rows.clear();
		result = null;
	}
}
