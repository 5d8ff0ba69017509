/*
 * Tests the dialog that edits a user's or group's roles on a device group. It is reached through
 * the users dialog's Modify Access button or a double click there, and is also built directly for
 * checks of inherited roles, enabled radio buttons and validation. Stored results are read back
 * from the server with stored(), which searches the device-group tree for a label. Radio groups
 * are found by their title, and choose() reproduces a click by setting the selections and then
 * firing Selection. The tests rely on device groups and users already on the server, such as
 * Building A, Building B, Loading Dock, bob and dave.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.click;
import static com.obmenix.isxc.tests.Ui.item;
import static com.obmenix.isxc.tests.Ui.select;
import static com.obmenix.isxc.tests.UsersAndAccessTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.NewGroupRequester;
import com.obmenix.isxc.usergroups.model.requesters.NewUserRequester;
import com.obmenix.isxc.usergroups.ui.users51.DeviceGroupRoleUserAssignee;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.ModifyDeviceGroupAccessDialog;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.User;

/** Modify the device-group access of a user or group. */
public class ModifyAccessTest {
	/**
	 * Titles of the dialog's two radio groups. radios() uses them to locate the buttons.
	 */
	private static final String MONITORING = "Monitoring Access"; //$NON-NLS-1$
	private static final String SURVEILLANCE = "Surveillance Access"; //$NON-NLS-1$

	/**
	 * Looked up for each test instance. JUnit creates a new instance for every test method.
	 */
	private final IUserAndUserGroupsService users = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
	private final IDeviceGroupService devices = PlatformUI.getWorkbench().getService(IDeviceGroupService.class);

	@Test
	public void modifyButtonStoresChosenAccessOfUser() {
		User user = new User();
		user.setUsername("accesstester"); //$NON-NLS-1$
		// Creates the user on the server, and the finally block deletes it. That way the users
		// dialog lists it, and a failed run leaves nothing behind.
		new NewUserRequester(user).run();
		try {
			Ui.openUsersDialog(false, shell -> {
				// The users dialog holds two trees. The first lists users and groups, and the
				// second shows the selected one's access by device group.
				Tree access = Ui.find(shell, Tree.class).get(1);
				// The assignee is selected first so that the access tree and Modify Access refer
				// to accesstester.
				select(Ui.find(shell, Tree.class).get(0), "accesstester"); //$NON-NLS-1$
				select(access, "Building A"); //$NON-NLS-1$
				Ui.whileOpen(() -> click(shell, "Modify Access..."), //$NON-NLS-1$
						dialog -> {
							assertTrue(Ui.find(dialog, Label.class).stream().anyMatch(l -> l.getText().equals("Access to Building A"))); //$NON-NLS-1$
							choose(dialog, MONITORING, "View and Control"); //$NON-NLS-1$
							choose(dialog, SURVEILLANCE, "View"); //$NON-NLS-1$
							click(dialog, "OK"); //$NON-NLS-1$
						});
				// Lets the UI finish processing after the dialog closes, before the stored roles
				// and the tree rows are read.
				Ui.drain();
				assertEquals(Set.of(Role.ROLE_BOT_VIEW_CONTROL, Role.ROLE_SURV_VIEW), stored("Building A").getUserRoles("accesstester")); //$NON-NLS-1$ //$NON-NLS-2$
				// row() joins the first three columns with "|": the device-group label, then the
				// monitoring and surveillance access.
				assertEquals("Building A|View and Control|View", row(item(access, "Building A"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
				// The Server Room row shows the same roles, even though only Building A was
				// changed.
				assertEquals("Server Room|View and Control|View", row(item(access, "Server Room"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			});
		} finally {
			users.deleteUser(user);
		}
	}

	@Test
	public void doubleClickStoresGroupAccessCancelKeepsItNoneRemovesIt() {
		// Fully qualified, because the SWT Group is imported under the same simple name.
		com.obmenix.varlib.model.usergroup.Group group = new com.obmenix.varlib.model.usergroup.Group("Access Testers"); //$NON-NLS-1$
		new NewGroupRequester(group).run();
		try {
			Ui.openUsersDialog(false, shell -> {
				Tree access = Ui.find(shell, Tree.class).get(1);
				select(Ui.find(shell, Tree.class).get(0), "Access Testers"); //$NON-NLS-1$
				doubleClick(access, "Building B", dialog -> { //$NON-NLS-1$
					choose(dialog, MONITORING, "Administration"); //$NON-NLS-1$
					choose(dialog, SURVEILLANCE, "View and Tag"); //$NON-NLS-1$
					click(dialog, "OK"); //$NON-NLS-1$
				});
				Set<Role> chosen = Set.of(Role.ROLE_BOT_ADMIN, Role.ROLE_SURV_VIEW_TAG);
				assertEquals(chosen, stored("Building B").getGroupRoles("Access Testers")); //$NON-NLS-1$ //$NON-NLS-2$
				// Loading Dock was not edited, yet its row shows the roles just stored on Building
				// B.
				assertEquals("Loading Dock|Administration|View and Tag", row(item(access, "Loading Dock"), 3)); //$NON-NLS-1$ //$NON-NLS-2$

				doubleClick(access, "Building B", dialog -> { //$NON-NLS-1$
					// Reopening preselects the stored role, which confirms that the dialog reads
					// back what was stored on the first OK.
					assertEquals("Administration", selected(dialog, MONITORING)); //$NON-NLS-1$
					choose(dialog, MONITORING, "View"); //$NON-NLS-1$
					click(dialog, "Cancel"); //$NON-NLS-1$
				});
				// Cancel discards the choice of View, so the group keeps Administration and View
				// and Tag.
				assertEquals(chosen, stored("Building B").getGroupRoles("Access Testers")); //$NON-NLS-1$ //$NON-NLS-2$

				doubleClick(access, "Building B", dialog -> { //$NON-NLS-1$
					choose(dialog, MONITORING, "No Access"); //$NON-NLS-1$
					choose(dialog, SURVEILLANCE, "No Access"); //$NON-NLS-1$
					click(dialog, "OK"); //$NON-NLS-1$
				});
				// Choosing No Access in both groups removes every role from the group, leaving an
				// empty set rather than a stored "none" role. The tree row then shows the
				// lower-case "No access".
				assertTrue(stored("Building B").getGroupRoles("Access Testers").isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
				assertEquals("Loading Dock|No access|No access", row(item(access, "Loading Dock"), 3)); //$NON-NLS-1$ //$NON-NLS-2$
			});
		} finally {
			users.deleteGroup(group);
		}
	}

	@Test
	public void noneNamesInheritedRoleAndRangeFollowsAncestorsAndChildren() {
		DeviceGroupRoleUserAssignee bob = assignee("bob"); //$NON-NLS-1$
		open(bob, stored("Loading Dock"), dialog -> { //$NON-NLS-1$
			// bob has no role of his own on Loading Dock. The selected radio is labelled with the
			// role inherited from Building B and names its source.
			assertEquals("View (from Building B)", selected(dialog.getShell(), MONITORING)); //$NON-NLS-1$
			// The flags follow the order of the radio buttons in the group. At Loading Dock only
			// the fourth button is disabled.
			assertEquals(List.of(true, true, true, false, true), enabled(dialog.getShell(), MONITORING));
			assertEquals("View without Clips (from Building B)", selected(dialog.getShell(), SURVEILLANCE)); //$NON-NLS-1$
		});
		open(bob, devices.getRoot(), dialog -> {
			// The root device group is titled All Devices in the dialog.
			assertTrue(Ui.find(dialog.getShell(), Label.class).stream().anyMatch(l -> l.getText().equals("Access to All Devices"))); //$NON-NLS-1$
			assertEquals("No Access", selected(dialog.getShell(), MONITORING)); //$NON-NLS-1$
			// At the root, fewer monitoring buttons are enabled than at Loading Dock. Surveillance
			// is narrowed by one more button, as the next line shows.
			assertEquals(List.of(false, false, true, true, true), enabled(dialog.getShell(), MONITORING));
			assertEquals(List.of(false, false, false, true, true), enabled(dialog.getShell(), SURVEILLANCE));
		});
	}

	@Test
	public void surveillanceWithoutMonitoringIsRefused() {
		DeviceGroupRoleUserAssignee bob = assignee("bob"); //$NON-NLS-1$
		open(bob, stored("Building A"), dialog -> { //$NON-NLS-1$
			choose(dialog.getShell(), SURVEILLANCE, "View"); //$NON-NLS-1$
			// A surveillance role with no monitoring role on the same group sets this error and
			// disables OK until monitoring is chosen.
			assertEquals("Surveillance access needs monitoring access to the same device group.", dialog.getErrorMessage()); //$NON-NLS-1$
			assertFalse(button(dialog.getShell(), "OK").getEnabled()); //$NON-NLS-1$
			choose(dialog.getShell(), MONITORING, "View"); //$NON-NLS-1$
			assertNull(dialog.getErrorMessage());
			assertTrue(button(dialog.getShell(), "OK").getEnabled()); //$NON-NLS-1$
		});
		// At Loading Dock, bob's monitoring role inherited from Building B is enough, so
		// surveillance alone raises no error.
		open(bob, stored("Loading Dock"), dialog -> { //$NON-NLS-1$
			choose(dialog.getShell(), SURVEILLANCE, "View and Tag"); //$NON-NLS-1$
			assertNull(dialog.getErrorMessage());
		});
	}

	/** Two sibling device groups with different roles: the lower one bounds their parent, whichever comes last. */
	@Test
	public void parentRangeEndsAtTheLowestSiblingRoleInEitherOrder() {
		DeviceGroup buildingA = stored("Building A"); //$NON-NLS-1$
		DeviceGroup buildingB = stored("Building B"); //$NON-NLS-1$
		try {
			// Each pair is applied in both orders to Building A and Building B. The root's range
			// must come out the same either way: only the last two monitoring buttons are enabled.
			for (Role[] roles : new Role[][] { { Role.ROLE_BOT_VIEW_NO_CAMERAS, Role.ROLE_BOT_VIEW },
					{ Role.ROLE_BOT_VIEW, Role.ROLE_BOT_VIEW_NO_CAMERAS } }) {
				buildingA.setUserRoles("dave", Set.of(roles[0])); //$NON-NLS-1$
				// Each change is sent to the server with updateGroup, so the dialog opened on the
				// root sees both siblings' roles.
				devices.updateGroup(buildingA);
				buildingB.setUserRoles("dave", Set.of(roles[1])); //$NON-NLS-1$
				devices.updateGroup(buildingB);
				open(assignee("dave"), devices.getRoot(), dialog -> assertEquals(List.of(false, false, false, true, true), //$NON-NLS-1$
						enabled(dialog.getShell(), MONITORING)));
			}
		} finally {
			// Leaves dave with no role on Building A and ROLE_BOT_VIEW on Building B, whichever
			// iteration failed.
			buildingA.removeUserRoles("dave"); //$NON-NLS-1$
			devices.updateGroup(buildingA);
			buildingB.setUserRoles("dave", Set.of(Role.ROLE_BOT_VIEW)); //$NON-NLS-1$
			devices.updateGroup(buildingB);
		}
	}

	// ---- helpers

	private DeviceGroupRoleUserAssignee assignee(String username) {
		// Wraps the server's user of that name as the assignee the access dialog expects.
		return new DeviceGroupRoleUserAssignee(Ui.user(username));
	}

	/** The server's device group with that label. */
	private DeviceGroup stored(String label) {
		// Breadth-first search from the root. Children are appended while the index walks forward,
		// so groups added during the loop are visited too.
		List<DeviceGroup> open = new ArrayList<>(List.of(devices.getRoot()));
		for (int i = 0; i < open.size(); i++) {
			if (open.get(i).getLabel().equals(label)) {
				// Returns the first match in breadth-first order, so with duplicate labels the one
				// nearest the root wins.
				return open.get(i);
			}
			open.addAll(devices.getChildGroups(open.get(i)));
		}
		// Reaching here means no device group carries the label, and the error message names the
		// label.
		throw new AssertionError(label);
	}

	/** Opens the access dialog non-blocking, as the users dialog builds it, and closes it after check. */
	private void open(DeviceGroupRoleUserAssignee assignee, DeviceGroup deviceGroup, Consumer<ModifyDeviceGroupAccessDialog> check) {
		ModifyDeviceGroupAccessDialog dialog = new ModifyDeviceGroupAccessDialog(Ui.window().getShell(), assignee, deviceGroup,
				devices, RoleItemsModel.ROLE_ITEM_GROUPS);
		// Without blocking, open() returns at once, so check can inspect and drive the live
		// dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			check.accept(dialog);
		} finally {
			// Closing in finally stops a failed check from leaving the dialog open over the
			// workbench for later tests.
			dialog.close();
		}
	}

	private static void doubleClick(Tree access, String deviceGroup, Consumer<Shell> check) {
		// Ui.drain after the dialog closes lets the access tree refresh before the caller's
		// assertions.
		Ui.whileOpen(() -> Ui.doubleClick(access, deviceGroup), check);
		Ui.drain();
	}

	private static List<Button> radios(Shell dialog, String group) {
		// Takes the first SWT Group whose title matches and returns every Button inside it.
		// orElseThrow fails if no group has that title.
		return Ui.find(Ui.find(dialog, Group.class).stream().filter(g -> g.getText().equals(group)).findFirst().orElseThrow(),
				Button.class);
	}

	/** Picks the radio button with that label in the titled group, as a click does. */
	private static void choose(Shell dialog, String group, String label) {
		// setSelection fires no events, so every other button in the group is cleared here, as a
		// real radio click would do.
		for (Button radio : radios(dialog, group)) {
			radio.setSelection(radio.getText().equals(label));
		}
		// Only the chosen button receives the Selection event that the dialog validates on. If no
		// label matched, every button is cleared and orElseThrow fails.
		radios(dialog, group).stream().filter(Button::getSelection).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}

	private static String selected(Shell dialog, String group) {
		// Returns the text of the first selected button in the group. This may be an inherited
		// label such as "View (from Building B)".
		return radios(dialog, group).stream().filter(Button::getSelection).findFirst().orElseThrow().getText();
	}

	private static List<Boolean> enabled(Shell dialog, String group) {
		// Returns the enabled flags in the order the group's buttons appear, which is the order
		// the tests' expected lists assume.
		return radios(dialog, group).stream().map(Button::getEnabled).toList();
	}
}
