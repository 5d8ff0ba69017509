// Stand-in for the product's base class of status line actions.
package com.obmenix.isxc.widgetutils.statusbar;

import org.eclipse.jface.action.Action;

public abstract class StatusBarAction extends Action {

	/** Called by the status line when the action's text should be brought up to date. */
	protected abstract void updateText();
}
