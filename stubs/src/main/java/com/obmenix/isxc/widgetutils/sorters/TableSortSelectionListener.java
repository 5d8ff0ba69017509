// Stand-in for the product's table column header sorting listener.
package com.obmenix.isxc.widgetutils.sorters;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableColumn;

/** Sorts a table viewer by a column when its header is clicked; registers itself on the column. */
public class TableSortSelectionListener extends SortSelectionListener {

	private final TableViewer viewer;
	private final TableColumn column;

	public TableSortSelectionListener(TableViewer viewer, TableColumn column, AbstractInvertableViewerSorter sorter,
			int initialDirection, boolean inverted) {
		super(viewer, sorter, initialDirection, inverted);
		this.viewer = viewer;
		this.column = column;
		column.addSelectionListener(this);
	}

	@Override
	boolean isSortColumn() {
		return viewer.getTable().getSortColumn() == column;
	}

	@Override
	void setSortColumn() {
		viewer.getTable().setSortColumn(column);
	}

	@Override
	int getSortDirection() {
		return viewer.getTable().getSortDirection();
	}

	@Override
	void setSortDirection(int direction) {
		viewer.getTable().setSortDirection(direction);
	}
}
