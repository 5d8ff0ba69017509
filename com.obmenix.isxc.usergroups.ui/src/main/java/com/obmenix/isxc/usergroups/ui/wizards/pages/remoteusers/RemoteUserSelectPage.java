/*
 * Last page of the remote-server wizard. It hosts a UserSelectComposite built against the shared
 * server config and exposes its selection: a map from LdapNameType.Type to the chosen entries,
 * which the wizard reads at finish. The list is reloaded from the config whenever a move onto this
 * page goes ahead, so it reflects the bind settings just saved.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers;

import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyRemoteUserWizard;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RemoteUserSelectPage
        extends ErrorMessagingWizardPage
        implements IPageChangingListener {

    public static final String NAME = "selectUsersPage";
    private Text userNameText;
    private Text passwordText;
    private Text verifyPasswordText;
    private Text fullNameText;
    private Text emailText;
    private Text descriptionText;

    private Button enabledUserButton;
    private UserSelectComposite userSelectComposite;

    public RemoteUserSelectPage() {
        super(NAME);
        setTitle(Messages.remoteSelectTitle);
        setMessage(Messages.selectPageMessage);
    }

    /**
     * Delegates to the composite, so it works only after createControl has run; the wizard reads
     * the users and groups entries of this map.
     */
    public Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> getSelectedOnServer() {
        return userSelectComposite.getSelectedOnServer();
    }

    @Override
    public void createControl(Composite parent) {
        LdapAuthServerConfig authServer =  (((ModifyRemoteUserWizard)getWizard()).getRemoteServer());

        // The page passes itself to the composite along with the config read at creation; later
        // loads go through reloadInputs with the config read again.
        userSelectComposite = new UserSelectComposite(parent, SWT.NONE, authServer, this);
        userSelectComposite.create();
        userSelectComposite.setLayout(new GridLayout(4, false));
        userSelectComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        setControl(userSelectComposite);
    }

    @Override
    public IWizardPage getNextPage() {
        // Returning null makes this the final page, so Next is never offered.
        return null;
    }

    @Override
    public boolean isPageComplete() {
        // Always complete, so selecting entries is optional; missing users or groups entries reach
        // the service as empty lists.
        return true;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return getWizard().getPage(RemoteUserBindPage.NAME);
    }

    public String getUserNameText() {
        return this.userNameText.getText();
    }

    public String getPasswordText() {
        return this.passwordText.getText();
    }

    public String getVerifyPasswordText() {
        return this.verifyPasswordText.getText();
    }

    public String getDescriptionText() {
        return this.descriptionText.getText();
    }

    public String getEmailText() {
        return this.emailText.getText();
    }

    public String getFullNameText() {
        return this.fullNameText.getText();
    }

    public boolean getEnabled() {
        return this.enabledUserButton.getSelection();
    }

    public void onPageEnter(){
        refreshUserList();
    }

    /**
     * Rereads the wizard's config on each call, so a bind DN or search base changed on the
     * previous page takes effect at the next reload.
     */
    public void refreshUserList() {
        LdapAuthServerConfig authServer =  (((ModifyRemoteUserWizard)getWizard()).getRemoteServer());
        userSelectComposite.reloadInputs(authServer);
    }

    public void setInitialFocus() {
        this.userSelectComposite.setFocus();
    }

    public void handlePageChanging(PageChangingEvent event) {

        // Acts only on moves into this page that are still allowed, with doit true, when this
        // listener runs; a failed bind check would have vetoed the move. After reloading, the
        // buttons are refreshed.
        if (event.getTargetPage() instanceof RemoteUserSelectPage &&
            event.doit) {
            onPageEnter();
            getWizard().getContainer().updateButtons();
        }
    }
}
