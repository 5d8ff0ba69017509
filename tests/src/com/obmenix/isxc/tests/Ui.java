package com.obmenix.isxc.tests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import java.util.stream.Collectors;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.varlib.model.usergroup.User;

/** Shared steps of the UI tests: open blocking windows, find widgets, read trees. */
public final class Ui {
	public static final String COMMAND_ID = "com.obmenix.isxc.usergroups.ui.openUsersDialog"; //$NON-NLS-1$

	private Ui() {
	}

	public static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Runs opener, which opens blocking windows one after another; each check in turn gets the next
	 * window's shell. After the last check the new windows are closed.
	 */
	@SafeVarargs
	public static void whileOpen(Runnable opener, Consumer<Shell>... checks) {
		Display display = Display.getCurrent();
		List<Shell> before = Arrays.asList(display.getShells());
		List<Shell> seen = new ArrayList<>(before);
		Throwable[] failure = { null };
		boolean[] done = { false };
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				Shell shell = Arrays.stream(display.getShells()).filter(s -> !seen.contains(s) && s.isVisible())
						.reduce((a, b) -> b).orElse(null);
				if (shell == null) {
					display.timerExec(50, this);
					return;
				}
				seen.add(shell);
				try {
					checks[seen.size() - before.size() - 1].accept(shell);
				} catch (Throwable t) {
					failure[0] = t;
				}
				if (failure[0] == null && seen.size() - before.size() < checks.length) {
					display.timerExec(50, this);
					return;
				}
				done[0] = true;
				for (Shell s : display.getShells()) {
					if (!before.contains(s) && !s.isDisposed()) {
						s.close();
					}
				}
			}
		};
		display.timerExec(50, poll);
		opener.run();
		if (!done[0]) {
			throw new AssertionError("no window opened"); //$NON-NLS-1$
		}
		if (failure[0] instanceof RuntimeException e) {
			throw e;
		}
		if (failure[0] instanceof Error e) {
			throw e;
		}
	}

	/** Executes the plug-in's command as the Administration menu entries do. */
	public static void openUsersDialog(boolean showDetails, Consumer<Shell> check) {
		whileOpen(() -> {
			try {
				ICommandService commands = window().getService(ICommandService.class);
				ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand(COMMAND_ID),
						Map.of("showDetails", String.valueOf(showDetails))); //$NON-NLS-1$
				window().getService(IHandlerService.class).executeCommand(command, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, check);
	}

	/** Every control of type under root, depth first. */
	public static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite c) {
			for (Control child : c.getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Texts of column 0 of the items, children indented by two spaces per level. */
	public static List<String> texts(TreeItem[] items, String indent) {
		List<String> texts = new ArrayList<>();
		for (TreeItem item : items) {
			texts.add(indent + item.getText());
			texts.addAll(texts(item.getItems(), indent + "  ")); //$NON-NLS-1$
		}
		return texts;
	}

	/** The server's user with that name, or null. */
	static User user(String name) {
		return PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class).getUsers().stream()
				.filter(u -> u.getUsername().equals(name)).findFirst().orElse(null);
	}

	/** Texts of the table's checked rows. */
	static List<String> checked(Table table) {
		return Arrays.stream(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText).toList();
	}

	/** Runs the posted work, such as the notifications of a change on the server. */
	static void drain() {
		while (Display.getCurrent().readAndDispatch()) {
			// next
		}
	}

	static void click(Control root, String text) {
		Button button = button(root, text);
		if (!button.isEnabled()) {
			throw new AssertionError(text + " disabled"); //$NON-NLS-1$
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	static Button button(Control root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text)); //$NON-NLS-1$
	}

	static List<TreeItem> all(TreeItem[] items) {
		List<TreeItem> all = new ArrayList<>();
		for (TreeItem item : items) {
			all.add(item);
			all.addAll(all(item.getItems()));
		}
		return all;
	}

	/** The first item, depth first, whose column 0 reads text. */
	static TreeItem item(Tree tree, String text) {
		return all(tree.getItems()).stream().filter(i -> i.getText().equals(text)).findFirst()
				.orElseThrow(() -> new AssertionError(text + " not in " + texts(tree.getItems(), ""))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static Event event(Item item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	/** The tree's items, each expanded as a click on its arrow does. */
	static TreeItem[] expanded(Tree tree) {
		return expand(tree, tree.getItems());
	}

	private static TreeItem[] expand(Tree tree, TreeItem[] items) {
		for (TreeItem item : items) {
			tree.notifyListeners(SWT.Expand, event(item));
			item.setExpanded(true);
			expand(tree, item.getItems());
		}
		return items;
	}

	/** Selects the item with that text as a click does. */
	static TreeItem select(Tree tree, String text) {
		expanded(tree);
		TreeItem item = item(tree, text);
		tree.setSelection(item);
		tree.notifyListeners(SWT.Selection, event(item));
		return item;
	}

	static void doubleClick(Tree tree, String text) {
		tree.notifyListeners(SWT.DefaultSelection, event(select(tree, text)));
	}

	/** Runs opener and presses in each message window it opens, one after another, the next button; returns their texts. */
	static List<String> answer(Runnable opener, String... buttons) {
		Display display = Display.getCurrent();
		List<Shell> seen = new ArrayList<>(Arrays.asList(display.getShells()));
		List<String> texts = new ArrayList<>();
		boolean[] done = { false };
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				Shell shell = Arrays.stream(display.getShells()).filter(s -> !seen.contains(s) && s.isVisible()).findFirst()
						.orElse(null);
				if (shell != null) {
					seen.add(shell);
					texts.add(find(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining(" "))); //$NON-NLS-1$
					button(shell, buttons[texts.size() - 1]).notifyListeners(SWT.Selection, new Event());
				}
				if (!done[0] && texts.size() < buttons.length) {
					display.timerExec(50, this);
				}
			}
		});
		opener.run();
		done[0] = true;
		if (texts.size() != buttons.length) {
			throw new AssertionError("message windows: " + texts); //$NON-NLS-1$
		}
		return texts;
	}
}
