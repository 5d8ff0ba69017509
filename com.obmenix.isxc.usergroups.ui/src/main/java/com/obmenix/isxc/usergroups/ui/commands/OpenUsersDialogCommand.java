/*
 * Handles a workbench command by opening the users and device group access dialog on the active
 * shell, passing the command's showDetails parameter as a flag.
 */
package com.obmenix.isxc.usergroups.ui.commands;

import com.obmenix.isxc.usergroups.ui.users51.dialogs.UsersAndDeviceGroupAccessDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenUsersDialogCommand extends AbstractHandler
{
	private static final String SHOW_DETAILS = "showDetails";
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute( ExecutionEvent event ) throws ExecutionException
	{
		// The comparison is exact and case-sensitive, so a value such as "True" or "yes" gives
		// false.
		boolean showDetails = event.getParameter(SHOW_DETAILS).equals("true");

		UsersAndDeviceGroupAccessDialog dialog = new UsersAndDeviceGroupAccessDialog( HandlerUtil.getActiveShell(event), showDetails );
		dialog.open();
		
		return null;
		
	}

}
