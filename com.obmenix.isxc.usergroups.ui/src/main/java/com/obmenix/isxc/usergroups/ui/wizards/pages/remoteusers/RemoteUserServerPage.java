/*
 * Builds a form for one LDAP server: display label, host name, server type, port and SSL flag,
 * prefilled from the server config that the wizard supplies. Each text edit asks the wizard
 * container to recompute its buttons, which calls isPageComplete; port edits also run verifyPort,
 * which records or clears a single error entry. When the page is leaving and this object is
 * registered as the page-changing listener, verifyAndSave checks that the host answers on the
 * port. On success it writes label, type and resolved host back into the shared config; otherwise
 * it warns and vetoes the page change.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers;

import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.wizards.ModifyRemoteUserWizard;
import com.obmenix.isxc.util.Host;
import com.obmenix.isxc.util.HostUtils;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 *  This page handles setting up an LDAP server configuration
 *
 */
public class RemoteUserServerPage extends ErrorMessagingWizardPage
  implements IPageChangingListener {

  /**
   * Port shown when the config has no host yet.
   */
  private static final int DEFAULT_LDAP_PORT = 389;

  public static final String NAME = "createNewUserInfoPage"; //$NON-NLS-1$
  public static final String INVALID_PORT = "invalidPort";
  private Text serverNameText;
  private Text serverHostNameText;
  private Text serverPortText;

  /**
   * Read from the wizard in createControl; verifyAndSave writes the label, LDAP type and resolved
   * host back into this same object.
   */
  public LdapAuthServerConfig authServer;
  private Button serverSSLCheck;
  private Combo serverTypeCombo;

  public RemoteUserServerPage() {
    super(NAME);
    setTitle(Messages.remoteServerTitle);
    setMessage(Messages.serverPageMessage);
  }

  @Override
  public void createControl(Composite parent) {

    // The config is read when controls are built, so the fields start with its current label,
    // host, type, port and SSL values.
    authServer = ((ModifyRemoteUserWizard) getWizard()).getRemoteServer();

    Composite pageArea = new Composite(parent, SWT.NONE);
    // Two columns: each label goes left and its input right, so the creation order below sets the
    // row order.
    pageArea.setLayout(new GridLayout(2, false));
    pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    Label serverName = new Label(pageArea, SWT.READ_ONLY);
    serverName.setLayoutData(createLabelFieldGridData());
    serverName.setText(Messages.serverLabel);

    serverNameText = new Text(pageArea, SWT.BORDER);
    serverNameText.setLayoutData(createTextFieldGridData());
    serverNameText.setText(authServer.getLabel());
    serverNameText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // Makes the container call isPageComplete again, so the Next and Finish buttons follow the
        // typed text.
        getWizard().getContainer().updateButtons();
      }
    });



    Label serverHostName = new Label(pageArea, SWT.READ_ONLY);
    serverHostName.setLayoutData(createLabelFieldGridData());
    serverHostName.setText(Messages.serverHostname);

    serverHostNameText = new Text(pageArea, SWT.BORDER);
    serverHostNameText.setLayoutData(createTextFieldGridData());
    if (authServer.getHost() != null) {
      serverHostNameText.setText(authServer.getHost().getHostString());
    }
    serverHostNameText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        getWizard().getContainer().updateButtons();
      }
    });

    Label serverType = new Label(pageArea, SWT.READ_ONLY);
    serverType.setLayoutData(createLabelFieldGridData());
    serverType.setText(Messages.serverType);

    serverTypeCombo = new Combo(pageArea, SWT.READ_ONLY | SWT.DROP_DOWN);
    serverTypeCombo.setLayoutData(createTextFieldGridData());
    serverTypeCombo.add(Messages.openLdap);
    serverTypeCombo.add(Messages.activeDirectory);
    // The combo index doubles as the LDAP type number: 0 is the first item added, 1 the second.
    serverTypeCombo.select(authServer.getLdapType());

    Label serverPort = new Label(pageArea, SWT.READ_ONLY);
    serverPort.setLayoutData(createLabelFieldGridData());
    serverPort.setText(Messages.serverPort);

    serverPortText = new Text(pageArea, SWT.BORDER);
    serverPortText.setLayoutData(createTextFieldGridData());
    // An existing host supplies the port; a new server gets 389.
    if (authServer.getHost() != null) {
      serverPortText.setText(String.valueOf(authServer.getHost().getPort()));
    } else {
      serverPortText.setText(String.valueOf(DEFAULT_LDAP_PORT));
    }
    serverPortText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // The error entry is updated before the buttons are recomputed.
        verifyPort(serverPortText.getText());
        getWizard().getContainer().updateButtons();
      }
    });

    Label serverSSL = new Label(pageArea, SWT.READ_ONLY);
    serverSSL.setLayoutData(createLabelFieldGridData());
    serverSSL.setText(Messages.userSSL);

    serverSSLCheck = new Button(pageArea, SWT.CHECK);
    serverSSLCheck.setLayoutData(createTextFieldGridData());
    if (authServer.getHost() != null) {
      serverSSLCheck.setSelection(authServer.getHost().isSSL());
    }

    setControl(pageArea);
    WidgetUtils.addTabHighlighting(parent);
  }

  /**
   * Returns true only for an integer in 1..65535 that is not one of the listed ports. It also adds
   * or removes the error under INVALID_PORT, so at most one port error is listed. For example,
   * "8389" is valid and clears the error, "443" adds it, and "abc" or "" throws
   * NumberFormatException and adds it.
   */
  private boolean verifyPort(String portString) {
    boolean valid = false;
    try {
      int port = Integer.parseInt(portString);
      if (port < 1 || port > 65535 || port == 20 || port == 21 || port == 22 || port == 23
          || port == 25 || port == 80 || port == 123 || port == 161 || port == 162 || port == 443) {
        getErrorList().addError(INVALID_PORT, Messages.invalidPortError);
      } else {
        getErrorList().removeError(INVALID_PORT);
        valid = true;
      }
    } catch (NumberFormatException nfe) {
      getErrorList().addError(INVALID_PORT, Messages.invalidPortError);
    }
    return valid;
  }

  @Override
  public IWizardPage getNextPage() {
    // Next always leads to the bind page, whatever was entered.
    return getWizard().getPage(RemoteUserBindPage.NAME);
  }

  @Override
  public boolean isPageComplete() {
    // Name, host and port must be non-empty and the port must pass verifyPort; because verifyPort
    // runs here, every check also refreshes the port error entry.
    if (serverNameText.getText().isEmpty() || serverHostNameText.getText().isEmpty()
        || serverPortText.getText().isEmpty() || !verifyPort(serverPortText.getText())) {
      return false;
    }
    return true;
  }

  @Override
  public IWizardPage getPreviousPage() {
    // No previous page, so Back is never offered from here.
    return null;
  }

  private GridData createTextFieldGridData() {
    return new GridData(SWT.FILL, SWT.CENTER, true, false);
  }

  private GridData createLabelFieldGridData() {
    return new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
  }

  @Override
  public void setInitialFocus() {
    serverNameText.setFocus();
  }

  @Override
  public void handlePageChanging(PageChangingEvent event) {
    // Only acts when this page is the one being left; doit set to false keeps the wizard on this
    // page.
    if (event.getCurrentPage() instanceof RemoteUserServerPage) {
      event.doit = verifyAndSave();
    }
  }

  /**
   * Writes to authServer only when the host answers on the entered port and SSL choice; the host
   * object comes from HostUtils.resolve. Returns whether the page may be left.
   */
  public boolean verifyAndSave() {
    Host host = null;
    if (HostUtils.isHostPingable(serverHostNameText.getText(),
        Integer.parseInt(serverPortText.getText()))) {
      host = HostUtils.resolve(serverHostNameText.getText(),
          Integer.parseInt(serverPortText.getText()), serverSSLCheck.getSelection());

      authServer.setLabel(serverNameText.getText());
      // -1 means nothing is selected, which falls back to type 0, the first combo entry.
      int serverType = serverTypeCombo.getSelectionIndex();
      if (serverType == -1) {
        serverType = 0;
      }
      authServer.setLdapType(serverType);
      authServer.setHost(host);
      return true;
    }
    // The config stays unchanged when the host does not answer; the warning is shown on the active
    // shell.
    MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
        Messages.invalidHostnameOrIpErrorTitle, Messages.invalidHostnameOrIpErrorMessage);

    return false;
  }

}
