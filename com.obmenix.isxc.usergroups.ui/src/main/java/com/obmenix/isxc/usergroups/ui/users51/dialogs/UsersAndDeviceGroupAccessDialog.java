/*
 * Shows a resizable modal dialog with two tabs, one for user accounts and access and one for
 * authentication servers, and a lone OK button. The constructor builds the title image,
 * createDialogArea builds both composites and their tabs, and create then sets the title, message,
 * image and a fixed size. Pressing OK makes the authentication server tab apply its edits before
 * the dialog closes, and close disposes both composites and the image.
 */
package com.obmenix.isxc.usergroups.ui.users51.dialogs;

import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.composites.AuthenticationServersComposite;
import com.obmenix.isxc.usergroups.ui.users51.composites.UsersAndAccessComposite;
import com.obmenix.isxc.widgetutils.WidgetUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Dialog that holds sub composites for the access management of users and a devices. */
public class UsersAndDeviceGroupAccessDialog extends TitleAreaDialog {
    //sub composites.
    private UsersAndAccessComposite usersComp;
    private AuthenticationServersComposite authComp;

    private final ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.usergroups.ui",
            "resources/images/User Group Business24.png");
    /**
     * Owned by this dialog and disposed in close, so it must not be used after the dialog is gone.
     */
    private final Image image;
    private final boolean showDetails;

    @Override
    public boolean close() {
        usersComp.dispose();
        authComp.dispose();
        image.dispose();
        return super.close();
    }

    public UsersAndDeviceGroupAccessDialog(final Shell parentShell, final boolean showDetails) {
        super(parentShell);
        // Sets the style outright rather than adding to the inherited one, so only these flags are
        // requested.
        setShellStyle(SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.MAX);
        // The descriptor's image is only an input to the overlay and is disposed as soon as the
        // overlaid result is held in image.
        final Image tempImage = imageDesc.createImage();
        image = WidgetUtils.overlayOnTitleAreaImage(tempImage);
        tempImage.dispose();
        this.showDetails = showDetails;
    }

    @Override
    public void create() {
        // The base create builds the shell and title area first, so the title, message, image and
        // size can only be set after it returns.
        super.create();
        setTitle(Messages.usersAndDeviceGroupAccessTitle);
        setMessage(Messages.usersAndDeviceGroupAccessMessage);
        setTitleImage(image);
        // A fixed 900 by 600 size replaces the size the layout would compute.
        getShell().setSize(900, 600);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.usersAndDeviceGroupAccessTitle);
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // The base method is not called, so no Cancel button is made.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected void okPressed() {
        //update the modified data for the authentication server tab.
        authComp.updateAuthConfig();
        super.okPressed();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(parent, "com.obmenix.isxc.usergroups.ui.UsersAndDeviceGroupAccessDialogContextId");
        setHelpAvailable(true);
        // composite where the dialog starts.
        final Composite contents = new Composite(parent, SWT.NONE);
        contents.setLayout(new GridLayout(1, false));
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // tab folder used to include all thes subcmposites.
        final TabFolder tabFolder = new TabFolder(contents, SWT.FILL);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // composite that handles the user accounts.
        usersComp = new UsersAndAccessComposite(tabFolder, SWT.FILL, showDetails);

        // composite that handles the authentication servers.
        authComp = new AuthenticationServersComposite(tabFolder, SWT.FILL);

        // add to the tab folder the sub composites.
        TabItem usersTabItem = new TabItem(tabFolder, SWT.NONE);
        usersTabItem.setText(Messages.usersTabLabel);
        usersTabItem.setControl(usersComp);

        TabItem remoteServerTabItem = new TabItem(tabFolder, SWT.NONE);
        remoteServerTabItem.setText(Messages.authenticationServers);
        remoteServerTabItem.setControl(authComp);

        WidgetUtils.addTabHighlighting(parent);

        // The tab folder, not the outer contents composite, is returned as the dialog area
        // control.
        return tabFolder;
    }

}
