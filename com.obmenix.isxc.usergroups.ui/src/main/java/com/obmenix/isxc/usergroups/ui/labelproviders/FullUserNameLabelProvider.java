/*
 * Supplies a viewer column's text as the full name of a User element, and null text for any other
 * element.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class FullUserNameLabelProvider extends ColumnLabelProvider {
	@Override
	public String getText(Object element) {
		return element instanceof User ? ((IUser) element).getFullName() : null;
	}
}
