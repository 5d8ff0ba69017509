/*
 * Drives the users dialog, opened through the plug-in command or built directly as a UserDialog or
 * GroupDialog, and checks both the widgets and what the server holds through
 * IUserAndUserGroupsService. Fixtures come from create(), which runs NewUserRequester or
 * NewGroupRequester before the dialog opens. Input is simulated by setting widget state and firing
 * the matching SWT event, while Ui.whileOpen and Ui.answer handle nested blocking windows and
 * message boxes. Ui.drain runs posted notifications so that the tree reflects server changes
 * before it is asserted on.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.all;
import static com.obmenix.isxc.tests.Ui.answer;
import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.checked;
import static com.obmenix.isxc.tests.Ui.click;
import static com.obmenix.isxc.tests.Ui.doubleClick;
import static com.obmenix.isxc.tests.Ui.item;
import static com.obmenix.isxc.tests.Ui.select;
import static com.obmenix.isxc.tests.Ui.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.NewGroupRequester;
import com.obmenix.isxc.usergroups.model.requesters.NewUserRequester;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.GroupDialog;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.UserDialog;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

/** Add, edit and delete users and groups from the users tab. Own users and groups start with "wb". */
public class UserAndGroupEditingTest {
	/**
	 * JUnit creates a new instance for each test, so each test gets the service again; tests also
	 * call it directly to change the server behind the dialog's back.
	 */
	private final IUserAndUserGroupsService service = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);

	/**
	 * Runs even when a test fails, so users and groups left by an aborted dialog are removed as
	 * well.
	 */
	@After
	public void removeOwnUsersAndGroups() {
		// Users are removed before groups; each list is read from the service before its deletions
		// start.
		service.getUsers().stream().filter(u -> u.getUsername().startsWith("wb")).forEach(service::deleteUser);
		service.getGroups().stream().filter(g -> g.getName().startsWith("wb")).forEach(service::deleteGroup);
	}

	@Test
	public void addUserToGroupFromContextMenuCreatesItWithRolesAndSwitchesView() {
		// true opens the dialog with the details view, so the switch to the access view at the end
		// comes from the add-user flow.
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			select(tree, "Operators");
			// Show is fired before the items are read, so the entries match the current selection,
			// which here is the Operators group.
			tree.getMenu().notifyListeners(SWT.Show, new Event());
			MenuItem entry = Arrays.stream(tree.getMenu().getItems())
					.filter(i -> i.getText().equals(Messages.addUserToGroupContext)).findFirst().orElseThrow();
			// The nested whileOpen runs inside the outer check: the menu entry opens the user
			// dialog, and it is closed after this check.
			Ui.whileOpen(() -> entry.notifyListeners(SWT.Selection, new Event()), dialog -> {
				assertFalse(button(dialog, "OK").isEnabled());
				// The group that was selected when the menu opened comes pre-checked in the
				// membership table.
				assertEquals(List.of("Operators"), checked(Ui.find(dialog, Table.class).get(0)));
				// Field 0 is the user name, 1 the password and 2 its confirmation, in the widget
				// order of the first tab.
				List<Text> texts = fields(dialog);
				type(texts.get(0), "wbnew");
				type(texts.get(1), "abc");
				type(texts.get(2), "abc");
				button(dialog, "System Administrator").setSelection(true);
				click(dialog, "OK");
			});
			// After the dialog closes, the posted work raises one message window; answering Yes
			// leads to the new user being selected and the access tree being shown.
			answer(Ui::drain, "&Yes");
			assertEquals("wbnew", tree.getSelection()[0].getText());
			assertTrue("access view shown", Ui.find(shell, Tree.class).get(1).isVisible());
		});
		User user = user("wbnew");
		// Checking System Administrator adds the admin role to the user role that every user gets.
		assertEquals(Set.of(Role.ROLE_NBC_USER, Role.ROLE_NBC_ADMIN), user.getRoles());
		assertEquals(List.of("Operators"), user.getGroups().stream().map(Group::getName).collect(Collectors.toList()));
	}

	@Test
	public void userRulesShowTheirMessageAndKeepOkDisabledUntilMended() {
		// Built directly with an empty User; with blocking off, open() returns at once, so the
		// test can drive the widgets and must close the dialog itself in finally.
		UserDialog dialog = new UserDialog(Ui.window().getShell(), new User(), true, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Button ok = button(dialog.getShell(), "OK");
			assertFalse(ok.isEnabled());
			List<Text> texts = fields(dialog.getShell());
			// Each rule holds field digits, a bad value and the expected message. For example,
			// {"12","ab"} puts "ab" in both password fields, and {"0","alice"} reuses an existing
			// user name.
			String[][] rules = { { "0", "", Messages.errorBlankUsername }, { "0", "alice", Messages.errorDuplicateUsername },
					{ "0", "a b", Messages.userNameCannotContainSpaces }, { "12", "ab", Messages.passwordTooShort },
					{ "1", "abd", Messages.passwordsMustMatch }, { "12", "a c", Messages.passwordCannotContainSpaces },
					{ "4", "x@", Messages.emailAddressError }, { "7", "12ab", Messages.phoneNumberError },
					{ "6", "++1", Messages.countryCodeError } };
			// A valid name and matching passwords form the baseline, from which each rule breaks
			// exactly one field.
			fill(texts, "0", "wbrules");
			fill(texts, "12", "abc");
			assertTrue(ok.isEnabled());
			for (String[] rule : rules) {
				fill(texts, rule[0], rule[1]);
				assertEquals(rule[2], dialog.getErrorMessage());
				assertFalse(rule[2], ok.isEnabled());
				// Restores the field: "0" back to wbrules, "1" and "12" back to abc, and the
				// optional fields 4, 6 and 7 cleared. For example, after "abd" only field 1 is
				// reset to abc, which again matches field 2.
				fill(texts, rule[0], rule[0].equals("0") ? "wbrules" : rule[0].startsWith("1") ? "abc" : "");
				assertNull(dialog.getErrorMessage());
				assertTrue(rule[2], ok.isEnabled());
			}
		} finally {
			dialog.close();
		}
	}

	@Test
	public void editUserSavesChangesAndKeepsUntouchedPassword() {
		// Created with password "pw", so the check at the end shows that OK did not overwrite it
		// with what the dialog displayed.
		create("wbedit");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			// For admin the Enabled check box is disabled; the next dialog shows that it is
			// enabled for an ordinary user.
			Ui.whileOpen(() -> doubleClick(tree, "admin"), dialog -> assertFalse(button(dialog, "Enabled").isEnabled()));
			Ui.whileOpen(() -> doubleClick(tree, "wbedit"), dialog -> {
				List<Text> texts = fields(dialog);
				assertEquals("wbedit", texts.get(0).getText());
				// Both password fields show the same text, and it is not the stored password.
				assertEquals(texts.get(1).getText(), texts.get(2).getText());
				assertNotEquals("pw", texts.get(1).getText());
				assertTrue(button(dialog, "Enabled").isEnabled());
				type(texts.get(3), "Edited Name");
				click(dialog, "OK");
			});
			// Column 1 of the tree shows the full name once the posted change notification has
			// run.
			Ui.drain();
			assertEquals("Edited Name", item(tree, "wbedit").getText(1));
		});
		assertEquals("Edited Name", user("wbedit").getFullName());
		assertEquals("pw", user("wbedit").getPassword());
	}

	/** The edited user and then another one are deleted elsewhere; the dialog is closed before its warning runs. */
	@Test
	public void editedUserDeletedElsewhereThenAnotherDoesNotFailTheDialog() {
		// Two users, so that the second deletion arrives after the dialog for the first has been
		// dealt with.
		create("wbedited");
		create("wbother");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			Ui.whileOpen(() -> doubleClick(tree, "wbedited"), dialog -> {
				// Both deletions go straight to the service while the edit dialog is still open;
				// their notifications run only at drain.
				service.deleteUser(user("wbedited"));
				service.deleteUser(user("wbother"));
			});
			Ui.drain();
			// Passing means that no exception escaped while the notifications ran and that neither
			// deleted user is still listed.
			assertTrue(all(tree.getItems()).stream().noneMatch(i -> i.getText().startsWith("wb")));
		});
	}

	@Test
	public void deleteKeyDeletesUserAfterConfirmation() {
		create("wbgone");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			select(tree, "wbgone");
			// The Delete key opens the confirmation, answered Yes; its text names the user after
			// the deleteUserOk prefix.
			List<String> asked = answer(() -> deleteKey(tree), "&Yes");
			assertTrue(asked.get(0), asked.get(0).contains(Messages.deleteUserOk + " wbgone"));
			Ui.drain();
			assertTrue(all(tree.getItems()).stream().noneMatch(i -> i.getText().equals("wbgone")));
		});
		assertNull(user("wbgone"));
	}

	@Test
	public void deletingYourselfIsRefusedAndAServerRefusalIsShown() {
		create("wbstale");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			select(tree, "admin");
			// Deleting admin, the account the dialog treats as the current user, brings up a
			// single refusal that is closed with OK.
			assertTrue(answer(() -> click(shell, Messages.delete), "OK").get(0).contains(Messages.cannotDeleteYourself));
			select(tree, "wbstale");
			// The user disappears on the server while it is still selected in the tree, so the
			// later delete fails on the server side.
			service.deleteUser(user("wbstale"));
			// Two windows in turn: the confirmation answered Yes, then the error message closed
			// with OK.
			List<String> shown = answer(() -> click(shell, Messages.delete), "&Yes", "OK");
			assertTrue(shown.get(1), shown.get(1).contains(Messages.errorDeletingUser));
		});
		assertNotNull(user("admin"));
	}

	@Test
	public void addGroupCreatesItWithCheckedMembersAndUserRole() {
		create("wbmember");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			// The Add Group button opens the group dialog with OK disabled until a name is typed.
			Ui.whileOpen(() -> click(shell, Messages.addGroupButtonText), dialog -> {
				assertFalse(button(dialog, "OK").isEnabled());
				type(fields(dialog).get(0), "wbgroup");
				Arrays.stream(Ui.find(dialog, Table.class).get(0).getItems()).filter(i -> i.getText().equals("wbmember"))
						.forEach(i -> i.setChecked(true));
				click(dialog, "OK");
			});
			// The single message window raised by the posted work is answered No here.
			answer(Ui::drain, "&No");
			List<String> rows = Ui.texts(tree.getItems(), "");
			// The member appears as the row right after the group, indented one level.
			assertEquals("  wbmember", rows.get(rows.indexOf("wbgroup") + 1));
		});
		assertEquals(Set.of("wbmember"), group("wbgroup").getUsers());
		// With no role checked, the group gets only the user role.
		assertEquals(Set.of(Role.ROLE_NBC_USER), group("wbgroup").getRoles());
	}

	@Test
	public void groupNameRulesShowTheirMessageAndKeepOkDisabled() {
		// Same non-blocking pattern as the user rules test, with an empty Group.
		GroupDialog dialog = new GroupDialog(Ui.window().getShell(), new Group(), true);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Button ok = button(dialog.getShell(), "OK");
			assertFalse(ok.isEnabled());
			Text name = fields(dialog.getShell()).get(0);
			// The expected messages show how names are judged: "wb " with a trailing space is
			// rejected, while "wb rules" with an inner space is accepted below, and reserved names
			// are caught in any letter case.
			String[][] rules = { { "", Messages.errorBlankGroupname }, { "Operators", Messages.errorDuplicateGroupname },
					{ "wb ", Messages.groupNameCannotContainSpaces },
					{ "unASSIGNED", Messages.unassignedGroupError }, { "REMOTE users", Messages.remoteusersGroupError } };
			for (String[] rule : rules) {
				type(name, rule[0]);
				assertEquals(rule[1], dialog.getErrorMessage());
				assertFalse(rule[1], ok.isEnabled());
				type(name, "wb rules");
				assertNull(dialog.getErrorMessage());
				assertTrue(rule[1], ok.isEnabled());
			}
		} finally {
			dialog.close();
		}
	}

	@Test
	public void editGroupSavesNameRolesAndMembers() {
		create("wbold");
		create("wbnew");
		// With a member given, create() makes the group wbteam holding wbold.
		create("wbteam", "wbold");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			Ui.whileOpen(() -> doubleClick(tree, "wbteam"), dialog -> {
				Text name = fields(dialog).get(0);
				Table members = Ui.find(dialog, Table.class).get(0);
				assertEquals("wbteam", name.getText());
				assertEquals(List.of("wbold"), checked(members));
				type(name, "wbcrew");
				// Leaves exactly one member checked: wbold is unchecked and wbnew checked.
				for (TableItem member : members.getItems()) {
					member.setChecked(member.getText().equals("wbnew"));
				}
				button(dialog, "System Administrator").setSelection(true);
				click(dialog, "OK");
			});
			Ui.drain();
			List<String> rows = Ui.texts(tree.getItems(), "");
			// The renamed group is shown with its new member as its only child row.
			assertEquals("  wbnew", rows.get(rows.indexOf("wbcrew") + 1));
		});
		assertEquals(Set.of("wbnew"), group("wbcrew").getUsers());
		assertEquals(Set.of(Role.ROLE_NBC_USER, Role.ROLE_NBC_ADMIN), group("wbcrew").getRoles());
	}

	@Test
	public void deleteGroupWithMembersWarnsAndDeletes() {
		create("wbsole");
		// wbsole is the group's only member; @After removes the user once the group is gone.
		create("wbdoomed", "wbsole");
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			select(tree, "wbdoomed");
			List<String> asked = answer(() -> click(shell, Messages.delete), "&Yes");
			// trim() lets the match work even though the message text is built by joining the
			// labels with spaces.
			assertTrue(asked.get(0), asked.get(0).contains(Messages.deleteGroupWarning.trim()));
		});
		assertNull(group("wbdoomed"));
	}

	@Test
	public void ownGroupCannotBeDeletedAndUnassignedCannotBeEditedOrDeleted() {
		Ui.openUsersDialog(true, shell -> {
			Tree tree = Ui.find(shell, Tree.class).get(0);
			select(tree, "Administrators");
			// admin belongs to Administrators, so deleting that group is refused with one message.
			assertTrue(answer(() -> deleteKey(tree), "OK").get(0).contains(Messages.cannotDeleteGroupYoureIn));
			// Comparing shell counts shows that double-clicking Unassigned opens no edit dialog.
			int shells = shell.getDisplay().getShells().length;
			doubleClick(tree, Messages.unassigned);
			assertEquals(shells, shell.getDisplay().getShells().length);
			// With Unassigned selected, both Edit and Delete buttons are disabled.
			assertFalse(button(shell, Messages.editButton).isEnabled());
			assertFalse(button(shell, Messages.delete).isEnabled());
		});
		assertNotNull(group("Administrators"));
	}

	/**
	 * Exact name match against the server's current groups; null when none matches.
	 */
	private Group group(String name) {
		return service.getGroups().stream().filter(g -> g.getName().equals(name)).findFirst().orElse(null);
	}

	/** A user with password "pw", or with members given, a group. */
	private static void create(String name, String... members) {
		// An empty member list means a user is created, so this helper cannot create a group
		// without members.
		if (members.length == 0) {
			User user = new User();
			user.setUsername(name);
			user.setPassword("pw");
			new NewUserRequester(user).run();
		} else {
			Group group = new Group(name);
			// Set.of throws IllegalArgumentException if the same member is given twice.
			group.setUsers(Set.of(members));
			new NewGroupRequester(group).run();
		}
	}

	/** The texts of the dialog's first tab. */
	private static List<Text> fields(Shell dialog) {
		// Text fields are collected depth first inside the first tab folder, so indices follow
		// widget order.
		return Ui.find(Ui.find(dialog, TabFolder.class).get(0), Text.class);
	}

	/** Sets the text field ("12": both password fields) as typing does. */
	private static void fill(List<Text> texts, String fields, String value) {
		// Each digit selects one field: '1' - '0' gives index 1, and "12" sets fields 1 and 2 to
		// the same value.
		for (char field : fields.toCharArray()) {
			type(texts.get(field - '0'), value);
		}
	}

	private static void type(Text text, String value) {
		text.setText(value);
		// Modify is fired explicitly, so the listeners run as they do after typing.
		text.notifyListeners(SWT.Modify, new Event());
	}

	private static void deleteKey(Tree tree) {
		Event event = new Event();
		// A KeyDown event with the DEL key code reaches the tree's key listeners as a press of
		// Delete does.
		event.keyCode = SWT.DEL;
		tree.notifyListeners(SWT.KeyDown, event);
	}

}
