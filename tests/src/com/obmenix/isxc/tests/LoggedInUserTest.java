/*
 * Tests the status-line button that shows the logged-in user, and the sessions dialog it opens, by
 * driving SWT widgets directly. The button is found by its tooltip prefix, then clicked through a
 * Selection event. The dialog's rows are checked against what SERVICE.getLoggedInUsers() reports.
 * The tests share the ServerConnectionData singleton, which sslFipsAndNonAdminEntries changes and
 * then restores in its finally block. They also share the server's session list, which the
 * terminate test changes for good by ending bob's REST session.
 */
package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ibm.icu.text.DateFormat;
import com.netbotz.model.usergroup.LoginListData;
import com.obmenix.isxc.host.Application;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.contributions.LoggedInUserAction;
import com.obmenix.varlib.model.usergroup.User;

/** The logged-in user in the status line and the sessions dialog it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the listing reads bob's REST session before terminate ends it
public class LoggedInUserTest {

	/**
	 * Looked up once, when the class loads. The listing test uses it as the source of truth for
	 * the expected rows, and the terminate test uses it to confirm that bob's session is gone.
	 */
	private static final IUserAndUserGroupsService SERVICE = PlatformUI.getWorkbench()
			.getService(IUserAndUserGroupsService.class);

	@Test
	public void statusLineShowsAdminAndServer() {
		// The main window's entry belongs to the admin login, so it is enabled and carries the
		// plain tooltip with no security suffix.
		Button entry = statusEntry(Ui.window());
		assertEquals("User: admin | Server: " + ServerConnectionData.getInstance().getServer(), entry.getText()); //$NON-NLS-1$
		assertTrue(entry.isEnabled());
		assertEquals("Logged In Users", entry.getToolTipText()); //$NON-NLS-1$
	}

	@Test
	public void sslFipsAndNonAdminEntries() throws WorkbenchException {
		ServerConnectionData data = ServerConnectionData.getInstance();
		// Saved so that the finally block can put admin back, because the later tests expect admin
		// to be the logged-in user.
		User admin = data.getUser();
		IWorkbenchWindow window = null;
		try {
			// Both flags are set before a fresh window is opened, so the entry checked below is
			// one built while they hold.
			data.setIsUsingSSL(true);
			System.setProperty("isxc.fips", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			// the host fills the status line of every window it opens
			window = PlatformUI.getWorkbench().openWorkbenchWindow(Application.PERSPECTIVE_ID, null);
			Button secure = statusEntry(window);
			assertEquals("User: admin | Server: " + data.getServer(), secure.getText()); //$NON-NLS-1$
			// The suffixes follow the base tooltip in a fixed order: secure connection first, then
			// FIPS mode.
			assertEquals("Logged In Users (secure connection) (FIPS mode)", secure.getToolTipText()); //$NON-NLS-1$
			assertNotNull(secure.getImage());
			// From here a new action is constructed directly after switching to a plain connection
			// and user bob. It shows what the entry looks like for a non-admin: disabled, with an
			// empty tooltip and no image.
			data.setIsUsingSSL(false);
			data.setUser(Ui.user("bob")); //$NON-NLS-1$
			LoggedInUserAction plain = new LoggedInUserAction();
			assertTrue(plain.getText().startsWith("User: bob | ")); //$NON-NLS-1$
			assertFalse(plain.isEnabled());
			assertEquals("", plain.getToolTipText()); //$NON-NLS-1$
			assertNull(plain.getImageDescriptor());
		} finally {
			// The window is null if openWorkbenchWindow threw, so there is nothing to close in
			// that case.
			if (window != null) {
				window.close();
			}
			// The restore runs even when an assertion fails, so a failure here cannot leave bob,
			// SSL or FIPS mode in effect for other tests.
			data.setUser(admin);
			data.setIsUsingSSL(false);
			System.clearProperty("isxc.fips"); //$NON-NLS-1$
		}
	}

	@Test
	public void clickListsSessionsWithOwnOneNotTerminable() {
		Ui.whileOpen(() -> statusEntry(Ui.window()).notifyListeners(SWT.Selection, new Event()), shell -> {
			Table table = Ui.find(shell, Table.class).get(0);
			Button terminate = button(shell, "Terminate Session"); //$NON-NLS-1$
			DateFormat format = DateFormat.getDateTimeInstance();
			// The grey foreground checked below is set only when the rows are drawn, so the table
			// must be painted before the loop reads item colours.
			paint(table);
			for (LoginListData s : SERVICE.getLoggedInUsers()) {
				// Rows are matched by the session id kept in each item's data, not by position, so
				// the table's sort order does not matter. get() fails the test if a session has no
				// row.
				TableItem item = Arrays.stream(table.getItems())
						.filter(i -> ((LoginListData) i.getData()).getSessionId().equals(s.getSessionId())).findFirst().get();
				// Maps the client type to the column text. For example, WEB gives "Web", REST_API
				// gives "REST API", and any other type gives "Desktop".
				String type = s.getClientType() == LoginListData.ClientType.WEB ? "Web" //$NON-NLS-1$
						: s.getClientType() == LoginListData.ClientType.REST_API ? "REST API" : "Desktop"; //$NON-NLS-1$ //$NON-NLS-2$
				// Columns 0 to 3 hold the user name, the login time in the default ICU date-time
				// format, the login origin and the client type.
				assertEquals(List.of(s.getUsername(), format.format(s.getLoginTime()), s.getLoginFrom(), type),
						List.of(item.getText(0), item.getText(1), item.getText(2), item.getText(3)));
				select(table, item);
				// The own session is recognised by the user name admin alone. For that row
				// Terminate is disabled, the row is grey and the label provider gives the
				// explanatory tooltip. Every other row gets an enabled button, a non-grey colour
				// and a null tooltip.
				boolean own = s.getUsername().equals("admin"); //$NON-NLS-1$
				assertEquals(s.getUsername(), !own, terminate.isEnabled());
				assertEquals(own, table.getDisplay().getSystemColor(SWT.COLOR_GRAY).equals(item.getForeground()));
				assertEquals(own ? "This is your current session. It cannot be terminated." : null, //$NON-NLS-1$
						new LoggedInUserAction.UserNameLabelProvider().getToolTipText(item.getData()));
			}
			// After sorting, the names must be exactly admin, alice and bob, so the server must
			// hold three sessions, one per user.
			assertEquals(List.of("admin", "alice", "bob"), Arrays.stream(table.getItems()).map(i -> i.getText(0)).sorted() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.collect(Collectors.toList()));
		});
	}

	/** Two dialogs list bob's REST session; the first ends it, the second then finds it gone. */
	@Test
	public void terminateEndsSessionThenFailsForOneAlreadyGone() {
		LoggedInUserAction action = new LoggedInUserAction();
		Shell parent = Ui.window().getShell();
		// Both dialogs come from the same action and open without blocking over the workbench
		// shell. Each loads the session list while bob's session still exists.
		Dialog first = action.new LoggedInUsersDialog(parent) {
		};
		Dialog second = action.new LoggedInUsersDialog(parent) {
		};
		try {
			first.setBlockOnOpen(false);
			first.open();
			second.setBlockOnOpen(false);
			second.open();
			// The first message box is the confirmation and the second is the outcome. Both are
			// answered with OK.
			assertEquals(List.of("Terminate the session of bob?", "The session of bob was terminated."), //$NON-NLS-1$ //$NON-NLS-2$
					terminate(first.getShell(), "bob")); //$NON-NLS-1$
			assertFalse(SERVICE.getLoggedInUsers().stream().anyMatch(s -> s.getUsername().equals("bob"))); //$NON-NLS-1$
			// The first dialog drops bob's row after it ends the session.
			assertFalse(users(first.getShell()).contains("bob")); //$NON-NLS-1$
			// The second dialog still shows bob from its earlier load. Its attempt fails because
			// the server no longer has that session, and the row stays.
			assertEquals(List.of("Terminate the session of bob?", "The session of bob could not be terminated."), //$NON-NLS-1$ //$NON-NLS-2$
					terminate(second.getShell(), "bob")); //$NON-NLS-1$
			assertTrue(users(second.getShell()).contains("bob")); //$NON-NLS-1$
		} finally {
			// Both dialogs are closed even when an assertion fails, so no modal shell is left over
			// the workbench for later tests.
			first.close();
			second.close();
		}
	}

	/** The window's status-line button of the logged-in user, found by its tooltip. */
	private static Button statusEntry(IWorkbenchWindow window) {
		// The prefix match also covers the tooltips with the "(secure connection)" and "(FIPS
		// mode)" suffixes. get() throws if the window has no such button.
		return Ui.find(window.getShell(), Button.class).stream()
				.filter(b -> b.getToolTipText() != null && b.getToolTipText().startsWith("Logged In Users")).findFirst().get(); //$NON-NLS-1$
	}

	private static void select(Table table, TableItem item) {
		// setSelection does not fire any listener, so the Selection event is sent by hand. That
		// event is what updates the Terminate button's enabled state.
		table.setSelection(item);
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** Lets the table draw itself (the own session's row is greyed as it is drawn). */
	private static void paint(Table table) {
		table.redraw();
		// Dispatches events for a fixed second. It spins only while the queue is empty, and the
		// loop always runs the full second.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			if (!table.getDisplay().readAndDispatch()) {
				Thread.onSpinWait();
			}
		}
	}

	/**
	 * Returns column 0 of the shell's first table, in the order the table holds its rows.
	 */
	private static List<String> users(Shell shell) {
		return Arrays.stream(Ui.find(shell, Table.class).get(0).getItems()).map(i -> i.getText(0))
				.collect(Collectors.toList());
	}

	/** Selects the user's row and presses Terminate, answering each message box with OK; returns their messages. */
	private static List<String> terminate(Shell shell, String username) {
		// Picks the first row whose name matches, then clicks Terminate. The message texts are
		// trimmed so that surrounding whitespace does not affect the comparison.
		Table table = Ui.find(shell, Table.class).get(0);
		select(table, Arrays.stream(table.getItems()).filter(i -> i.getText(0).equals(username)).findFirst().get());
		return Ui.answer(() -> Ui.click(shell, "Terminate Session"), "OK", "OK").stream().map(String::trim).toList(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
