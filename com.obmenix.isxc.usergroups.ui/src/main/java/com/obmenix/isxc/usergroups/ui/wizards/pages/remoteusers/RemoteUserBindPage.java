/*
 * Second page of the remote-server wizard, collecting the bind DN, bind password and search base.
 * The fields are prefilled from the wizard's shared server config, and every edit asks the
 * container to refresh its buttons so isPageComplete, which needs all three fields non-empty, can
 * enable Next. verifyAndSave parses the two names as LDAP distinguished names, writes them with
 * the password into the shared config, and runs a bind test against it. It is called when moving
 * forward to the selection page and again from the wizard's performFinish.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.usergroups.model.requesters.LdapBindTestRequester;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyRemoteUserWizard;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RemoteUserBindPage
        extends ErrorMessagingWizardPage
        implements IPageChangingListener {

    public static final String NAME = "BindPage"; //$NON-NLS-1$

    private Text bindDNText;

    private Text bindPasswordText;

    private Text searchBaseText;

    /**
     * Result of the last verifyAndSave; false until one has run and passed.
     */
    private boolean bindPassed = false;

    public RemoteUserBindPage() {
        super(NAME); // $NON-NLS-1$
        setTitle(Messages.remoteBindTitle);
        setMessage(Messages.bindPageMessage);
    }

    @Override
    public void createControl(Composite parent) {
        Composite pageArea = new Composite(parent, SWT.NONE);
        pageArea.setLayout(new GridLayout(2,false));
        pageArea.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

        // The page reads the wizard's config when its controls are built, so its wizard must be a
        // ModifyRemoteUserWizard or the cast fails.
        LdapAuthServerConfig authServer =  (((ModifyRemoteUserWizard)getWizard()).getRemoteServer());

        Label bindDNLabel = new Label(pageArea, SWT.READ_ONLY);
        bindDNLabel.setLayoutData(createLabelFieldGridData());
        bindDNLabel.setText(Messages.bindUserDN);

        bindDNText = new Text(pageArea, SWT.BORDER);
        bindDNText.setLayoutData(createTextFieldGridData() );
        // The DN is held as an LdapName, so toString gives its text; a null DN leaves the field
        // empty.
        if (authServer.getBindDN() != null) {
            bindDNText.setText(authServer.getBindDN().toString());
        }
        // Refreshing the buttons re-runs isPageComplete, so Next is enabled only while all three
        // fields hold text.
        bindDNText.addModifyListener(new ModifyListener () {
            @Override
            public void modifyText(ModifyEvent e) {
                getWizard().getContainer().updateButtons();
            }
        });


        Label bindPasswordLabel = new Label(pageArea, SWT.READ_ONLY);
        bindPasswordLabel.setLayoutData(createLabelFieldGridData());
        bindPasswordLabel.setText(Messages.bindPassword);

        bindPasswordText = new Text(pageArea, SWT.BORDER | SWT.PASSWORD);
        bindPasswordText.setLayoutData(createTextFieldGridData() );
        if (authServer.getBindPassword() != null) {
            bindPasswordText.setText(authServer.getBindPassword());
        }
        bindPasswordText.addModifyListener(new ModifyListener () {
            @Override
            public void modifyText(ModifyEvent e) {
                getWizard().getContainer().updateButtons();
            }
        });


        Label searchBaseLabel = new Label(pageArea, SWT.READ_ONLY);
        searchBaseLabel.setLayoutData(createLabelFieldGridData());
        searchBaseLabel.setText(Messages.searchBase);

        searchBaseText = new Text(pageArea, SWT.BORDER);
        searchBaseText.setLayoutData(createTextFieldGridData() );
        if (authServer.getSearchBase() != null) {
            searchBaseText.setText(authServer.getSearchBase().toString());
        }
        searchBaseText.addModifyListener(new ModifyListener () {
            @Override
            public void modifyText(ModifyEvent e) {
                getWizard().getContainer().updateButtons();
            }
        });

        setControl(pageArea);
        WidgetUtils.addTabHighlighting(parent);
    }

    @Override
    public IWizardPage getNextPage() {
        // Next and Back are fixed by page name: the selection page comes after this one and the
        // server page before it.
        return getWizard().getPage(RemoteUserSelectPage.NAME);
    }

    @Override
    public boolean isPageComplete(){
        // Only emptiness is checked here; the DN syntax is checked later, by verifyAndSave.
        if(bindDNText.getText().isEmpty()==false &&
            bindPasswordText.getText().isEmpty()==false &&
            searchBaseText.getText().isEmpty()==false){
            return true;
        }
        return false ;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return getWizard().getPage(RemoteUserServerPage.NAME);
    }

    private GridData createTextFieldGridData(){
        return new GridData(SWT.FILL, SWT.CENTER, true, false);
    }

    private GridData createLabelFieldGridData(){
        return new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
    }

    public void setInitialFocus(){
        bindDNText.setFocus();
    }

    @Override
    public void handlePageChanging(PageChangingEvent event){
        // The bind check runs only for a forward move from this page to the selection page.
        // Setting doit to false vetoes that move, and moves in any other direction are left alone.
        if (event.getCurrentPage() instanceof RemoteUserBindPage &&
                event.getTargetPage() instanceof RemoteUserSelectPage) {

            event.doit = verifyAndSave();
        }
    }

    public boolean verifyAndSave(){

        // Fields are written to the shared config in order, so if the search base fails to parse,
        // the new bind DN and password are already stored.
        LdapAuthServerConfig authServer =  (((ModifyRemoteUserWizard)getWizard()).getRemoteServer());
        try {
            authServer.setBindDN(new LdapName(bindDNText.getText()));
            authServer.setBindPassword(bindPasswordText.getText());
            authServer.setSearchBase(new LdapName(searchBaseText.getText()));
            // Every config that gets this far is marked enabled and given server type 0, before
            // the bind test runs.
            authServer.setEnabled(true);
            authServer.setServerType(0);

                // The bind test uses the config just written and the host of the current server
                // connection. Its outcome is kept in bindPassed, and a failure is reported as a
                // warning.
                LdapBindTestRequester lbtr = new LdapBindTestRequester(authServer, ServerConnectionData.getInstance().getHost());
                lbtr.run();
                bindPassed = lbtr.isSuccess();
                if (!bindPassed) {
                    MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
                                               Messages.bindError,
                                               Messages.bindErrorMessage);
                }


        } catch (InvalidNameException e) {
            // A DN that LdapName rejects counts as a failed bind, and the bind test is not run.
            bindPassed = false;
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
                    Messages.bindError,
                    Messages.invalidLdapEntry);
        }

        // The value returned here is the same one isBindPassed reports until the next call.
        return bindPassed;
    }

    public boolean isBindPassed(){
        return bindPassed;
    }

}
