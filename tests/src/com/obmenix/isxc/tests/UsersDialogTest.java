package com.obmenix.isxc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

/** Jobs 1 and 2: the Users and Device Group Access dialog opened from the plug-in's command. */
public class UsersDialogTest {

	@Test
	public void commandOpensDialogWithSeededGroupsAndMembers() {
		Ui.openUsersDialog(true, shell -> {
			Tree users = Ui.find(shell, Tree.class).get(0);
			List<String> rows = Ui.texts(users.getItems(), ""); //$NON-NLS-1$
			for (String row : List.of("Administrators", "  admin", "Operators", "  alice", "  bob", "Viewers", "  bob", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					"  carol (disabled)", "Unassigned", "  dave")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				assertTrue(row + " missing in " + rows, rows.contains(row)); //$NON-NLS-1$
			}
			assertEquals("Unassigned", users.getItems()[users.getItemCount() - 1].getText()); //$NON-NLS-1$
		});
	}
}
