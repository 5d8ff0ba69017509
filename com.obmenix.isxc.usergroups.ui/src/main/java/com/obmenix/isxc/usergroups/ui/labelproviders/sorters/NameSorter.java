package com.obmenix.isxc.usergroups.ui.labelproviders.sorters;

import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

public class NameSorter extends AbstractUserAndGroupSorter {

	@Override
	public int compareUser(User u1, User u2) {
		// Users sort by login name rather than full name.
		return collator.compare(u1.getUsername(), u2.getUsername());
	}

	/**
	 * Unassigned is tested before RemoteUsers, so Unassigned sorts last and RemoteUsers just
	 * before it. Every other group sorts by name with the collator.
	 */
	@Override
	public int compareGroup(Group e1, Group e2) {
		// the Unassigned group is placed after the other groups
		if (e1.getName().equals(Messages.unassigned))
			return 1;
		if (e2.getName().equals(Messages.unassigned))
			return -1;
		// the RemoteUsers group is placed after the other groups
		if (e1.getName().equals(Messages.remoteUsers))
			return 1;
		if (e2.getName().equals(Messages.remoteUsers))
			return -1;
		return collator.compare(e1.getName(), e2.getName());
	}
}
