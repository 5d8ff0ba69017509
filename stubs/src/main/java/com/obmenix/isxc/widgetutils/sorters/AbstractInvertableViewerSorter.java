// Stand-in for the product's viewer sorter base class that can sort in reverse order.
package com.obmenix.isxc.widgetutils.sorters;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts with compare(...) and then reverses the result while inverted; subclasses replace
 * compare, so the inversion lives in sort.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractInvertableViewerSorter extends ViewerSorter {

	private boolean inverted;

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	@Override
	public void sort(Viewer viewer, Object[] elements) {
		super.sort(viewer, elements);
		if (inverted) {
			Collections.reverse(Arrays.asList(elements));
		}
	}
}
