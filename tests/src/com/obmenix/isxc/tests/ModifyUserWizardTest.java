/*
 * Tests ModifyUserWizard, which creates and edits users. The cases cover creation from the host's
 * Users menu across the details, roles and groups pages, password-mismatch validation, a create
 * refused by the server, editing an existing user's groups, and a directory-imported user for whom
 * only the roles page applies. Text fields are located by the tag each carries under
 * WIDGET_NAME_KEY. Results are checked by reading the user back by name. Each test deletes the
 * users it made in finally, using delete(), which tolerates a user that was never created.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.item;
import static com.obmenix.isxc.tests.Ui.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.obmenix.isxc.host.Application;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.NewUserRequester;
import com.obmenix.isxc.usergroups.ui.UserGroupTestingTags;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyUserWizard;
import com.obmenix.isxc.usergroups.ui.wizards.pages.users.UserRolesPage;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;

/** Creating and editing a user with ModifyUserWizard. */
public class ModifyUserWizardTest {

	/**
	 * Label of the directory server that importedLdapUserHasOnlyTheRolesPage creates and removes.
	 */
	private static final String LDAP_SERVER = "Edit Test Directory"; //$NON-NLS-1$
	private static final IUserAndUserGroupsService SERVICE = PlatformUI.getWorkbench()
			.getService(IUserAndUserGroupsService.class);

	@Test
	public void usersMenuWizardCreatesUserThroughThreePages() {
		try {
			// Selecting the menu entry opens the wizard, whose shell the lambda then drives.
			Ui.whileOpen(() -> usersMenu(Application.NEW_USER_WIZARD_TEXT), shell -> {
				Button next = button(shell, IDialogConstants.NEXT_LABEL);
				Button finish = button(shell, IDialogConstants.FINISH_LABEL);
				// With no user name or password typed, neither Next nor Finish is enabled.
				assertFalse(next.isEnabled() || finish.isEnabled());
				type(shell, UserGroupTestingTags.USER_NAME, "wdnew"); //$NON-NLS-1$
				type(shell, UserGroupTestingTags.PASSWORD, "secret"); //$NON-NLS-1$
				type(shell, UserGroupTestingTags.VERIFY_PASSWORD, "secret"); //$NON-NLS-1$
				type(shell, UserGroupTestingTags.FULL_NAME, "Wanda New"); //$NON-NLS-1$
				type(shell, UserGroupTestingTags.EMAIL, "wanda@example.com"); //$NON-NLS-1$
				type(shell, UserGroupTestingTags.DESCRIPTION, "night shift"); //$NON-NLS-1$
				List<Text> texts = Ui.find(shell, Text.class); // the phone field follows the description
				// The phone field has no tag, so it is reached by its position in widget order.
				// Any field placed between it and the description would break this.
				texts.get(texts.indexOf(text(shell, UserGroupTestingTags.DESCRIPTION)) + 1).setText("555 0100"); //$NON-NLS-1$
				// setSelection fires no event, and the created user's isEnabled() being false
				// confirms that the wizard reads the box when Finish is pressed.
				button(shell, "Enabled").setSelection(false); //$NON-NLS-1$
				assertTrue(next.isEnabled() && finish.isEnabled());
				Ui.click(shell, IDialogConstants.NEXT_LABEL);
				// Only the current page's tree is visible, so this picks the roles tree here and
				// the groups tree after the next Next.
				Tree roles = visibleTree(shell);
				assertEquals(List.of("System Administrator"), Ui.texts(roles.getItems(), "")); //$NON-NLS-1$ //$NON-NLS-2$
				// Checking the one role item yields two roles on the user, ROLE_NBC_ADMIN and
				// ROLE_NBC_USER.
				roles.getItem(0).setChecked(true);
				Ui.click(shell, IDialogConstants.NEXT_LABEL);
				Tree groups = visibleTree(shell);
				// The groups page lists every local group, in the order the service returns them.
				assertEquals(SERVICE.getLocalGroups().stream().map(Group::getName).collect(Collectors.toList()), Ui.texts(groups.getItems(), "")); //$NON-NLS-1$
				item(groups, "Viewers").setChecked(true); //$NON-NLS-1$
				Ui.click(shell, IDialogConstants.FINISH_LABEL);
			});
			User created = user("wdnew"); //$NON-NLS-1$
			assertEquals(List.of("secret", "Wanda New", "wanda@example.com", "night shift", "555 0100", false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					List.of(created.getPassword(), created.getFullName(), created.getEmailAddress(), created.getDescription(),
							created.getPhoneNumber(), created.isEnabled()));
			assertEquals(Set.of(Role.ROLE_NBC_ADMIN, Role.ROLE_NBC_USER), created.getRoles());
			assertEquals(List.of("Viewers"), created.getGroups().stream().map(Group::getName).collect(Collectors.toList())); //$NON-NLS-1$
		} finally {
			delete("wdnew"); //$NON-NLS-1$
		}
	}

	@Test
	public void differingPasswordsBlockThePageAndARefusedCreateKeepsTheWizardOpen() {
		// Opened directly and without blocking, so the test drives the first page and must close
		// the dialog itself in finally.
		WizardDialog dialog = open(new ModifyUserWizard());
		Shell shell = dialog.getShell();
		try {
			type(shell, UserGroupTestingTags.USER_NAME, "wdtaken"); //$NON-NLS-1$
			type(shell, UserGroupTestingTags.PASSWORD, "secret"); //$NON-NLS-1$
			// The two entries differ only in letter case, which the page still treats as a
			// mismatch.
			type(shell, UserGroupTestingTags.VERIFY_PASSWORD, "secreT"); //$NON-NLS-1$
			assertFalse(button(shell, IDialogConstants.NEXT_LABEL).isEnabled() || button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
			assertEquals("The passwords do not match.", dialog.getCurrentPage().getErrorMessage()); //$NON-NLS-1$
			type(shell, UserGroupTestingTags.VERIFY_PASSWORD, "secret"); //$NON-NLS-1$
			assertNull(dialog.getCurrentPage().getErrorMessage());
			User other = new User();
			other.setUsername("wdtaken"); //$NON-NLS-1$
			// The name is taken on the server only after the page validated, so the refusal can
			// come only from the create done at Finish.
			new NewUserRequester(other).run();
			Ui.whileOpen(() -> Ui.click(shell, IDialogConstants.FINISH_LABEL), box -> assertTrue(Ui
					.find(box, Label.class).stream().anyMatch(l -> l.getText().equals("The user could not be created.")))); //$NON-NLS-1$
			// After the error box is dismissed the wizard shell still exists, so the user can
			// correct the input.
			assertFalse(shell.isDisposed());
		} finally {
			dialog.close();
			delete("wdtaken"); //$NON-NLS-1$
		}
	}

	@Test
	public void editAddsAndRemovesGroups() {
		User user = new User();
		user.setUsername("wdedit"); //$NON-NLS-1$
		user.setPassword("secret"); //$NON-NLS-1$
		user.addGroup(new Group("Operators")); //$NON-NLS-1$
		new NewUserRequester(user).run();
		try {
			// The edit entry first asks for a user name; ask() answers that prompt, and the wizard
			// opens afterwards.
			Ui.whileOpen(() -> usersMenu(Application.EDIT_USER_WIZARD_TEXT), ask("wdedit"), shell -> { //$NON-NLS-1$
				assertEquals("wdedit", text(shell, UserGroupTestingTags.USER_NAME).getText()); //$NON-NLS-1$
				// In the edit wizard the group tree is the second tree in the shell.
				Tree groups = Ui.find(shell, Tree.class).get(1);
				assertTrue(item(groups, "Operators").getChecked()); //$NON-NLS-1$
				item(groups, "Operators").setChecked(false); //$NON-NLS-1$
				item(groups, "Viewers").setChecked(true); //$NON-NLS-1$
				Ui.click(shell, IDialogConstants.FINISH_LABEL);
				// A successful edit closes the wizard inside the same click, unlike the refused
				// create above.
				assertTrue(shell.isDisposed());
			});
			assertEquals(List.of("Viewers"), user("wdedit").getGroups().stream().map(Group::getName).collect(Collectors.toList())); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			delete("wdedit"); //$NON-NLS-1$
		}
	}

	@Test
	public void importedLdapUserHasOnlyTheRolesPage() throws InvalidNameException {
		// Imports jsmith from the directory and thereby makes jsmith a user to edit.
		RemoteServerWizardTest.create(LDAP_SERVER, List.of("jsmith"), List.of()); //$NON-NLS-1$
		try {
			Ui.whileOpen(() -> usersMenu(Application.EDIT_USER_WIZARD_TEXT), ask("jsmith"), shell -> { //$NON-NLS-1$
				// The wizard opens on the roles page, and with Back and Next both disabled there
				// is no other page to reach.
				assertEquals(UserRolesPage.NAME, ((WizardDialog) shell.getData()).getCurrentPage().getName());
				assertFalse(button(shell, IDialogConstants.BACK_LABEL).isEnabled());
				assertFalse(button(shell, IDialogConstants.NEXT_LABEL).isEnabled());
			});
		} finally {
			RemoteServerWizardTest.deleteServers(LDAP_SERVER);
		}
	}

	/** Picks the entry of the host's Users menu. */
	private static void usersMenu(String entry) {
		// Finds the menu bar entry "&Users" of the main workbench window. get() throws if it is
		// absent.
		MenuItem users = Arrays.stream(Ui.window().getShell().getMenuBar().getItems())
				.filter(i -> i.getText().equals("&Users")).findFirst().get(); //$NON-NLS-1$
		// Show is fired first, as opening the menu would, before its items are searched.
		users.getMenu().notifyListeners(SWT.Show, new Event());
		Arrays.stream(users.getMenu().getItems()).filter(i -> i.getText().equals(entry))
				.findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	/** Answers the edit entry's prompt with the user name. */
	private static Consumer<Shell> ask(String username) {
		return prompt -> {
			// The prompt's first text field takes the name, then OK confirms it.
			Ui.find(prompt, Text.class).get(0).setText(username);
			Ui.click(prompt, IDialogConstants.OK_LABEL);
		};
	}

	private static WizardDialog open(ModifyUserWizard wizard) {
		WizardDialog dialog = new WizardDialog(Ui.window().getShell(), wizard);
		// Non-blocking so that open() returns the dialog to the test. The caller owns closing it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Text text(Shell shell, String tag) {
		// Compares with tag.equals, so text fields with no tag data simply do not match. get()
		// throws if no field carries the tag.
		return Ui.find(shell, Text.class).stream().filter(t -> tag.equals(t.getData(UserGroupTestingTags.WIDGET_NAME_KEY)))
				.findFirst().get();
	}

	private static void type(Shell shell, String tag, String value) {
		text(shell, tag).setText(value);
	}

	private static Tree visibleTree(Shell shell) {
		return Ui.find(shell, Tree.class).stream().filter(Tree::isVisible).findFirst().get();
	}

	private static void delete(String username) {
		User user = user(username);
		// user() gives null when no such user exists, for example when a test failed before
		// creating it.
		if (user != null) {
			SERVICE.deleteUser(user);
		}
	}
}
