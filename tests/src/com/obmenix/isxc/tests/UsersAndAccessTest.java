/*
 * Checks the users dialog's two views, user and group details and device group access, and how the
 * toolbar and context menu switch between them in step. It also checks the users tree's columns
 * and header sorting, the Remote Users group after RemoteServerWizardTest adds a directory, and
 * the access rows with their legend icons for a selected user or group. Every test opens the
 * dialog through Ui.openUsersDialog and reads the widgets through the Ui helpers. Expected texts
 * depend on the data already on the server: the groups, users such as admin, alice, bob and carol,
 * and the device groups under All devices.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.all;
import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.item;
import static com.obmenix.isxc.tests.Ui.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** The users tree, the two views with their toggles, and the device access of a user or group. */
public class UsersAndAccessTest {

	@Test
	public void deviceAccessEntryOpensAccessViewAndTogglesStayInStep() {
		// false opens the dialog on the access view, as the first assertions confirm.
		Ui.openUsersDialog(false, shell -> {
			Tree users = Ui.find(shell, Tree.class).get(0);
			Tree access = Ui.find(shell, Tree.class).get(1);
			ToolItem details = toolItem(shell, "Details"); //$NON-NLS-1$
			ToolItem device = toolItem(shell, "Device Access"); //$NON-NLS-1$
			assertTrue(access.getVisible() && button(shell, "Modify Access...").getVisible()); //$NON-NLS-1$
			assertTrue(device.getSelection() && !details.getSelection());
			// Ui.texts indents each level by two spaces, so the list shows the device group
			// hierarchy.
			assertEquals(List.of("All devices", "  Unassigned", "  Building A", "    Server Room", "  Building B", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"    Loading Dock"), Ui.texts(access.getItems(), "")); //$NON-NLS-1$ //$NON-NLS-2$

			// Both toggles are set by hand and then only Details gets the Selection event, as a
			// click on a radio-style tool item would do.
			details.setSelection(true);
			device.setSelection(false);
			details.notifyListeners(SWT.Selection, new Event());
			assertFalse(access.getVisible() || button(shell, "Modify Access...").getVisible()); //$NON-NLS-1$

			// Entries grow with the selection: nothing selected gives only the add entries,
			// Unassigned adds Add User to Group, a normal group adds edit, delete and the view
			// toggles, and a user gets everything except Add User to Group.
			assertEquals("Add Group...|Add User...", menu(users, null)); //$NON-NLS-1$
			assertEquals("Add Group...|Add User...|-|Add User to Group...", menu(users, "Unassigned")); //$NON-NLS-1$ //$NON-NLS-2$
			String toggles = "|Edit...|Delete|-|User and Group Details|Device Group Access"; //$NON-NLS-1$
			assertEquals("Add Group...|Add User...|-|Add User to Group..." + toggles, menu(users, "Operators")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Add Group...|Add User...|-" + toggles, menu(users, "alice")); //$NON-NLS-1$ //$NON-NLS-2$
			MenuItem[] entries = users.getMenu().getItems();
			// The last two menu entries are the view toggles; their checks match the toolbar state
			// set above.
			assertTrue(entries[entries.length - 2].getSelection() && !entries[entries.length - 1].getSelection());
			entries[entries.length - 1].setSelection(true);
			// Choosing Device Group Access from the menu switches the view back and also updates
			// both tool items.
			entries[entries.length - 1].notifyListeners(SWT.Selection, new Event());
			assertTrue(access.getVisible() && device.getSelection() && !details.getSelection());
		});
	}

	@Test
	public void usersTreeShowsColumnsAndSortsByHeader() {
		Ui.openUsersDialog(true, shell -> {
			Tree users = Ui.find(shell, Tree.class).get(0);
			// Four columns; group rows leave the full name column empty.
			assertEquals("Administrators||Local group|Yes", row(item(users, "Administrators"), 4)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("admin|Administrator|Local user|Yes", row(item(users, "admin"), 4)); //$NON-NLS-1$ //$NON-NLS-2$
			// A disabled user is labelled with a "(disabled)" suffix and gets a different icon
			// from an enabled one.
			assertEquals("carol (disabled)|Carol Diaz|Local user|No", row(item(users, "carol (disabled)"), 4)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Unassigned||Unassigned Users Group|No", row(item(users, "Unassigned"), 4)); //$NON-NLS-1$ //$NON-NLS-2$
			assertNotSame(item(users, "alice").getImage(), item(users, "carol (disabled)").getImage()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(List.of("alice", "bob"), Ui.texts(item(users, "Operators").getItems(), "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			List<String> byName = List.of("Administrators", "Operators", "Viewers", "Unassigned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Only the seeded groups are compared, so the order starts by name.
			assertEquals(byName, seededGroups(users));
			TreeColumn fullName = users.getColumn(1);
			// The first click on the full name header gives one order, the second gives exactly
			// its reverse, and clicking the name header restores the order by name.
			fullName.notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("Administrators", "Operators", "Unassigned", "Viewers"), seededGroups(users)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			fullName.notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("Viewers", "Unassigned", "Operators", "Administrators"), seededGroups(users)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			users.getColumn(0).notifyListeners(SWT.Selection, new Event());
			assertEquals(byName, seededGroups(users));
		});
	}

	@Test
	public void remoteUsersGroupListsImportedUsersWithTheirServer() throws Exception {
		// Adds a directory with the single user jsmith; finally removes it even if the dialog
		// checks fail.
		RemoteServerWizardTest.create("Access Test Directory", List.of("jsmith"), List.of()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Ui.openUsersDialog(true, shell -> {
				Tree users = Ui.find(shell, Tree.class).get(0);
				TreeItem[] groups = users.getItems();
				// The Remote Users group is the second-to-last top-level row.
				assertEquals("Remote Users||Remote Users Group|No", row(groups[groups.length - 2], 4)); //$NON-NLS-1$
				assertEquals("jsmith|John Smith|Remote user: Access Test Directory|No", //$NON-NLS-1$
						row(item(users, "jsmith"), 4)); //$NON-NLS-1$
				// For Remote Users the context menu offers only the two add entries.
				assertEquals("Add Group...|Add User...", menu(users, "Remote Users")); //$NON-NLS-1$
			});
		} finally {
			RemoteServerWizardTest.deleteServers("Access Test Directory"); //$NON-NLS-1$
		}
	}

	@Test
	public void accessViewShowsOwnInheritedNoneAndSysAdminAccess() {
		Ui.openUsersDialog(false, shell -> {
			Tree users = Ui.find(shell, Tree.class).get(0);
			Tree access = Ui.find(shell, Tree.class).get(1);
			// Legend icons are read once and compared by identity with assertSame.
			Image personal = legend(shell, "Personal"); //$NON-NLS-1$
			Image inherited = legend(shell, "Inherited"); //$NON-NLS-1$

			select(users, "bob"); //$NON-NLS-1$
			// Three columns: the device group, then two access columns. For bob, Building B shows
			// the personal icon in column 1 and Loading Dock the inherited icon in column 2.
			assertEquals("Building B|View|View without Clips", row(item(access, "Building B"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			assertSame(personal, item(access, "Building B").getImage(1)); //$NON-NLS-1$
			assertEquals("Loading Dock|View|View without Clips", row(item(access, "Loading Dock"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			assertSame(inherited, item(access, "Loading Dock").getImage(2)); //$NON-NLS-1$
			assertEquals("Building A|No access|No access", row(item(access, "Building A"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			// A row without access shows neither legend icon.
			assertTrue(item(access, "Building A").getImage(1) != personal && item(access, "Building A").getImage(1) != inherited); //$NON-NLS-1$ //$NON-NLS-2$

			select(users, "Viewers"); //$NON-NLS-1$
			assertEquals("Server Room|View without Cameras|No access", row(item(access, "Server Room"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Loading Dock|View|View and Tag", row(item(access, "Loading Dock"), 3)); //$NON-NLS-1$ //$NON-NLS-2$

			// For the admin user and for the Administrators group, every access row reads System
			// Administrator in both columns.
			for (String sysAdmin : List.of("admin", "Administrators")) { //$NON-NLS-1$ //$NON-NLS-2$
				select(users, sysAdmin);
				for (TreeItem row : all(access.getItems())) {
					assertEquals(row.getText() + "|System Administrator|System Administrator", row(row, 3)); //$NON-NLS-1$
				}
			}
		});
	}

	// ---- helpers (row also used by ModifyAccessTest)

	/** The texts of the item's first columns, joined by |. */
	static String row(TreeItem item, int columns) {
		// Column 0 comes first, then columns 1 to columns-1; for example, row(item, 3) gives
		// "a|b|c".
		StringBuilder row = new StringBuilder(item.getText(0));
		for (int i = 1; i < columns; i++) {
			row.append('|').append(item.getText(i));
		}
		return row.toString();
	}

	private static ToolItem toolItem(Shell shell, String text) {
		// Searches the items of every toolbar in the shell; orElseThrow fails the test when no
		// item has that exact text.
		return Ui.find(shell, ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
				.filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
	}

	/** Selects the item with that text (none if null), shows the tree's context menu and returns its entries ("-" a separator). */
	private static String menu(Tree tree, String text) {
		if (text == null) {
			// Firing Selection after deselectAll lets the listeners see the empty selection before
			// the menu is built.
			tree.deselectAll();
			tree.notifyListeners(SWT.Selection, new Event());
		} else {
			select(tree, text);
		}
		Menu menu = tree.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		// Separator items have no text, so the SEPARATOR style bit is rendered as "-".
		return Arrays.stream(menu.getItems()).map(i -> (i.getStyle() & SWT.SEPARATOR) != 0 ? "-" : i.getText()) //$NON-NLS-1$
				.collect(Collectors.joining("|")); //$NON-NLS-1$
	}

	/** The icon the access legend shows next to text. */
	private static Image legend(Shell shell, String text) {
		Label label = Ui.find(shell, Label.class).stream().filter(l -> l.getText().equals(text)).findFirst().orElseThrow();
		// The icon is the Label placed right after the text label in the same parent.
		List<Control> siblings = Arrays.asList(label.getParent().getChildren());
		return ((Label) siblings.get(siblings.indexOf(label) + 1)).getImage();
	}

	private static List<String> seededGroups(Tree users) {
		List<String> seeded = List.of("Administrators", "Operators", "Viewers", "Unassigned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Filtering to the seeded groups keeps groups created by other tests from changing the
		// compared order.
		return Arrays.stream(users.getItems()).map(TreeItem::getText).filter(seeded::contains).toList();
	}
}
