/*
 * Labels User elements with the username and a user icon, both passed through a
 * UserAndUserGroupsDecorator so that disabled users get a suffixed name and a grayed icon. Other
 * elements get null text and image. dispose releases the icon and the decorator's cached grayed
 * copy, so the viewer must call it when done.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.varlib.model.usergroup.User;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class UserNameLabelProvider extends ColumnLabelProvider {
	private final ImageDescriptor userImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.obmenix.isxc.usergroups.ui", "resources/images/User Business Female.png");

	private final UserAndUserGroupsDecorator decorator = new UserAndUserGroupsDecorator();

	private final Image userImage = userImageDescriptor.createImage();

	@Override
	public String getText(Object element) {
		return element instanceof User ? decorator.decorateText(((User) element).getUsername(), element) : null;
	}

	@Override
	public Image getImage(Object element) {
		Image image = null;
		if (element instanceof User) {
			image = decorator.decorateImage(userImage, element);
		}

		return image;
	}

	@Override
	public void dispose() {
		userImage.dispose();
		decorator.dispose();
	}
}
