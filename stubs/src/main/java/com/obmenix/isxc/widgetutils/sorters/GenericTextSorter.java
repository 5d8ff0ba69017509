// Stand-in for the product's sorter that orders elements by the text of a label provider.
package com.obmenix.isxc.widgetutils.sorters;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;

@SuppressWarnings("deprecation")
public class GenericTextSorter extends AbstractInvertableViewerSorter {

	private final ILabelProvider labelProvider;

	public GenericTextSorter(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	/** Compares the label texts with the collator; a null text counts as empty. */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return collator.compare(textOf(e1), textOf(e2));
	}

	private String textOf(Object element) {
		final String text = labelProvider.getText(element);
		return text == null ? "" : text;
	}
}
