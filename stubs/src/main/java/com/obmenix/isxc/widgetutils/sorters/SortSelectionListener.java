// Stand-in for the product's column header sorting: the part shared by the tree and table listeners.
package com.obmenix.isxc.widgetutils.sorters;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A header click sorts the viewer by this column; a further click on the same column
 * inverts the order.
 */
abstract class SortSelectionListener extends SelectionAdapter {

	private final StructuredViewer viewer;
	private final AbstractInvertableViewerSorter sorter;
	private final int initialDirection;
	private final boolean initialInverted;

	SortSelectionListener(StructuredViewer viewer, AbstractInvertableViewerSorter sorter, int initialDirection,
			boolean inverted) {
		this.viewer = viewer;
		this.sorter = sorter;
		this.initialDirection = initialDirection;
		this.initialInverted = inverted;
	}

	/** True if this listener's column is the control's sort column. */
	abstract boolean isSortColumn();

	/** Makes this listener's column the control's sort column. */
	abstract void setSortColumn();

	abstract int getSortDirection();

	abstract void setSortDirection(int direction);

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (isSortColumn() && viewer.getComparator() == sorter) {
			sorter.setInverted(!sorter.isInverted());
			setSortDirection(getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
			viewer.refresh();
		} else {
			chooseColumnForSorting();
		}
	}

	/** Sorts the viewer by this column, in the initial order. */
	public void chooseColumnForSorting() {
		sorter.setInverted(initialInverted);
		setSortColumn();
		setSortDirection(initialDirection);
		if (viewer.getComparator() == sorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(sorter);
		}
	}
}
