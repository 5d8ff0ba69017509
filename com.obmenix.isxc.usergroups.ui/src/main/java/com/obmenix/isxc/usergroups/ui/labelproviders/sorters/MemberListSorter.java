/*
 * Orders users by the subset relation of their group lists, and groups by that of their user
 * lists: a strict superset sorts after, a strict subset before, and equal sets compare 0.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public class MemberListSorter extends AbstractUserAndGroupSorter {

	@Override
	public int compareUser(User u1, User u2) {
		int result = 0;
		// Lists that overlap without either containing the other also give 0; e.g. groups {A,B}
		// against {B,C} match no branch.
		if (u1.getGroups().containsAll(u2.getGroups()) && (u2.getGroups().containsAll(u1.getGroups()))) {
		} else if (u1.getGroups().containsAll(u2.getGroups()) && (!u2.getGroups().containsAll(u1.getGroups()))) {
			result = 1;
		} else if (!u1.getGroups().containsAll(u2.getGroups()) && (u2.getGroups().containsAll(u1.getGroups()))) {
			result = -1;
		}
		return result;
	}

	@Override
	public int compareGroup(Group g1, Group g2) {
		int result = 0;
		if (g1.getUsers().containsAll(g2.getUsers()) && (g2.getUsers().containsAll(g1.getUsers()))) {
		} else if (g1.getUsers().containsAll(g2.getUsers()) && (!g2.getUsers().containsAll(g1.getUsers()))) {
			result = 1;
		} else if (!g1.getUsers().containsAll(g2.getUsers()) && (g2.getUsers().containsAll(g1.getUsers()))) {
			result = -1;
		}
		return result;
	}

}
