/*
 * Decorates user labels for disabled users: the text gets a localized disabled suffix and the
 * image is swapped for a grayed copy held in a cache. Elements that are not User, and users that
 * are enabled, pass through with text and image unchanged. The cached copies belong to this
 * decorator and are released only in dispose, so the owner must call dispose once it stops using
 * the images.
 */
package com.obmenix.isxc.usergroups.ui.labelproviders;

import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.varlib.model.usergroup.User;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class UserAndUserGroupsDecorator implements ILabelDecorator {

	public static final int SCALE_Y = 16;
	public static final int SCALE_X = 9;
	/**
	 * Images this decorator created, keyed by decoration kind; the map owns them until dispose.
	 */
	private final Map<String, Image> decoratedImages = new HashMap<String, Image>();

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	/**
	 * Disposes each cached image not already disposed, but keeps the map entries, so images
	 * returned earlier must not be drawn after this call.
	 */
	@Override
	public void dispose() {
		for (Image decoratedImage : decoratedImages.values()) {
			if (!decoratedImage.isDisposed())
				decoratedImage.dispose();
		}
	}

	@Override
	public Image decorateImage(Image image, Object element) {
		Image result = image;
		if (element instanceof User) {
			final User user = (User) element;
			if (!user.isEnabled()) {
				// disabled users share one cached disabled-style copy of the image
				final String key = "disabled_user";
				if (decoratedImages.get(key) == null) {
					// IMAGE_DISABLE makes a disabled-looking copy. The cache key ignores the source
					// image, so the first image seen defines the copy for all later disabled
					// users.
					decoratedImages.put(key, new Image(Display.getDefault(), result, SWT.IMAGE_DISABLE));
				}
				
				result = decoratedImages.get(key);
			}
		}
		
		return result;
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means a property change on an element never marks its label as stale for
		// this decorator.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public String decorateText(String text, Object element) {
		String result = text;
		if (element instanceof User) {
			final User user = (User) element;
			if (!user.isEnabled()) {
				// For example, enabled-false user text "admin" becomes "admin (" plus
				// Messages.disabledDecoratorLabel plus ")"; a null text would become "null (...)"
				// through string concatenation.
				result += " (" + Messages.disabledDecoratorLabel + ")";
			}
		}
		
		return result;
	}

}
