/*
 * Orders users, and groups, by the subset relation of their role sets: strictly more roles sorts
 * after, a strict subset sorts before, equal sets compare 0.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public class RolesSorter extends AbstractUserAndGroupSorter {

	@Override
	public int compareUser(User u1, User u2) {
		int result = 0;
		// Worked case: {A,B} against {A} gives 1, {A} against {A,B} gives -1, and {A} against {B}
		// matches no branch and stays 0.
		if (u1.getRoles().containsAll(u2.getRoles()) && (u2.getRoles().containsAll(u1.getRoles()))) {
		} else if (u1.getRoles().containsAll(u2.getRoles()) && (!u2.getRoles().containsAll(u1.getRoles()))) {
			result = 1;
		} else if (!u1.getRoles().containsAll(u2.getRoles()) && (u2.getRoles().containsAll(u1.getRoles()))) {
			result = -1;
		}
		return result;
	}

	@Override
	public int compareGroup(Group g1, Group g2) {
		int result = 0;
		if (g1.getRoles().containsAll(g2.getRoles()) && (g2.getRoles().containsAll(g1.getRoles()))) {
		} else if (g1.getRoles().containsAll(g2.getRoles()) && (!g2.getRoles().containsAll(g1.getRoles()))) {
			result = 1;
		} else if (!g1.getRoles().containsAll(g2.getRoles()) && (g2.getRoles().containsAll(g1.getRoles()))) {
			result = -1;
		}
		return result;
	}
}
