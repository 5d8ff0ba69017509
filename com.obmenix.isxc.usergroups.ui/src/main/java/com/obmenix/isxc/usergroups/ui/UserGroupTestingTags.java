package com.obmenix.isxc.usergroups.ui;

/**
 * Tests find widgets by these exact strings, so any change here must be matched wherever the same
 * value is searched for.
 */
public class UserGroupTestingTags {

	/** Constants that are used for the name key that is used with widgets such as text field and labels
	 * and is used while testing with the SWTBot.
	 */
	public static final String WIDGET_NAME_KEY = "name";
	
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";
	public static final String VERIFY_PASSWORD = "verify";
	public static final String FULL_NAME = "full";
	public static final String EMAIL = "email";
	public static final String DESCRIPTION = "description";
	
	public static final String GROUP_NAME = "groupname";
	
}
