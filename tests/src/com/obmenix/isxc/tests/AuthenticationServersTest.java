/*
 * Drives the Authentication Servers tab of the users dialog through the shared UI helpers, and
 * checks both the widgets and the state that `server(...)` and `service()` read back. Each test
 * sets up its data first and then opens the dialog with a callback that acts on the tab. Message
 * boxes are answered by `answer(...)`, which is given the button labels in the order the boxes
 * appear. The tests undo what they created, the logged-in user they switched and the timeouts they
 * changed in `finally` blocks, so a failed assertion does not leave that state behind for later
 * tests.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.answer;
import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.click;
import static com.obmenix.isxc.tests.Ui.drain;
import static com.obmenix.isxc.tests.Ui.select;
import static com.obmenix.isxc.tests.RemoteServerWizardTest.authTab;
import static com.obmenix.isxc.tests.RemoteServerWizardTest.create;
import static com.obmenix.isxc.tests.RemoteServerWizardTest.deleteServers;
import static com.obmenix.isxc.tests.RemoteServerWizardTest.server;
import static com.obmenix.isxc.tests.RemoteServerWizardTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.naming.InvalidNameException;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import com.netbotz.model.usergroup.GlobalAuthConfig;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.varlib.model.usergroup.User;

/** The Authentication Servers tab of the users dialog: servers with their imports, delete, LDAP timeout. */
public class AuthenticationServersTest {
	private static final String LABEL = "Tab Directory"; //$NON-NLS-1$
	/**
	 * The text of the server's row in the tree is the label and the host joined by " - ".
	 */
	private static final String ROW = LABEL + " - 127.0.0.1"; //$NON-NLS-1$

	@Test
	public void tabShowsServerWithSortedImportsAndDeletesItAfterAsking() throws InvalidNameException {
		// The imports are passed unsorted, so the next check proves the tab sorts them: users
		// become jsmith, kpatel, mjones and groups become Engineers, Support.
		create(LABEL, List.of("mjones", "kpatel", "jsmith"), List.of("Support", "Engineers")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		try {
			Ui.openUsersDialog(true, dialog -> {
				Composite tab = authTab(dialog);
				Tree tree = Ui.find(tab, Tree.class).get(0);
				List<String> rows = Ui.texts(tree.getItems(), ""); //$NON-NLS-1$
				// Other servers may be listed before this one, so the 8 rows are taken from the
				// server row on: the server, Users, 3 users, Groups and 2 groups.
				int at = rows.indexOf(ROW);
				assertEquals(List.of(ROW, "  Users", "    jsmith", "    kpatel", "    mjones", "  Groups", "    Engineers", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						"    Support"), rows.subList(at, at + 8)); //$NON-NLS-1$
				TreeItem server = select(tree, ROW);
				// Checks the server row, the Users node, its first user and the first group under
				// the second node; each must have an image.
				for (TreeItem item : List.of(server, server.getItem(0), server.getItem(0).getItem(0), server.getItem(1).getItem(0))) {
					assertNotNull(item.getText(), item.getImage());
				}
				Button edit = button(tab, Messages.editRemoteServer);
				Button delete = button(tab, Messages.delete);
				assertTrue(edit.isEnabled() && delete.isEnabled());
				// With an imported user selected, edit and delete are both disabled.
				select(tree, "jsmith"); //$NON-NLS-1$
				assertFalse(edit.isEnabled() || delete.isEnabled());
				select(tree, ROW);
				Event deleteKey = new Event();
				// 127 is the Delete character, `SWT.DEL`, so this event acts as pressing Delete in
				// the tree.
				deleteKey.keyCode = 127;
				// Answering No to the question, which names the label, must leave the server in
				// place.
				assertTrue(answer(() -> tree.notifyListeners(SWT.KeyDown, deleteKey), "&No").get(0) //$NON-NLS-1$
						.contains(NLS.bind(Messages.deleteAuthenticationServersQuestion, LABEL)));
				assertNotNull(server(LABEL));
				answer(() -> click(tab, Messages.delete), "&Yes"); //$NON-NLS-1$
				drain();
				assertNull(server(LABEL));
				assertFalse(Ui.texts(tree.getItems(), "").contains(ROW)); //$NON-NLS-1$
			});
		} finally {
			deleteServers(LABEL);
		}
	}

	@Test
	public void deleteRefusedForTheServerYouLoggedInThroughAndReportedWhenTheServerRefuses() throws InvalidNameException {
		create(LABEL, List.of("jsmith"), List.of()); //$NON-NLS-1$
		// Keeps the current user so the `finally` block can restore it even when an assertion
		// fails.
		User me = ServerConnectionData.getInstance().getUser();
		try {
			// Logged in as the imported jsmith, the session goes through this server, so delete
			// shows only an error box, answered OK, and the server stays.
			ServerConnectionData.getInstance().setUser(Ui.user("jsmith")); //$NON-NLS-1$
			Ui.openUsersDialog(true, dialog -> {
				Composite tab = authTab(dialog);
				select(Ui.find(tab, Tree.class).get(0), ROW);
				assertTrue(answer(() -> click(tab, Messages.delete), "OK").get(0) //$NON-NLS-1$
						.contains(Messages.authenticationServerDeletionErrorMessage));
				assertNotNull(server(LABEL));
				ServerConnectionData.getInstance().setUser(me);
				// The server is removed behind the tab's back, so the confirmed delete fails: Yes
				// answers the question and OK the error, which makes the error text entry 1.
				service().deleteAuthServer(server(LABEL)); // by another session, before the tab follows
				assertTrue(answer(() -> click(tab, Messages.delete), "&Yes", "OK").get(1) //$NON-NLS-1$ //$NON-NLS-2$
						.contains(Messages.deleteAuthenticationServerError));
			});
		} finally {
			ServerConnectionData.getInstance().setUser(me);
			deleteServers(LABEL);
		}
	}

	@Test
	public void timeoutInSecondsIsStoredInMillisecondsByApplyAndOk() {
		try {
			Ui.openUsersDialog(true, dialog -> {
				Composite tab = authTab(dialog);
				Spinner spinner = Ui.find(tab, Spinner.class).get(0);
				Button apply = button(tab, Messages.ldapTimeoutApply);
				// The spinner starts at 30 seconds and allows 1 to 300.
				assertEquals(List.of(30, 1, 300), List.of(spinner.getSelection(), spinner.getMinimum(), spinner.getMaximum()));
				assertFalse(apply.isEnabled());
				// Apply is enabled only while the value differs from the stored one; going back to
				// 30 disables it again.
				spin(spinner, 45);
				assertTrue(apply.isEnabled());
				spin(spinner, 30);
				assertFalse(apply.isEnabled());
				spin(spinner, 45);
				click(tab, Messages.ldapTimeoutApply);
				assertFalse(apply.isEnabled());
				// 45 seconds is stored as 45000 ms, for both the connect and the read timeout.
				assertEquals(List.of(45000, 45000), timeouts());
				spin(spinner, 300);
				// OK saves the pending 300 without Apply; this is checked once the dialog has
				// closed.
				click(dialog, "OK"); //$NON-NLS-1$
			});
			assertEquals(List.of(300000, 300000), timeouts());
		} finally {
			// Restores 30000 ms so later tests again see a starting value of 30 seconds.
			GlobalAuthConfig config = service().getGlobalAuthConfig();
			config.setConnectTimeout(30000);
			config.setReadTimeout(30000);
			service().setGlobalAuthConfig(config);
		}
	}

	private static void spin(Spinner spinner, int seconds) {
		// `setSelection` does not send a `Selection` event in SWT, so the event is sent by hand
		// for the tab's listener to see the change.
		spinner.setSelection(seconds);
		spinner.notifyListeners(SWT.Selection, new Event());
	}

	private static List<Integer> timeouts() {
		// Returns the connect timeout first and then the read timeout, both in milliseconds.
		GlobalAuthConfig config = service().getGlobalAuthConfig();
		return List.of(config.getConnectTimeout(), config.getReadTimeout());
	}
}
