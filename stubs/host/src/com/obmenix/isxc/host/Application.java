// Stand-in for the desktop client that loads the plug-in: a bare workbench window with a main menu
// (the plug-in's Administration menu lands in its additions group), two host entries that open
// ModifyUserWizard (for a new user, and on a user named in a prompt), and a status line holding
// LoggedInUserAction, shown with its text beside the SSL lock. Sign-in is not rebuilt: SignIn
// logs in the user that a system property names.
package com.obmenix.isxc.host;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.obmenix.isxc.stubs.SignIn;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.contributions.LoggedInUserAction;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyUserWizard;

public class Application implements IApplication {
	public static final String PERSPECTIVE_ID = "com.obmenix.isxc.host.perspective"; //$NON-NLS-1$
	public static final String NEW_USER_WIZARD_TEXT = "New User Wizard..."; //$NON-NLS-1$
	public static final String EDIT_USER_WIZARD_TEXT = "Edit User Wizard..."; //$NON-NLS-1$

	@Override
	public Object start(IApplicationContext context) {
		SignIn.logIn();
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new Advisor());
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}

	/** An empty perspective: the plug-in works through menus, dialogs and the status line. */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
		}
	}

	private static class Advisor extends WorkbenchAdvisor {
		@Override
		public void initialize(IWorkbenchConfigurer configurer) {
			configurer.setSaveAndRestore(false);
		}

		@Override
		public String getInitialWindowPerspectiveId() {
			return PERSPECTIVE_ID;
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WorkbenchWindowAdvisor(configurer) {
				@Override
				public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBars) {
					return new ActionBars(actionBars);
				}

				@Override
				public void preWindowOpen() {
					configurer.setInitialSize(new Point(1000, 700));
					configurer.setShowCoolBar(false);
					configurer.setShowStatusLine(true);
					configurer.setTitle("Administration Client"); //$NON-NLS-1$
				}
			};
		}
	}

	private static class ActionBars extends ActionBarAdvisor {
		ActionBars(IActionBarConfigurer configurer) {
			super(configurer);
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar) {
			MenuManager users = new MenuManager("&Users", "com.obmenix.isxc.host.users"); //$NON-NLS-1$ //$NON-NLS-2$
			users.add(new Action(NEW_USER_WIZARD_TEXT) {
				@Override
				public void run() {
					new WizardDialog(Display.getCurrent().getActiveShell(), new ModifyUserWizard()).open();
				}
			});
			users.add(new Action(EDIT_USER_WIZARD_TEXT) {
				@Override
				public void run() {
					Shell shell = Display.getCurrent().getActiveShell();
					InputDialog ask = new InputDialog(shell, EDIT_USER_WIZARD_TEXT, "User name:", "", null); //$NON-NLS-1$ //$NON-NLS-2$
					if (ask.open() == Window.OK) {
						PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class).getUsers().stream()
								.filter(u -> u.getUsername().equals(ask.getValue())).findFirst()
								.ifPresentOrElse(u -> new WizardDialog(shell, new ModifyUserWizard(u)).open(),
										() -> MessageDialog.openInformation(shell, EDIT_USER_WIZARD_TEXT, "No user " + ask.getValue())); //$NON-NLS-1$
					}
				}
			});
			menuBar.add(users);
			menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		}

		@Override
		protected void fillStatusLine(IStatusLineManager statusLine) {
			ActionContributionItem loggedInUser = new ActionContributionItem(new LoggedInUserAction());
			loggedInUser.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			statusLine.add(loggedInUser);
		}
	}
}
