package com.obmenix.isxc.tests;

import static com.obmenix.isxc.tests.Ui.button;
import static com.obmenix.isxc.tests.Ui.click;
import static com.obmenix.isxc.tests.Ui.doubleClick;
import static com.obmenix.isxc.tests.Ui.drain;
import static com.obmenix.isxc.tests.Ui.event;
import static com.obmenix.isxc.tests.Ui.expanded;
import static com.obmenix.isxc.tests.Ui.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.util.HostUtils;

/** Add and edit an LDAP authentication server with the wizard, against the in-memory directory. */
public class RemoteServerWizardTest {
	/**
	 * Integer.getInteger reads the system property isxc.ldap.port and falls back to 10389 when it
	 * is unset or not a number.
	 */
	static final int PORT = Integer.getInteger("isxc.ldap.port", 10389); //$NON-NLS-1$
	static final String MANAGER = "cn=manager,dc=example,dc=com"; //$NON-NLS-1$
	static final String BASE = "dc=example,dc=com"; //$NON-NLS-1$
	private static final String LABEL = "Wizard Directory"; //$NON-NLS-1$
	private static final String RENAMED = "Wizard Renamed"; //$NON-NLS-1$
	/**
	 * Button label including its mnemonic ampersand, as click() and button() match it.
	 */
	private static final String NEXT = "&Next >"; //$NON-NLS-1$

	@Test
	public void addServerImportsCheckedUserAndGroup() {
		try {
			Ui.openUsersDialog(true, dialog -> {
				Ui.whileOpen(() -> click(authTab(dialog), "Add..."), wizard -> { //$NON-NLS-1$
					assertEquals(Messages.addAuthenticationServer, wizard.getText());
					// The wizard is parented by the users dialog, not by the workbench window.
					assertSame(dialog, wizard.getParent());
					fill(wizard, LABEL, "127.0.0.1", String.valueOf(PORT)); //$NON-NLS-1$
					next(wizard);
					fill(wizard, MANAGER, "secret", BASE); //$NON-NLS-1$
					next(wizard);
					// The import page holds a container tree, and its second table holds the
					// entries of the selected container.
					Tree containers = Ui.find(page(wizard).getControl(), Tree.class).get(0);
					// The expected texts show each tree level indented by two more spaces.
					assertEquals(List.of(BASE, "  Groups", "  People", "    Engineering"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							Ui.texts(expanded(containers), "")); //$NON-NLS-1$
					Table entries = Ui.find(page(wizard).getControl(), Table.class).get(1);
					select(containers, "Engineering"); //$NON-NLS-1$
					assertEquals(List.of("kpatel", "lnguyen"), rows(entries)); //$NON-NLS-1$ //$NON-NLS-2$
					// Checking lnguyen and then unchecking it must leave only kpatel imported, as
					// the server check after Finish confirms.
					check(entries, "kpatel", true); //$NON-NLS-1$
					check(entries, "lnguyen", true); //$NON-NLS-1$
					check(entries, "lnguyen", false); //$NON-NLS-1$
					// another container: its own rows, none carrying a check mark over from Engineering
					select(containers, "People"); //$NON-NLS-1$
					assertEquals(List.of("bob", "jsmith", "mjones"), rows(entries)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					assertTrue(Arrays.stream(entries.getItems()).noneMatch(TableItem::getChecked));
					TableItem bob = row(entries, "bob"); //$NON-NLS-1$
					// bob's row is shown greyed, and selecting it sets the duplicate-user message
					// on the page.
					assertTrue(bob.getGrayed());
					entries.setSelection(bob);
					entries.notifyListeners(SWT.Selection, event(bob));
					assertEquals(Messages.duplicateUser, page(wizard).getErrorMessage());
					select(containers, "Groups"); //$NON-NLS-1$
					check(entries, "Engineers", true); //$NON-NLS-1$
					// Checking Operators opens an error box, and drain() inside the action lets it
					// appear. The same box removes the check mark again, as the next assertion
					// shows.
					Ui.whileOpen(() -> {
						check(entries, "Operators", true); //$NON-NLS-1$
						drain();
					}, error -> assertTrue(shows(error, Messages.errorDuplicateGroupname)));
					assertFalse(row(entries, "Operators").getChecked()); //$NON-NLS-1$
					click(wizard, "&Finish"); //$NON-NLS-1$
					assertTrue(wizard.isDisposed());
				});
				// Finish stores the server asynchronously enough that events are drained before
				// the service is queried.
				drain();
				LdapAuthServerConfig server = server(LABEL);
				assertEquals(List.of("kpatel"), names(server, LdapNameType.Type.users)); //$NON-NLS-1$
				assertEquals(List.of("Engineers"), names(server, LdapNameType.Type.groups)); //$NON-NLS-1$
				List<String> tab = Ui.texts(Ui.find(authTab(dialog), Tree.class).get(0).getItems(), ""); //$NON-NLS-1$
				int at = tab.indexOf(LABEL + " - 127.0.0.1"); //$NON-NLS-1$
				// Under the server's row, labelled "label - host", the tab lists Users and then
				// Groups, each followed by its imported names.
				assertEquals(List.of("  Users", "    kpatel", "  Groups", "    Engineers"), tab.subList(at + 1, at + 5)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Tree users = Ui.find(dialog, Tree.class).get(0);
				TreeItem remote = Arrays.stream(users.getItems()).filter(i -> i.getText().equals(Messages.remoteUsers))
						.findFirst().orElseThrow();
				TreeItem kpatel = remote.getItem(0);
				assertEquals("kpatel", kpatel.getText()); //$NON-NLS-1$
				// Imported users appear under the remote-users node, with column 2 naming the
				// server they came from.
				assertEquals(Messages.remoteUserLabel + ": " + LABEL, kpatel.getText(2)); //$NON-NLS-1$
				// The remote user's icon differs from that of the first user in the first node.
				assertNotSame(users.getItem(0).getItem(0).getImage(), kpatel.getImage());
			});
		} finally {
			// Runs even on failure, so the next test can add a server with the same label.
			deleteServers(LABEL);
		}
	}

	@Test
	public void backAndNextShowOnlyTheCheckMarksThatFinishImports() {
		try {
			Ui.openUsersDialog(true, dialog -> Ui.whileOpen(() -> click(authTab(dialog), "Add..."), wizard -> { //$NON-NLS-1$
				fill(wizard, LABEL, "127.0.0.1", String.valueOf(PORT)); //$NON-NLS-1$
				next(wizard);
				fill(wizard, MANAGER, "secret", BASE); //$NON-NLS-1$
				next(wizard);
				select(Ui.find(page(wizard).getControl(), Tree.class).get(0), "People"); //$NON-NLS-1$
				check(Ui.find(page(wizard).getControl(), Table.class).get(1), "mjones", true); //$NON-NLS-1$
				click(wizard, "< &Back"); //$NON-NLS-1$
				// Going back and forward again must not restore check marks that Finish would not
				// import. What the table shows must equal what gets stored.
				next(wizard);
				List<String> shown = Ui.checked(Ui.find(page(wizard).getControl(), Table.class).get(1));
				click(wizard, "&Finish"); //$NON-NLS-1$
				drain();
				assertEquals(shown, names(server(LABEL), LdapNameType.Type.users));
			}));
		} finally {
			deleteServers(LABEL);
		}
	}

	@Test
	public void serverPageNeedsEveryFieldAValidPortAndAHostThatAnswers() {
		Ui.openUsersDialog(true, dialog -> Ui.whileOpen(() -> click(authTab(dialog), "Add..."), wizard -> { //$NON-NLS-1$
			List<Text> texts = Ui.find(page(wizard).getControl(), Text.class);
			Button next = button(wizard, NEXT);
			// The port field starts at 389. Because setting the host alone enables Next, the label
			// field starts non-empty.
			assertEquals("389", texts.get(2).getText()); //$NON-NLS-1$
			assertFalse(next.isEnabled());
			texts.get(1).setText("127.0.0.1"); //$NON-NLS-1$
			assertTrue(next.isEnabled());
			texts.get(0).setText(""); //$NON-NLS-1$
			assertFalse(next.isEnabled());
			texts.get(0).setText(LABEL);
			for (String port : List.of("0", "443", "x")) { // out of range, reserved, not a number //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				texts.get(2).setText(port);
				assertFalse(port, next.isEnabled() || button(wizard, "&Finish").isEnabled()); //$NON-NLS-1$
				// Each rejected port disables both Next and Finish and shows the same invalid-port
				// message.
				assertEquals(port, Messages.invalidPortError, page(wizard).getErrorMessage());
			}
			// 24 is accepted, which clears the error.
			texts.get(2).setText("24"); //$NON-NLS-1$
			assertTrue(next.isEnabled());
			assertNull(page(wizard).getErrorMessage());
			IWizardPage serverPage = page(wizard);
			// Port 1 passes validation. The failure appears only when Next tries to connect, shows
			// a warning box and keeps the wizard on this page.
			texts.get(2).setText("1"); // nothing listens there //$NON-NLS-1$
			Ui.whileOpen(() -> click(wizard, NEXT), warning -> assertEquals(Messages.invalidHostnameOrIpErrorTitle, warning.getText()));
			assertSame(serverPage, page(wizard));
		}));
	}

	@Test
	public void bindPageStaysOnWrongPasswordOrInvalidName() {
		Ui.openUsersDialog(true, dialog -> Ui.whileOpen(() -> click(authTab(dialog), "Add..."), wizard -> { //$NON-NLS-1$
			fill(wizard, LABEL, "127.0.0.1", String.valueOf(PORT)); //$NON-NLS-1$
			next(wizard);
			IWizardPage bindPage = page(wizard);
			// Each entry holds the bind DN, password, search base and the expected warning text.
			// Arrays.copyOf drops the warning before filling the three fields.
			for (String[] entry : List.of(new String[] { MANAGER, "wrong", BASE, Messages.bindErrorMessage }, //$NON-NLS-1$
					new String[] { "manager", "secret", BASE, Messages.invalidLdapEntry }, //$NON-NLS-1$ //$NON-NLS-2$
					new String[] { MANAGER, "secret", "example", Messages.invalidLdapEntry })) { //$NON-NLS-1$ //$NON-NLS-2$
				fill(wizard, Arrays.copyOf(entry, 3));
				// The password is the assertion message, which tells the failing cases apart.
				Ui.whileOpen(() -> click(wizard, NEXT), warning -> assertTrue(entry[1], shows(warning, entry[3])));
				assertSame(bindPage, page(wizard));
			}
		}));
	}

	@Test
	public void editIsFilledFinishSavesAndCancelRestoresEveryValue() throws InvalidNameException {
		// A server with nothing imported is enough for the edit wizard to open on.
		create(LABEL, List.of(), List.of());
		try {
			Ui.openUsersDialog(true, dialog -> {
				Tree servers = Ui.find(authTab(dialog), Tree.class).get(0);
				Ui.whileOpen(() -> doubleClick(servers, LABEL + " - 127.0.0.1"), wizard -> { //$NON-NLS-1$
					assertEquals(NLS.bind(Messages.editAuthenticationServerWithParam, LABEL), wizard.getText());
					assertEquals(List.of(LABEL, "127.0.0.1", String.valueOf(PORT)), texts(wizard)); //$NON-NLS-1$
					// The label and host are changed on the first page. The combo and first check
					// button are changed too, and after Cancel the stored values show all of it
					// undone.
					fill(wizard, RENAMED, "localhost"); //$NON-NLS-1$
					Ui.find(page(wizard).getControl(), Combo.class).get(0).select(1);
					Ui.find(page(wizard).getControl(), Button.class).get(0).setSelection(true);
					next(wizard);
					assertEquals(List.of(MANAGER, "secret", BASE), texts(wizard)); //$NON-NLS-1$
					fill(wizard, "cn=other,dc=example,dc=com", "other", "ou=People,dc=example,dc=com"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The changed bind values fail to bind, so the wizard stays on the bind page
					// until Cancel.
					Ui.whileOpen(() -> click(wizard, NEXT), warning -> assertTrue(shows(warning, Messages.bindErrorMessage)));
					click(wizard, "Cancel"); //$NON-NLS-1$
				});
				// Reads the config held by the tab's selected row, so the check covers what the
				// dialog shows, not only the server.
				LdapAuthServerConfig shown = (LdapAuthServerConfig) servers.getSelection()[0].getData();
				assertEquals(List.of(LABEL, "127.0.0.1", PORT, false, 0, MANAGER, "secret", BASE), values(shown)); //$NON-NLS-1$ //$NON-NLS-2$
				Ui.whileOpen(() -> doubleClick(servers, LABEL + " - 127.0.0.1"), wizard -> { //$NON-NLS-1$
					fill(wizard, RENAMED);
					click(wizard, "&Finish"); //$NON-NLS-1$
				});
			});
			// Only the label changed. Host, port, SSL flag, type, bind DN, password and base are
			// saved unchanged.
			assertEquals(List.of(RENAMED, "127.0.0.1", PORT, false, 0, MANAGER, "secret", BASE), values(server(RENAMED))); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Both labels are deleted, because whether the rename was saved depends on where the
			// test stopped.
			deleteServers(LABEL);
			deleteServers(RENAMED);
		}
	}

	// ---- helpers, also used by AuthenticationServersTest

	static IUserAndUserGroupsService service() {
		return PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
	}

	/** Stores a server on the in-memory directory with those users and groups imported. */
	static LdapAuthServerConfig create(String label, List<String> users, List<String> groups) throws InvalidNameException {
		// Starts from the service's default config so that fields not set here keep their
		// defaults.
		LdapAuthServerConfig config = service().getDefaultLdapServerConfig();
		config.setLabel(label);
		config.setHost(HostUtils.resolve("127.0.0.1", PORT, false)); //$NON-NLS-1$
		config.setBindDN(new LdapName(MANAGER));
		config.setBindPassword("secret"); //$NON-NLS-1$
		config.setSearchBase(new LdapName(BASE));
		// The third constructor argument marks groups (true) apart from users (false).
		service().updateAuthServer(config, users.stream().map(n -> new LdapAuthListData(null, n, false, false, null)).toList(),
				groups.stream().map(n -> new LdapAuthListData(null, n, true, false, null)).toList());
		drain();
		// Reads the server back by label after drain(). The result is null if the store did not
		// succeed.
		return server(label);
	}

	static LdapAuthServerConfig server(String label) {
		// Returns the first server with the label, or null when none has it.
		return service().getAuthServers().stream().filter(s -> s.getLabel().equals(label)).findFirst().orElse(null);
	}

	static List<String> names(LdapAuthServerConfig server, LdapNameType.Type type) {
		// Sorted, so comparisons do not depend on the order in which the server returns the names.
		return service().getSelectedOnServer(server.getServerId()).get(type).stream().map(LdapAuthListData::getName)
				.sorted().toList();
	}

	private static List<Object> values(LdapAuthServerConfig s) {
		return List.of(s.getLabel(), s.getHost().getHostString(), s.getHost().getPort(), s.getHost().isSSL(),
				s.getLdapType(), s.getBindDN().toString(), s.getBindPassword(), s.getSearchBase().toString());
	}

	static void deleteServers(String label) {
		// Repeats until server() finds none, which also removes duplicates left by earlier failed
		// runs.
		for (LdapAuthServerConfig s; (s = server(label)) != null;) {
			service().deleteAuthServer(s);
		}
		drain();
	}

	/** Shows the Authentication Servers tab of the users dialog and returns it. */
	static Composite authTab(Shell dialog) {
		TabFolder folder = Ui.find(dialog, TabFolder.class).get(0);
		// Tab index 1 is the Authentication Servers tab. setSelection shows it without sending any
		// event.
		folder.setSelection(1);
		return (Composite) folder.getItem(1).getControl();
	}

	static boolean shows(Shell window, String text) {
		return Ui.find(window, Label.class).stream().anyMatch(l -> text.equals(l.getText()));
	}

	private static IWizardPage page(Shell wizard) {
		// JFace stores the Window as its shell's data, so the shell leads back to the WizardDialog
		// and its current page.
		return ((WizardDialog) wizard.getData()).getCurrentPage();
	}

	private static List<String> texts(Shell wizard) {
		return Ui.find(page(wizard).getControl(), Text.class).stream().map(Text::getText).toList();
	}

	/** Types the values into the first text fields of the current page, in order. */
	private static void fill(Shell wizard, String... values) {
		// Fills the first values.length text fields of the current page. It throws if the page has
		// fewer fields.
		List<Text> texts = Ui.find(page(wizard).getControl(), Text.class);
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
	}

	private static void next(Shell wizard) {
		IWizardPage from = page(wizard);
		click(wizard, NEXT);
		drain();
		// Fails naming the page it stayed on, for example when a bind or connection warning kept
		// the wizard there.
		assertNotSame("Next stayed on " + from.getName(), from, page(wizard)); //$NON-NLS-1$
	}

	private static List<String> rows(Table table) {
		// Returns the row texts sorted, so expected lists can be written alphabetically.
		return Arrays.stream(table.getItems()).map(TableItem::getText).sorted().toList();
	}

	private static TableItem row(Table table, String text) {
		return Arrays.stream(table.getItems()).filter(i -> i.getText().equals(text)).findFirst()
				.orElseThrow(() -> new AssertionError("no row " + text)); //$NON-NLS-1$
	}

	/** Checks or unchecks the row's box as a click on it does. */
	private static void check(Table table, String text, boolean on) {
		TableItem item = row(table, text);
		// setChecked fires nothing, so a Selection event with detail CHECK is sent, as a click on
		// the box produces.
		item.setChecked(on);
		Event event = event(item);
		event.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, event);
	}
}
