/*
 * Viewer comparator base that sends two users to compareUser and two groups to compareGroup,
 * leaving each subclass to define those orders. Any other pairing, such as a user with a group,
 * compares equal (0).
 */
package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

import org.eclipse.jface.viewers.Viewer;

public abstract class AbstractUserAndGroupSorter extends AbstractInvertableViewerSorter {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int value = 0;
		if (e1 instanceof User && e2 instanceof User) {
			value = compareUser((User) e1, (User) e2);
		} else if (e1 instanceof Group && e2 instanceof Group) {
			value = compareGroup((Group) e1, (Group) e2);
		}

		return value;
	}

	public abstract int compareUser(User u1, User u2);

	public abstract int compareGroup(Group g1, Group g2);
}
