/*
 * Sorts users by full name and groups by name, using the inherited collator for locale-aware text
 * order.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public class FullNameSorter extends AbstractUserAndGroupSorter {

	@Override
	public int compareUser(User u1, User u2) {
		return collator.compare(u1.getFullName(), u2.getFullName());
	}

	@Override
	public int compareGroup(Group g1, Group g2) {
		return collator.compare(g1.getName(), g2.getName());
	}
}
