package com.obmenix.isxc.usergroups.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized messages for the com.obmenix.isxc.usergroups.ui plugin.
 * 
 */
public final class Messages extends NLS {

	// Class Constants
	private static final String BUNDLE_NAME = "com.obmenix.isxc.usergroups.ui.messages";

	// Properties
	
	/**
	 * Title of the edit user dialog in the user groups viewer in the main menu bar.
	 */
	public static String configUserDialogTitle;
	/**
	 * Default message on the first page of the edit user dialog wizard in the
	 * user groups viewer in the main menu bar.
	 */
	public static String configUserDefaultMessage;
	/**
	 * Title of the User Info settings page in the edit user wizard in the user
	 * groups viewer in the main menu bar.
	 */
	public static String configUserInfoTabTitle;
	/**
	 * Title of the User Roles settings page in the edit user wizard in the user
	 * groups viewer in the main menu bar.
	 */
	public static String configUserRolesTabTitle;
	/**
	 * Title of the User Memberships settings page in the edit user wizard in
	 * the user groups viewer in the main menu bar.
	 */
	public static String configUserMembershipsTabTitle;
	/**
	 * Title of the edit group dialog in the user groups viewer in the main menu
	 * bar.
	 */
	public static String configGroupDialogTitle;
	/**
	 * Default message on the first page of the edit group dialog wizard in the
	 * user groups viewer in the main menu bar.
	 */
	public static String configGroupDefaultMessage;
	/**
	 * Title of the Group Info settings page in the edit user wizard in the user
	 * groups viewer in the main menu bar.
	 */
	public static String configGroupInfoTabTitle;
	/**
	 * Title of the Group Roles settings page in the edit user wizard in the
	 * user groups viewer in the main menu bar.
	 */
	public static String configGroupRolesTabTitle;
	/**
	 * Title of the Group Members settings page in the edit user wizard in the
	 * user groups viewer in the main menu bar.
	 */
	public static String configGroupMembersTabTitle;
	/**
	 * Title of a dialog to set device group permissions
	 */
	public static String configDeviceGroupDialogTitle;
	/**
	 * Title of the device permissions settings page in the edit user wizard
	 * while configuring users, or in the edit group wizard while configuring
	 * groups.
	 */
	public static String configDeviceGroupTitle;
	/**
	 * Default message on the device permissions settings page in the edit user
	 * wizard while configuring users, or in the edit group wizard while
	 * configuring groups.
	 */
	public static String configDeviceGroupDefaultMessage;
	/**
	 * "No Access" title to be displayed on the drop down menu for an item on
	 * the device permissions settings page of the edit user wizard while
	 * configuring users, or in the edit group wizard while configuring groups.
	 */
	public static String configDeviceGroupNoAccess;
	/**
	 * "Inherited Access" title to be displayed on the drop down menu for an
	 * item on the device permissions settings page of the edit user wizard
	 * while configuring users, or in the edit group wizard while configuring
	 * groups.
	 */
	public static String configDeviceGroupInheritedAccess;
	/**
	 * Device Personal Access column header in a table.
	 */
	public static String configDeviceGroupDevicePrivs;
	/**
	 * Surveillance Personal Access column header table.
	 */
	public static String configDeviceGroupSurveillancePrivs;
	/**
	 * All Devices label in pull down menu in a table.
	 */
	public static String configDeviceGroupAllDevicesLabel;
	/**
	 * NLS.initializeMessages fills every public static String here from the key with the same,
	 * case-sensitive name in the messages bundle. Renaming a field means renaming its key as well.
	 * A field with no key gets NLS's missing-message placeholder text, and a key with no field is
	 * reported as unused.
	 */
	public static String errorConcurrentModelChangeTitle;
	public static String errorConcurrentModelDeleteMessage;
	public static String errorConcurrentUserDeleteMessage;


	/**
	 * Hint message displayed in Edit Remote Servers Dialog
	 * "Active Directory" is the name of the product
	 */
	public static String activeDirectory;
	/**
	 * title text for list of AuthenticationServer
	 */
	public static String authenticationServers;
	/**
	 * The advice of input wrong information
	 */
	public static String bindError;
	/**
	 * The advice of bind failed
	 */
	public static String bindErrorMessage;
	/**
	 * message label for entering bindpage information
	 */
	public static String bindPageMessage;
	/**
	 * bind page password label
	 */
	public static String bindPassword;
	/**
	 * bind page user dn label
	 */
	public static String bindUserDN;
	/**
	 * label used in user groups dialog for containers from arch
	 */
	public static String containers;
	/**
	 * error text message for failed to delete authentication servers
	 */
	public static String deleteAuthenticationServerError;
	/**
	 * delete authentication servers
	 */
	public static String deleteAuthenticationServers;
	/**
	 * the confirmation information for delete the specific authentication server
	 */
	public static String deleteAuthenticationServersQuestion;
	/**
	 * Hint message displayed in the duplicate user panel in Remote Servers Dialog
	 */
	public static String duplicateUser;
	/**
	 * Add authentication server dialog title
	 */
	public static String addAuthenticationServer;
	/**
	 * Edit authentication server dialog title
	 */
	public static String editAuthenticationServerWithParam;
	/**
	 * label used in Edit user panel
	 */
	public static String fullName;
	/**
	 * label used in user groups label provider
	 */
	public static String groups;
	/**
	 * Hint message displayed in select page of Remote Servers Dialog
	 */
	public static String invalidLdapEntry;
	/**
	 * Hint message displayed in Edit Remote Servers Dialog
	 * "OpenLDAP" is the name of the product
	 */
	public static String openLdap;
	/**
	 * label used in question in remote user dialog
	 */
	public static String question;
	/**
	 * label used in user groups roles panel 
	 */
	public static String roles;
	/**
	 * label used in user groups server label
	 */
	public static String searchBase;
	/**
	 * seperator to separate entries
	 */
	public static String seperator;
	/**
	 * label used in user groups server label
	 */
	public static String serverHostname;
	/**
	 * label used in user groups server label
	 */
	public static String serverLabel;
	/**
	 * serverPage message
	 */
	public static String serverPageMessage;
	/**
	 * server port label
	 */
	public static String serverPort;
	/**
	 * label used in user groups dialog for server type
	 */
	public static String serverType;
	/**
	 * label used in user groups type column label provider
	 */
	public static String type;
	/**
	 * label used in user groups local users page
	 */
	public static String userName;
	/**
	 * label used in user groups local users page
	 */
	public static String userNameLabel;
	/**
	 * label used in user groups local users page password text box
	 */
	public static String passwordLabel;
	/**
	 * label used in user groups local users page 
	 */
	public static String users;
	/**
	 * Is this a secure connection (SSL)
	 */
	public static String userSSL;
	/**
	 * label used in user groups local users page verify password
	 */
	public static String verifyPasswordLabel;
	/**
	 * Full name label
	 */
	public static String fullNameLabel;
	/**
	 * Email address label
	 */
	public static String emailLabel;
	/**
	 * Descriptions label
	 */
	public static String descriptionLabel;
	/**
	 * Mobile/SMS number label
	 */
	public static String mobileNumberLabel;
	/**
	 * Title and Text of popup dialog for changing a user from disabled to enabled
	 */
	public static String enableUserButtonText;
	/**
	 * Edit User Wizard Title
	 */
	public static String editUserWizardTitle;

	
	/**
	 * User Info page title
	 */
	public static String userInfoSettingsPageTitle;
	/**
	 * User Info page message
	 */
	public static String userInfoSettingsPageMessage;
	/**
	 * User Info group title
	 */
	public static String userCredentialsGroupTitle;
	/**
	 * title of error dialog shown when user cannot be created
	 */
	public static String errorCreatingUserTitle;
	/**
	 * message of error dialog shown when an error occurs while creating a user
	 */
	public static String errorCreatingUserMessage;
	/**
	 * error message when passwords do not match and Ok is clicked
	 */
	public static String passwordsMustMatch;
	/**
	 * error message when password is too short and Ok is clicked
	 */
	public static String passwordTooShort;
	/**
	 * user role model name used by UserAndGroups
	 */
	public static String isxcAdminUserRole;

	/**
	 * User Roles page title
	 */
	public static String userRolesPageTitle;
	/**
	 * User Roles page message
	 */
	public static String userRolesPageMessage;

	/**
	 * User Groups page title
	 */
	public static String userGroupsPageTitle;
	/**
	 * User Groups page message
	 */
	public static String userGroupsPageMessage;
	/**
	 * Add user to group button text
	 */
	public static String addGroupButtonText;
	/**
	 * Group name label
	 */
	public static String groupNameLabel;

	/**
	 * error message when the Username field is blank and Ok is clicked
	 */
	public static String errorBlankUsername;

	/**
	 * error message when the Group name field is blank and Ok is clicked
	 */
	public static String errorBlankGroupname;
	
	/**
	 * error message when the Username field already exists and Ok is clicked
	 */
	public static String errorDuplicateUsername;
	
	/**
	 * error message when the Group name field already exists and Ok is clicked
	 */
	public static String errorDuplicateGroupname;

	/**
	 * error message when username contains spaces and ok is clicked
	 */
	public static String userNameCannotContainSpaces;
	/**
	 * error message when password contains spaces and ok is clicked
	 */
	public static String passwordCannotContainSpaces;
	/**
	 * error message when group name contains spaces and ok is clicked
	 */
	public static String groupNameCannotContainSpaces;
	/**
	 * error message when email contains invalid characters and ok is clicked
	 */
	public static String emailAddressError;
	
	/*
	 * Error message for an illegal password format
	 */
	public static String illegalPassword;
	
	/**
	 * error message when the phone number has an invalid value.
	 */
	public static String phoneNumberError;
	
	/**
	 * error message when the country code has an invalid value.
	 */
	public static String countryCodeError;
	/**
	 * Fields must stay public, static and non-final, because NLS assigns them by reflection when
	 * the class loads. A final field could not be set.
	 */
	public static String editRemoteServer;
	public static String delete;
	public static String addUserButtonText;
	public static String deleteUser;
	public static String deleteUserOk;
	public static String deleteGroup;
	public static String deleteGroupOk;
	public static String cannotDeleteGroup;
	public static String cannotDeleteGroupYoureIn;
	public static String cannotDeleteYourself;
	public static String userNamePasswordLengthError;
	public static String errorDeletingUser;
	public static String errorDeletingGroup;
	public static String usersTabLabel;
	public static String addRemoteUsersButton;
	
	/**
	 * Message for Timeout Section
	 */
	public static String ldapTimeoutLabel;
	/**
	 * Message for Timeout Section apply button
	 */
	public static String ldapTimeoutApply;
	
	/**
	 * Binding goes by name only, so the position or grouping of a field in this class has no
	 * effect on which text it receives.
	 */
	public static String selectPageMessage;
	public static String remoteServerTitle;
	public static String remoteBindTitle;
	public static String remoteSelectTitle;
	public static String disabledDecoratorLabel;
	
	/**
	 * Error Dialog title
	 */
	public static String errorDialogTitle;
	/**
	 * Error setting Remote Authentication
	 */
	public static String errorSettingRemoteAuth;
	/**
	 * Invalid Port
	 */
	public static String invalidPortError;
	/**
	 * Invalid IP or Hostname Dialog Title
	 */
	public static String invalidHostnameOrIpErrorTitle;
	/**
	 * Invalid IP or Hostname Dialog Message
	 */
	public static String invalidHostnameOrIpErrorMessage;
	/**
	 * Authentication Server Deletion Error Title
	 */
	public static String authenticationServerDeletionErrorTitle;
	/**
	 * Authentication Server Deletion Error Message
	 */
	public static String authenticationServerDeletionErrorMessage;

	
	/**
	 * Main Dialog Name
	 */
	public static String usersAndDeviceGroupAccessTitle;
	/**
	 * Main Dialog Message
	 */
	public static String usersAndDeviceGroupAccessMessage;
	/**
	 * Unassigned Access Group Name
	 */
	public static String unassignedGroupError;
	/**
	 * Remote Users Group Name
	 */
	public static String remoteusersGroupError;
	/**
	 * delimiter for multiple field names
	 */
	public static String delimiter;
	/**
	 * Unassigned text
	 */
	public static String unassigned;
	
	/**
	 * Remote Users Group Name across pages
	 */
	public static String remoteUsers;
	
	/**
	 * Administration Access Text
	 */
	public static String administrationAccess;
	/**
	 * View and Tag Access Text
	 */
	public static String viewAndTagAccess;
	/**
	 * View and Control Access Text
	 */
	public static String viewAndControlAccess;
	/**
	 * View and Tag No Tag
	 */
	public static String viewAccess;
	/**
	 * View Access to All Cameras Text
	 */
	public static String viewNoClips;
	/**
	 * View Access to No Cameras Text
	 */
	public static String viewAccessNoCameras;
	/**
	 * No Access to All Cameras Text
	 */
	public static String noAccess;

	/**
	 * Switch View title
	 */
	public static String switchViewsDialogTitle;
	/**
	 * Switch View User Question
	 */
	public static String switchViewsUserQuestion;
	/**
	 * Switch View Group Question
	 */
	public static String switchViewsGroupQuestion;
	
	/**
	 * Reading any field starts class initialization, and the static block then loads the bundle
	 * first. Callers outside this class therefore never see these fields before they are filled.
	 */
	public static String modifyDeviceGroupAccessButton;
	
	public static String editButton;
	public static String addUserToGroupContext;
	public static String deviceGroupAccessContext;
	public static String detailsActionContext;
	
	/**
	 * delete action context menu text
	 */
	public static String deleteContext;
	
	public static String editContext;
	public static String addUserContext;
	public static String addGroupContext;
	public static String personalAccess;
	public static String inheritedAccess;
	public static String userOrUserGroupNameColumnLabel;
	public static String deleteGroupWarning;
	public static String deviceGroupColumnLabel;
	public static String monitoringColumnLabel;
	public static String surveillanceColumnLabel;
	public static String allDevices;
	public static String yes;
	public static String no;
	public static String remoteUsersGroup;
	public static String unassignedUsersGroup;
	public static String userDetailsButtonName;
	public static String deviceAccessButtonName;
	
	/**
	 * Logged In User Label
	 */
	public static String loggedInUser;
	/**
	 * Label for when a user logged in
	 */
	public static String loginTime;
	/**
	 * Label for IP address user has logged in from
	 */
	public static String loginFrom;
	/**
	 * status bar label for logged in users
	 */
	public static String userLoggedInLabel;
	/**
	 * status bar laabel for connected server
	 */
	public static String connectedServerLabel;
	/**
	 * Error dialog text for when device only users try to do things they can't do.
	 */
	public static String surveillanceUserNotDeviceViewerError;
	
	/**
	 * userLoggedInLabel and connectedServerLabel above are passed through MessageFormat with the
	 * user name or server as {0}. A literal apostrophe in their text must be written as two
	 * apostrophes, or the rest of the text is treated as quoted.
	 */
	public static String remoteUserLabel;
	
	public static String localUserLabel;
	
	public static String remoteGroupLabel;
	
	public static String localGroupLabel;

	/**
	 * loggedInSSL replaces loggedInUser as the status bar tooltip when the connection uses SSL.
	 * loggedInUser is also the title of the session list dialog.
	 */
	public static String loggedInSSL;
	
	public static String userAndGroups;
	/**
	 * The caller adds the surrounding parentheses and the leading space when FIPS mode is on. The
	 * terminateSession confirm, success and failed texts below are also MessageFormat patterns
	 * taking the user name as {0}, so the same apostrophe rule applies to them.
	 */
	public static String fipsEnabled;
	
	/**
	 * Client type column header
	 */
	public static String clientType;

	/**
	 * Label for desktop client type
	 */
	public static String desktopClient;

	/**
	 * Label for web client type
	 */
	public static String webClient;

	/**
	 * Label for REST API client type
	 */
	public static String restApiClient;

	/**
	 * Terminate session button
	 */
	public static String terminateSession;

	/**
	 * Terminate session dialog title
	 */
	public static String terminateSessionTitle;

	/**
	 * Terminate session confirmation message
	 */
	public static String terminateSessionConfirm;

	/**
	 * Terminate session success message
	 */
	public static String terminateSessionSuccess;

	/**
	 * Terminate session failed message
	 */
	public static String terminateSessionFailed;

	/**
	 * Tooltip for current desktop session
	 */
	public static String terminateSessionCurrentDisabled;

	// Static Initialization Block
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Constructs a new instance of the Messages class.
	 */
	private Messages() {
		// intentionally blank private constructor since this class is not
		// intended to be instantiated
	}
}
