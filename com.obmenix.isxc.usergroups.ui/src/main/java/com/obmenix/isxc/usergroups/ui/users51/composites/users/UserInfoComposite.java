/*
 * Builds the user edit form: credentials, contact fields, role checkboxes and an enabled checkbox,
 * all pre-filled from the given user. For local users, modify listeners validate each field as it
 * changes. Each check sets or clears an error under its own key in the owning UserDialog, then
 * recomputes whether OK is enabled. Remote users get no password fields, have username and full
 * name disabled, and get no validation. The SMA read-write role button drives the read-only one:
 * while read-write is selected, read-only is forced on and greyed out. Callers read the edited
 * values back through the public getters.
 */
package com.obmenix.isxc.usergroups.ui.users51.composites.users;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.users51.RoleItemsModel;
import com.obmenix.isxc.usergroups.ui.users51.dialogs.UserDialog;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.varlib.model.security.Role;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.RemoteUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class UserInfoComposite extends Composite {

	private static final String EMPTY = "";

	// Instance fields
	private final Text username;
	/**
	 * Not final because they are created only for non-remote users; for a RemoteUser they stay
	 * null, so any use must first rule that case out.
	 */
	private Text password;
	private Text verifyPassword;
	private final Text fullname;
	private final Text email;
	private final Text description;
	private final Text mobilePhoneNumber;
	private final Text mobilePhoneCountryCode;
	private final Button enabledUserButton;
	/**
	 * One button per ordered display role, filled by addRoleButtons; lookups by Role rely on Role
	 * equality and hashing.
	 */
	private final Map<Role, Button> buttonRoleMap = new HashMap<Role, Button>();
	/**
	 * Resolved by name in the constructor; they stay null if the SMA family has no role with the
	 * matching name.
	 */
	private Role ccmAdminRole;
	private Role ccmViewerRole;

	private final User user;

	private final IRolesService rolesService;
	private final IUserAndUserGroupsService userAndGroupsService;

	private static final String ROLE_SMA_READ_ONLY_STR = "ROLE_SMA_READONLY";
  	private static final String ROLE_SMA_READ_WRITE_STR = "ROLE_SMA_READWRITE";
  	private static final String ROLE_SMA_FAMILY_STR = "ROLE_SMA";

  	private final boolean isNew;

	private static final String ERROR_PASSWORDS_MUST_MATCH	= Messages.passwordsMustMatch;
	private static final String ERROR_BLANK_USER_NAME = Messages.errorBlankUsername;
	private static final String ERROR_DUPLICATE_USER_NAME = Messages.errorDuplicateUsername;
	private static final String ERROR_SPACES_IN_USER_NAME = Messages.userNameCannotContainSpaces;
	private static final String ERROR_PASSWORD_SHORT = Messages.passwordTooShort;
	private static final String ERROR_SPACES_IN_PASSWORD = Messages.passwordCannotContainSpaces;
	private static final String EMAIL_FORMAT_ERROR = Messages.emailAddressError;
	private static final String PHONE_FORMAT_ERROR = Messages.phoneNumberError;
	private static final String COUNTRY_CODE_FORMAT_ERROR = Messages.countryCodeError;

	/**
	 * Keys passed to dialog.setError and removeError, so several errors can be shown at once and
	 * each one clears on its own.
	 */
	private static final String PASSWORD_TOO_SHORT_ID = "passwordTooShortError";
	private static final String PASSWORDS_DONT_MATCH_ID = "passwordsDontMatch";
	private static final String BLANK_USERNAME_ID = "userNameCannotBeBlank";
	private static final String DUPLICATE_USERNAME_ID = "userNameMustBeUnique";
	private static final String USERNAME_ILLEGAL_CHAR_ID = "userNameContainsIllegalChars";
	private static final String PASSWORD_ILLEGAL_CHAR_ID = "passwordContainsIllegalChars";
	private static final String EMAIL_INVALID = "invalidEmail";
	private static final String PHONE_INVALID = "invalidPhone";
	private static final String COUNTRY_CODE_INVALID = "invalidCC";

	private static final String SPACE = " ";
	private static final String DEFAULT_PHONE_NUMBER = "";
	/**
	 * Placeholder shown in both password fields for existing users; getPassword maps it back to
	 * the stored password.
	 */
	private static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD";
	private static final int USERNAME_PASSWORD_CHAR_LIMIT = 32;
	private static final int FULL_NAME_EMAIL_CHAR_LIMIT = 100;
	private static final int DESCRIPTION_CHAR_LIMIT = 250;
	/**
	 * A two-character password sets the too-short error, and three characters clear it.
	 */
	private static final int MIN_PASSWORD_LENGTH = 3;

	private final UserDialog dialog;

	public UserInfoComposite(Composite parent, int style, User user, UserDialog dialog, boolean isNew) {
		super(parent,style);

		rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);
		userAndGroupsService = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
		// If several roles match the same name, the last one in the list wins.
		List<Role> roles = rolesService.getRolesInFamily(ROLE_SMA_FAMILY_STR);

		for(Role role : roles) {
			if(role.getFamily().equals(ROLE_SMA_FAMILY_STR) && role.getName().equals(ROLE_SMA_READ_ONLY_STR)) {
				ccmViewerRole = role;
			}

			if(role.getFamily().equals(ROLE_SMA_FAMILY_STR) && role.getName().equals(ROLE_SMA_READ_WRITE_STR)) {
				ccmAdminRole = role;
			}
		}

		this.user  = user;
		this.dialog = dialog;
		this.isNew = isNew;

		setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
		setLayout(new GridLayout(1, false));

		final Group credentialsGroup = new Group(this,SWT.SHADOW_IN);
		credentialsGroup.setLayout(new GridLayout(2, false));
		credentialsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		credentialsGroup.setText(Messages.userCredentialsGroupTitle);

		Label usernameLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		usernameLabel.setText(Messages.userNameLabel);

		username = new Text(credentialsGroup, SWT.BORDER);
		username.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		username.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);

		// Password and verify-password widgets exist only for non-remote users.
		if(!(user instanceof RemoteUser)) {
			Label passwordLabel = new Label(credentialsGroup, SWT.READ_ONLY);
			passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			passwordLabel.setText(Messages.passwordLabel);

			password = new Text(credentialsGroup, SWT.BORDER);
			password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			password.setEchoChar('*');
			password.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);

			Label verifyPasswordLabel = new Label(credentialsGroup, SWT.READ_ONLY);
			verifyPasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			verifyPasswordLabel.setText(Messages.verifyPasswordLabel);

			verifyPassword = new Text(credentialsGroup, SWT.BORDER);
			verifyPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			verifyPassword.setEchoChar('*');
			verifyPassword.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);
		}

		Label fullnameLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		fullnameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fullnameLabel.setText(Messages.fullNameLabel);

		fullname = new Text(credentialsGroup, SWT.BORDER);
		fullname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fullname.setTextLimit(FULL_NAME_EMAIL_CHAR_LIMIT);

		final Label emailLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		emailLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		emailLabel.setText(Messages.emailLabel);

		email = new Text(credentialsGroup, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		email.setTextLimit(FULL_NAME_EMAIL_CHAR_LIMIT);

		Label descriptionLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		descriptionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		descriptionLabel.setText(Messages.descriptionLabel);

		description = new Text(credentialsGroup, SWT.BORDER);
		description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		description.setTextLimit(DESCRIPTION_CHAR_LIMIT);

		// The phone row spans both columns of the credentials grid; zero margin keeps its label
		// aligned with the labels above.
		final Composite phoneComp = new Composite(credentialsGroup, SWT.NONE);
		phoneComp.setLayout(new GridLayout(3,false));
		phoneComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		((GridData)phoneComp.getLayoutData()).horizontalSpan = 2;
		((GridLayout)phoneComp.getLayout()).marginWidth = 0;

		final Label mobileNumberLabel = new Label(phoneComp, SWT.READ_ONLY);
		mobileNumberLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		mobileNumberLabel.setText(Messages.mobileNumberLabel);

		mobilePhoneCountryCode = new Text(phoneComp, SWT.BORDER);
		mobilePhoneCountryCode.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		((GridData)mobilePhoneCountryCode.getLayoutData()).widthHint = 40;
		mobilePhoneCountryCode.setTextLimit(5);

		mobilePhoneNumber = new Text(phoneComp, SWT.BORDER);
		mobilePhoneNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mobilePhoneNumber.setTextLimit(DESCRIPTION_CHAR_LIMIT);

		final Group rolesGroup = new Group(this,SWT.SHADOW_IN);
		rolesGroup.setLayout(new GridLayout(1, false));
		rolesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		rolesGroup.setText(Messages.configUserRolesTabTitle);

		enabledUserButton = new Button(this, SWT.CHECK);
		enabledUserButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		enabledUserButton.setText(Messages.enableUserButtonText);

		// Must run after the SMA roles are resolved, since its listener and pre-selection compare
		// against them.
		addRoleButtons(rolesGroup);

		// Runs before addErrorChecking, so filling the fields fires no validation listeners and
		// shows no errors for the initial values.
		setUser();

		if(user instanceof RemoteUser) {
			username.setEnabled(false);
			fullname.setEnabled(false);
		}
		else {
			addErrorChecking();
		}

		// Disable checkbox for enabling current user
		if (user.equals(ServerConnectionData.getInstance().getUser()))
			enabledUserButton.setEnabled(false);
	}

	/**
	 * Two passes: the first creates every button and fills the map, and the second selects the
	 * user's roles. The second pass needs the complete map, because the read-write case looks up
	 * the read-only button, which may come later in the order.
	 */
	private void addRoleButtons(Composite parent) {
		final List<Role> roles = RoleItemsModel.getOrderedDisplayRoles();
		for(final Role role : roles) {
			final Button button = new Button(parent, SWT.CHECK);
			button.setText(rolesService.getDisplayString(role.getFamily(), role.getName()));
			if(role.equals(ccmAdminRole)) {
				button.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {};

					@Override
					public void widgetSelected(SelectionEvent e) {
						Button ccmViewerButton = buttonRoleMap.get(ccmViewerRole);
						ccmViewerButton.setSelection(button.getSelection());
						ccmViewerButton.setEnabled(!button.getSelection());
					}
				});
			}
			buttonRoleMap.put(role, button);
		}

		for(final Role role : roles) {
			Button button = buttonRoleMap.get(role);
			if(user.getRoles().contains(role)) {
				button.setSelection(true);

				if(role.equals(ccmAdminRole)) {
					Button ccmViewerButton = buttonRoleMap.get(ccmViewerRole);
					ccmViewerButton.setSelection(button.getSelection());
					ccmViewerButton.setEnabled(!button.getSelection());
				}
			}
		}
	}

	private void setUser() {
		username.setText(user.getUsername() != null ? user.getUsername() : EMPTY);

		fullname.setText(user.getFullName() != null ? user.getFullName() : EMPTY);

		email.setText(user.getEmailAddress() != null ? user.getEmailAddress() : EMPTY);

		description.setText(user.getDescription() != null ? user.getDescription() : EMPTY);

		// Existing local users get the placeholder in both fields, so the fields match and pass
		// the length checks without showing the real password.
		if(!(user instanceof RemoteUser) && !isNew) {
			//always show default password for
			//existing users
			password.setText(DEFAULT_PASSWORD);
			verifyPassword.setText(DEFAULT_PASSWORD);
		}

		mobilePhoneNumber.setText(user.getPhoneNumber() != null ? user.getPhoneNumber() : EMPTY);

		// Falls back to "+1" when the user has no country code.
		mobilePhoneCountryCode.setText(user.getPhoneCountryCode() != null ?
				user.getPhoneCountryCode() : "+1");

		enabledUserButton.setSelection(user.isEnabled());
	}

	/**
	 * Each listener ends by recomputing the OK button, so the button tracks required-field
	 * presence after every edit.
	 */
	private void addErrorChecking() {
		username.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				verifyUserNameText();
				dialog.enableOkButton(hasAllRequiredData());
			}
		});

		password.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				verifyPasswordText();
				dialog.enableOkButton(hasAllRequiredData());
			}
		});

		verifyPassword.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				verifyPasswordText();
				dialog.enableOkButton(hasAllRequiredData());
			}
		});

		email.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty email is allowed; the error is set only for non-empty text that fails
				// checkEmail.
				if(!WidgetUtils.checkEmail(email.getText())
						&& !email.getText().isEmpty()) {
					dialog.setError(EMAIL_INVALID, EMAIL_FORMAT_ERROR);
				}
				else {
					dialog.removeError(EMAIL_INVALID);
				}
				dialog.enableOkButton(hasAllRequiredData());
			}
		});

		mobilePhoneNumber.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				phoneErrorChecking();
			}
		});

		mobilePhoneCountryCode.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				countryCodeErrorChecking();
			}
		});
	}

	/**
	 * As with email, an empty number clears the error; only non-empty text that fails the format
	 * check sets it.
	 */
	private void phoneErrorChecking() {
		if(!WidgetUtils.checkPhoneNumber(mobilePhoneNumber.getText())
				&& !mobilePhoneNumber.getText().isEmpty()) {
			dialog.setError(PHONE_INVALID, PHONE_FORMAT_ERROR);
		}
		else {
			dialog.removeError(PHONE_INVALID);
		}
		dialog.enableOkButton(hasAllRequiredData());
	}

	private void countryCodeErrorChecking() {
		if(!WidgetUtils.checkCountryCode(mobilePhoneCountryCode.getText())
				&& !mobilePhoneCountryCode.getText().isEmpty()) {
			dialog.setError(COUNTRY_CODE_INVALID, COUNTRY_CODE_FORMAT_ERROR);
		}
		else {
			dialog.removeError(COUNTRY_CODE_INVALID);
		}
		dialog.enableOkButton(hasAllRequiredData());
	}

	public String getUsername() {
		return username.getText();
	}

	/**
	 * Returns the user's stored password while the field still holds the placeholder, and the
	 * typed text otherwise.
	 */
	public String getPassword() {
		if(DEFAULT_PASSWORD.equals(password.getText())) {
			return user.getPassword();
		}
		return password.getText();
	}

	public String getFullname() {
		return fullname.getText();
	}

	public String getEmail() {
		return email.getText();
	}

	public String getPhoneNumberCountryCode() {
		return mobilePhoneCountryCode.getText();
	}

	public String getPhoneNumber() {
		if(!DEFAULT_PHONE_NUMBER.equals(mobilePhoneNumber.getText())) {
			return mobilePhoneNumber.getText();
		}
		return DEFAULT_PHONE_NUMBER;
	}

	public String getDescription() {
		return description.getText();
	}

	public boolean getEnabledUserButton() {
		return enabledUserButton.getSelection();
	}

	/**
	 * Always contains Role.ROLE_NBC_USER, then adds the selected display roles in order, stopping
	 * after a selected ROLE_NBC_ADMIN. Example: order [X, NBC_ADMIN, Y] with all selected gives
	 * {NBC_USER, X, NBC_ADMIN}.
	 */
	public Set<Role> getRoles() {
		final Set<Role> roles = new HashSet<Role>();
		roles.add(Role.ROLE_NBC_USER);
		final List<Role> buttonRoles = RoleItemsModel.getOrderedDisplayRoles();
		for(final Role role : buttonRoles) {
			final Button button = buttonRoleMap.get(role);
			if(!button.getSelection()) {
				continue;
			}
			roles.add(role);
			if(Role.ROLE_NBC_ADMIN.equals(role)) {
				break;
			}
		}
		return roles;

	}

	/**
	 * Three independent checks, each setting or clearing its own error key.
	 */
	private void verifyUserNameText() {
		if(username.getText().equals(EMPTY)) {
			dialog.setError(BLANK_USERNAME_ID, ERROR_BLANK_USER_NAME);
		}
		else {
			dialog.removeError(BLANK_USERNAME_ID);
		}

		// Keeping the user's current name skips the uniqueness lookup, so an existing user is not
		// flagged as a duplicate of itself.
		if(!username.getText().equals(user.getUsername())
				&& !userAndGroupsService.isUniqueUsername(username.getText())) {
			dialog.setError(DUPLICATE_USERNAME_ID, ERROR_DUPLICATE_USER_NAME);
		}
		else {
			dialog.removeError(DUPLICATE_USERNAME_ID);
		}

		if(username.getText().contains(SPACE)) {
			dialog.setError(USERNAME_ILLEGAL_CHAR_ID, ERROR_SPACES_IN_USER_NAME);
		}
		else {
			dialog.removeError(USERNAME_ILLEGAL_CHAR_ID);
		}
	}


	/**
	 * Both password fields call this, since whether they match depends on each of them; the length
	 * and space checks look only at the first field.
	 */
	public void verifyPasswordText() {
		if(password.getText().length() < MIN_PASSWORD_LENGTH) {
			dialog.setError(PASSWORD_TOO_SHORT_ID, ERROR_PASSWORD_SHORT);
		}
		else {
			dialog.removeError(PASSWORD_TOO_SHORT_ID);
		}

		if(password.getText().equals(verifyPassword.getText())) {
			dialog.removeError(PASSWORDS_DONT_MATCH_ID);
		}
		else {
			dialog.setError(PASSWORDS_DONT_MATCH_ID, ERROR_PASSWORDS_MUST_MATCH);
		}

		if(password.getText().contains(SPACE)) {
			dialog.setError(PASSWORD_ILLEGAL_CHAR_ID, ERROR_SPACES_IN_PASSWORD);
		}
		else {
			dialog.removeError(PASSWORD_ILLEGAL_CHAR_ID);
		}
	}

	/**
	 * Checks only that the required fields are non-empty; format errors are reported separately
	 * through the dialog's error keys.
	 */
	public boolean hasAllRequiredData() {
		boolean hasAllData = username.getText().length() > 0;
		if(!(user instanceof RemoteUser)) {
			hasAllData = hasAllData && password.getText().length() > 0
							&& verifyPassword.getText().length() > 0;
		}
		return hasAllData;
	}
}
