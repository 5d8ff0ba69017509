/*
 * Adds or edits a user through three pages that share one User object. On finish, the page values
 * are copied into that user and a create or save requester sends it. The no-argument constructor
 * works on a fresh User and always creates, while passing a user edits it in place.
 */
package com.obmenix.isxc.usergroups.ui.wizards;

import com.obmenix.isxc.usergroups.model.requesters.NewUserRequester;
import com.obmenix.isxc.usergroups.model.requesters.SaveUserRequester;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.wizards.pages.users.UserGroupsPage;
import com.obmenix.isxc.usergroups.ui.wizards.pages.users.UserInfoPage;
import com.obmenix.isxc.usergroups.ui.wizards.pages.users.UserRolesPage;
import com.obmenix.varlib.model.usergroup.Group;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.LdapRemoteUser;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

public class ModifyUserWizard extends Wizard {

	private final User user;
	private final boolean isNewUser;

	public ModifyUserWizard () {
		this.user = new User();
		this.isNewUser = true;
	}

	public ModifyUserWizard (User user) {
		this.user = user;
		this.isNewUser = false;
	}

	@Override
	public void addPages() {
		// All three pages receive the same User instance, so they prefill from, and refer to, one
		// object.
		addPage(new UserInfoPage(this.user));
		addPage(new UserRolesPage(this.user));
		addPage(new UserGroupsPage(this.user));

                if(this.isNewUser) {
                    setWindowTitle(Messages.addUserButtonText);
                } else  {
                    setWindowTitle(Messages.editUserWizardTitle);
                }
	}

	@Override
	public IWizardPage getStartingPage() {
	    //LDAP users don't get Info page, start from roles page
	    if(this.user instanceof LdapRemoteUser){
	        return getPage(UserRolesPage.NAME);
	    }
		else{
		    return getPage(UserInfoPage.NAME);
		}
	}
	@Override
	public boolean performFinish() {

	    // If actual user, then need to set parameters:
	    if(!(this.user instanceof LdapRemoteUser)){
	        // An LdapRemoteUser skips this block, which matches getStartingPage never showing it
	        // the info page. Its username, password, contact fields and enabled flag are left
	        // untouched.
	        this.user.setPassword(((UserInfoPage)getPage(UserInfoPage.NAME)).getPasswordText());
	        this.user.setUsername(((UserInfoPage)getPage(UserInfoPage.NAME)).getUserNameText());
	        this.user.setEmailAddress(((UserInfoPage)getPage(UserInfoPage.NAME)).getEmailText());
	        this.user.setDescription(((UserInfoPage)getPage(UserInfoPage.NAME)).getDescriptionText());
	        this.user.setFullName(((UserInfoPage)getPage(UserInfoPage.NAME)).getFullNameText());
	        this.user.setPhoneNumber(((UserInfoPage)getPage(UserInfoPage.NAME)).getMobilePhoneNumberText());
                this.user.setEnabled(((UserInfoPage) getPage(UserInfoPage.NAME)).getEnabled());
	    }

		// Roles are replaced as a whole. Groups change by applying the page's additions first and
		// then its removals to the groups the user already has.
		this.user.setRoles(((UserRolesPage)getPage(UserRolesPage.NAME)).getSelectedRoles());
		for(Group group : ((UserGroupsPage)getPage(UserGroupsPage.NAME)).getAddedGroups()){
			this.user.addGroup(group);
		}
		for(Group group : ((UserGroupsPage)getPage(UserGroupsPage.NAME)).getRemovedGroups()){
			this.user.removeGroup(group);
		}

		boolean requesterSuccess = false;

		// New users go through NewUserRequester and existing ones through SaveUserRequester. Both
		// run on the calling thread, and isSuccess is read once run returns.
		if(this.isNewUser) {
			final NewUserRequester newUserReq = new NewUserRequester(this.user);
			newUserReq.run();
			requesterSuccess = newUserReq.isSuccess();
		} else {
			final SaveUserRequester saveUserReq = new SaveUserRequester(this.user);
			saveUserReq.run();
			requesterSuccess = saveUserReq.isSuccess();
		}
		// Only a failed creation shows the dialog and keeps the wizard open by returning false.
		if(!requesterSuccess && this.isNewUser){
		    MessageDialog.openInformation (Display.getDefault().getActiveShell(), Messages.errorCreatingUserTitle, Messages.errorCreatingUserMessage);
		    return false;
		}
		return true;
	}
}
