/*
 * Drives a three-page wizard that adds or edits an LDAP authentication server. The server, bind
 * and selection pages all read and write the single LdapAuthServerConfig returned by
 * getRemoteServer, so each page's edits land directly on that shared object. The no-argument
 * constructor starts from the service's default config. The other constructor edits a given config
 * and first records its field values in a second object, so performCancel can write them back.
 * performFinish validates the server and bind pages again, then passes the config and the users
 * and groups chosen on the selection page to the service in one update call, while pageChanged
 * swaps help context and focus to match the shown page.
 */
package com.obmenix.isxc.usergroups.ui.wizards;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers.RemoteUserBindPage;
import com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers.RemoteUserSelectPage;
import com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers.RemoteUserServerPage;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ModifyRemoteUserWizard extends Wizard implements IPageChangedListener {

    /**
     * True only for the no-argument constructor. It chooses the window title and makes
     * performCancel skip restoring, since there are no earlier values to put back.
     */
    private final boolean isNewServer;
    private RemoteUserSelectPage remoteUserSelectPage;
    private RemoteUserBindPage remoteUserBindPage;
    /**
     * Created by the field initialiser, before either constructor body runs, unlike the bind and
     * selection pages.
     */
    private RemoteUserServerPage remoteUserServerPage = new RemoteUserServerPage();
    private final LdapAuthServerConfig serverConfig;
    /**
     * Null for a new server. For an edit it holds the values the config had at construction, and
     * performCancel reads them back.
     */
    private final LdapAuthServerConfig originalServerConfigValues;
    private final IUserAndUserGroupsService userAndUserGroupsService;
    /**
     * Set in createPageControls. pageChanged attaches help to it, so it is null until the page
     * controls have been created.
     */
    private Composite pageContainer;

    public ModifyRemoteUserWizard() {
    	remoteUserBindPage = new RemoteUserBindPage();
    	remoteUserSelectPage	= new RemoteUserSelectPage();

        userAndUserGroupsService = PlatformUI.getWorkbench()
                .getService(IUserAndUserGroupsService.class);
        // The default config itself becomes the object every page edits directly.
        serverConfig = userAndUserGroupsService.getDefaultLdapServerConfig();
        originalServerConfigValues = null;
        isNewServer = true;
    }

    public ModifyRemoteUserWizard(LdapAuthServerConfig serverConfig) {
    	remoteUserBindPage = new RemoteUserBindPage();
    	remoteUserSelectPage	= new RemoteUserSelectPage();

        userAndUserGroupsService = PlatformUI.getWorkbench()
                .getService(IUserAndUserGroupsService.class);

        // Set the current server
        this.serverConfig = serverConfig;

        // Make a copy of the current server config so we can cancel changes
        this.originalServerConfigValues = userAndUserGroupsService.getDefaultLdapServerConfig();
        // Only the eight fields copied here are restored by performCancel; any other field of the
        // config keeps its edited value after a cancel.
        originalServerConfigValues.setLabel(serverConfig.getLabel());
        originalServerConfigValues.setLdapType(serverConfig.getLdapType());
        originalServerConfigValues.setHost(serverConfig.getHost());
        originalServerConfigValues.setBindDN(serverConfig.getBindDN());
        originalServerConfigValues.setBindPassword(serverConfig.getBindPassword());
        originalServerConfigValues.setSearchBase(serverConfig.getSearchBase());
        originalServerConfigValues.setEnabled(serverConfig.isEnabled());
        originalServerConfigValues.setServerType(serverConfig.getServerType());

        isNewServer = false;
    }

	@Override
	public void createPageControls(Composite pageContainer) {
		/*
		 * Record a page container so that we can adjust context-sensitive help upon
		 * page transitions.
		 */
		this.pageContainer = pageContainer;
		super.createPageControls(pageContainer);
		// The server page is shown first, so its help context is attached to the container at
		// creation; pageChanged replaces it as pages change.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer, "com.obmenix.isxc.usergroups.ui.ModifyRemoteUserWizard_RemoteUserServerPage_ContextId");
		setHelpAvailable(true);
	}

    public void addPages() {
        addPage(remoteUserServerPage);
        addPage(remoteUserBindPage);
        addPage(remoteUserSelectPage);

        // The edit title is built with NLS.bind from the label the config has when pages are
        // added, not the label after later edits.
        if (isNewServer) {
            setWindowTitle(Messages.addAuthenticationServer);
        } else {
            setWindowTitle(NLS.bind(Messages.editAuthenticationServerWithParam, new Object[]{serverConfig.getLabel()}));
        }
    }

    @Override
    public IWizardPage getStartingPage() {
        return getPage(RemoteUserServerPage.NAME);
    }

    /**
     * If the selection map is empty, for example because the page's list was never loaded,
     * refreshUserList reloads it from the current config before reading. A missing users entry
     * yields a new empty list, never null.
     */
    private List<LdapAuthListData> getRemoteUsers() {
        if (remoteUserSelectPage.getSelectedOnServer().size() <= 0) {
            remoteUserSelectPage.refreshUserList();
        }

        if (remoteUserSelectPage.getSelectedOnServer().get(LdapNameType.Type.users) != null) {
            return remoteUserSelectPage.getSelectedOnServer().get(LdapNameType.Type.users);
        } else {
            return new ArrayList<LdapAuthListData>();
        }
    }
    /**
     * Unlike getRemoteUsers, this never reloads. In performFinish it is evaluated after
     * getRemoteUsers, because Java evaluates arguments left to right, so any reload has already
     * happened.
     */
    private List<LdapAuthListData> getRemoteGroups() {
        if (remoteUserSelectPage.getSelectedOnServer().get(LdapNameType.Type.groups) != null) {
            return remoteUserSelectPage.getSelectedOnServer().get(LdapNameType.Type.groups);
        } else {
            return new ArrayList<LdapAuthListData>();
        }


    }

    @Override
    /*
     * If the user hits cancel, restore the server config bean to the values it had
     * when the wizard was opened.
     */
    public boolean performCancel() {
       // Only edits are restored. A new server's config came from the service default and is left
       // as the pages changed it. Returning true lets cancel always close the wizard.
       if (!isNewServer) {
           serverConfig.setLabel(originalServerConfigValues.getLabel());
           serverConfig.setLdapType(originalServerConfigValues.getLdapType());
           serverConfig.setHost(originalServerConfigValues.getHost());
           serverConfig.setBindDN(originalServerConfigValues.getBindDN());
           serverConfig.setBindPassword(originalServerConfigValues.getBindPassword());
           serverConfig.setSearchBase(originalServerConfigValues.getSearchBase());
           serverConfig.setEnabled(originalServerConfigValues.isEnabled());
           serverConfig.setServerType(originalServerConfigValues.getServerType());
       }

       return true;
    }

    @Override
    public boolean performFinish() {

        // The server and bind pages are validated again in that order, and each writes its fields
        // into serverConfig. The bind step repeats a live bind test, and any failure returns false
        // so the wizard stays open.
        if (!remoteUserServerPage.verifyAndSave()) {
            return false;
        }

        if (!remoteUserBindPage.verifyAndSave()) {
            return false;
        }

        try {
            // One service call saves the config together with the selected users and groups. A
            // false result shows a generic error and keeps the wizard open.
            boolean result = userAndUserGroupsService.updateAuthServer(serverConfig, getRemoteUsers(), getRemoteGroups());
            if (result == true) {
                return true;
            } else {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.errorDialogTitle, Messages.errorSettingRemoteAuth);
                return false;
            }
        } catch (IllegalArgumentException e) {
            // The exception's own message is shown, and the method then falls through to return
            // false.
            MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.errorDialogTitle, e.getMessage());
        }

        return false;
    }

    public boolean isNewUser() {
    	return isNewServer;
    }

    public LdapAuthServerConfig getRemoteServer() {
    	return serverConfig;
    }

	/**
	 * Each branch points context help on the shared container at the shown page and moves focus to
	 * that page's first control. Only the server page branch also turns help availability back on.
	 */
	public void pageChanged(PageChangedEvent event) {
		if(event.getSelectedPage() instanceof RemoteUserBindPage) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer, "com.obmenix.isxc.usergroups.ui.ModifyRemoteUserWizard_RemoteUserBindPage_ContextId");
			((RemoteUserBindPage)event.getSelectedPage()).setInitialFocus();
		}
		else if(event.getSelectedPage() instanceof RemoteUserSelectPage) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer, "com.obmenix.isxc.usergroups.ui.ModifyRemoteUserWizard_RemoteUserSelectPage_ContextId");
			((RemoteUserSelectPage)event.getSelectedPage()).setInitialFocus();
		}
		else if(event.getSelectedPage() instanceof RemoteUserServerPage) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer, "com.obmenix.isxc.usergroups.ui.ModifyRemoteUserWizard_RemoteUserServerPage_ContextId");
			setHelpAvailable(true);
			((RemoteUserServerPage)event.getSelectedPage()).setInitialFocus();
		}

	}

}
