// Stand-in for the product's tree column header sorting listener.
package com.obmenix.isxc.widgetutils.sorters;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeColumn;

/** Sorts a tree viewer by a column when its header is clicked; registers itself on the column. */
public class TreeSortSelectionListener extends SortSelectionListener {

	private final TreeViewer viewer;
	private final TreeColumn column;

	public TreeSortSelectionListener(TreeViewer viewer, TreeColumn column, AbstractInvertableViewerSorter sorter,
			int initialDirection, boolean inverted) {
		super(viewer, sorter, initialDirection, inverted);
		this.viewer = viewer;
		this.column = column;
		column.addSelectionListener(this);
	}

	@Override
	boolean isSortColumn() {
		return viewer.getTree().getSortColumn() == column;
	}

	@Override
	void setSortColumn() {
		viewer.getTree().setSortColumn(column);
	}

	@Override
	int getSortDirection() {
		return viewer.getTree().getSortDirection();
	}

	@Override
	void setSortDirection(int direction) {
		viewer.getTree().setSortDirection(direction);
	}
}
