/*
 * Labels Group elements with the group name and a group icon, routing both through a
 * UserAndUserGroupsDecorator; since that decorator only alters User elements, group labels come
 * back unchanged. Other elements get null text and image. The icon and decorator belong to each
 * instance and are released in dispose.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.varlib.model.usergroup.Group;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class UserGroupLabelProvider extends ColumnLabelProvider {

	private final ImageDescriptor groupImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.obmenix.isxc.usergroups.ui", "resources/images/User Group Business.png");

	private final UserAndUserGroupsDecorator decorator = new UserAndUserGroupsDecorator();

	private final Image groupImage = groupImageDescriptor.createImage();

	@Override
	public String getText(Object element) {
		return element instanceof Group ? decorator.decorateText(
				((Group) element).getName(), element) : null;
	}

	@Override
	public Image getImage(Object element) {
		Image image = null;
		if (element instanceof Group) {
			image = decorator.decorateImage(groupImage, element);
		}

		return image;
	}

	@Override
	public void dispose() {
		groupImage.dispose();
		decorator.dispose();
	}
	
}
