/*
 * Collects a user's credentials and profile on the first wizard page: name, password with
 * confirmation, full name, email, description, mobile number and an enabled flag. createControl
 * fills each field from the User given to the constructor, and modify listeners on the name and
 * password fields run checks that add or remove keyed entries in the inherited error list.
 * isPageComplete combines those errors with a non-blank check, except that LDAP remote users
 * always count as complete. The wizard reads results through the getters once createControl has
 * built the widgets; Next leads to the roles page.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.users;

import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.UserGroupTestingTags;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.LdapRemoteUser;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class UserInfoPage extends ErrorMessagingWizardPage {
	private final static String SPACE = " "; //$NON-NLS-1$
	
	/**
	 * Applied both as the text limit of the name and password widgets and in the length checks of
	 * the verify methods.
	 */
	private final static int USERNAME_PASSWORD_CHAR_LIMIT = 32;
	private final static int FULL_NAME_EMAIL_CHAR_LIMIT   =  100;
	private final static int DESCRIPTION_CHAR_LIMIT       =  250;
	
	public final static String NAME = "createNewUserInfoPage"; //$NON-NLS-1$
	
	// Keys used in the error list.
	public final static String PASSWORD_TOO_SHORT_ID         = "passwordTooShortError"; //$NON-NLS-1$
	public final static String PASSWORDS_DONT_MATCH_ID       = "passwordsDontMatch"; //$NON-NLS-1$
	public final static String BLANK_USERNAME_ID             = "userNameCannotBeBlank"; //$NON-NLS-1$
	public final static String DUPLICATE_USERNAME_ID         = "userNameMustBeUnique"; //$NON-NLS-1$
	public final static String USERNAME_ILLEGAL_CHAR_ID      = "userNameContainsIllegalChars"; //$NON-NLS-1$
	public final static String PASSWORD_ILLEGAL_CHAR_ID      = "passwordContainsIllegalChars"; //$NON-NLS-1$
	/**
	 * Never used alone: the verify methods append the widget's WIDGET_NAME_TAG data, so the name
	 * and password fields each get their own length-error key.
	 */
	public final static String USERNAME_PASSWORD_LENGTH_ID   = "32CharacterLimit"; //$NON-NLS-1$
	
	/** Used when several character limits are required */
	public final static String WIDGET_NAME_TAG               = "name";  //$NON-NLS-1$
	
	private Text userNameText;
	
	private Text passwordText;
	private Text verifyPasswordText;
	
	private Text fullNameText;
	private Text emailText;
	private Text descriptionText;
	private Text mobilePhoneNumber;
	
	private Button enabledUserButton;
	/**
	 * The user being created or edited; its values seed the fields, and its username exempts
	 * itself from the uniqueness check.
	 */
	private final User user;
	
	private final IUserAndUserGroupsService userAndUserGroupsModel;
	
	@Override
	public void dispose() {
		// Each of these widget fields is assigned only in createControl, so these calls rely on it
		// having run.
		userNameText.dispose();
		passwordText.dispose();
		verifyPasswordText.dispose();
		fullNameText.dispose();
		emailText.dispose();
		descriptionText.dispose();
		enabledUserButton.dispose();
		mobilePhoneNumber.dispose();
		super.dispose();
	}
	
	public UserInfoPage(User user) {
		super(NAME);
		this.user = user;
		
		setTitle(Messages.userInfoSettingsPageTitle); 
		setMessage(Messages.userInfoSettingsPageMessage); 
		// Looked up once here; verifyUserNameText asks it whether a typed name is already taken.
		userAndUserGroupsModel = PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite pageArea = new Composite(parent, SWT.NONE);
		
		pageArea.setLayout(new GridLayout(1, false));
		pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Group credentialsGroup = new Group(pageArea, SWT.NONE);
		credentialsGroup.setLayout(new GridLayout(2, false));
		credentialsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		credentialsGroup.setText(Messages.userCredentialsGroupTitle); 
		
		Label userNameLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		userNameLabel.setLayoutData(createLabelFieldGridData());
		userNameLabel.setText(Messages.userNameLabel); 
		
		userNameText = new Text(credentialsGroup, SWT.BORDER); 
		userNameText.setLayoutData(createTextFieldGridData());
		// The modify listener is attached after this initial text is set, so the seeded username
		// is not validated until the user edits it.
		userNameText.setText(user.getUsername());
		userNameText.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);
		userNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				verifyUserNameText();
			}
		});
		// The tag stored here also becomes the suffix of this field's length-error key in
		// verifyUserNameText.
		userNameText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.USER_NAME);
		
		Label passwordLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		passwordLabel.setLayoutData(createLabelFieldGridData());
		passwordLabel.setText(Messages.passwordLabel); 
		
		passwordText = new Text(credentialsGroup, SWT.BORDER); 
		passwordText.setLayoutData(createTextFieldGridData());
		passwordText.setEchoChar('*');
		// Text comes from extractPassword, so an LDAP remote user sees a fixed literal rather than
		// a stored password.
		passwordText.setText(extractPassword());
		passwordText.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				verifyPasswordText();
			}
		});
		passwordText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.PASSWORD);
		
		Label verifyPasswordLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		verifyPasswordLabel.setLayoutData(createLabelFieldGridData());
		verifyPasswordLabel.setText(Messages.verifyPasswordLabel); 
		
		verifyPasswordText = new Text(credentialsGroup, SWT.BORDER); 
		verifyPasswordText.setLayoutData(createTextFieldGridData());
		verifyPasswordText.setEchoChar('*');
		// Both password fields start with the same text, so they match before any edit.
		verifyPasswordText.setText(extractPassword());
		verifyPasswordText.setTextLimit(USERNAME_PASSWORD_CHAR_LIMIT);
		verifyPasswordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Editing the confirmation field re-runs only the match check; the length, space
				// and minimum checks run from the password field's listener.
				if (!passwordText.getText().equals(verifyPasswordText.getText())) {
					getErrorList().addError(PASSWORDS_DONT_MATCH_ID, Messages.passwordsMustMatch);
				} else {
					getErrorList().removeError(PASSWORDS_DONT_MATCH_ID);
				}
			}
		});
		verifyPasswordText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.VERIFY_PASSWORD);
		
		Label fullNameLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		fullNameLabel.setLayoutData(createLabelFieldGridData());
		fullNameLabel.setText(Messages.fullNameLabel); 
		
		fullNameText = new Text(credentialsGroup, SWT.BORDER); 
		fullNameText.setLayoutData(createTextFieldGridData());
		fullNameText.setText(user.getFullName());
		fullNameText.setTextLimit(FULL_NAME_EMAIL_CHAR_LIMIT);
		fullNameText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.FULL_NAME);
		
		Label emailLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		emailLabel.setLayoutData(createLabelFieldGridData());
		emailLabel.setText(Messages.emailLabel); 
		
		emailText = new Text(credentialsGroup, SWT.BORDER); 
		emailText.setLayoutData(createTextFieldGridData());
		emailText.setTextLimit(FULL_NAME_EMAIL_CHAR_LIMIT);
		// Email, description and phone may be null on the user and are then left empty; username
		// and full name are set without such a guard.
		if(user.getEmailAddress() != null) {
			emailText.setText(user.getEmailAddress());
		}
		emailText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.EMAIL);
		
		Label descriptionLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		descriptionLabel.setLayoutData(createLabelFieldGridData());
		descriptionLabel.setText(Messages.descriptionLabel); 
		
		descriptionText = new Text(credentialsGroup, SWT.BORDER); 
		descriptionText.setLayoutData(createTextFieldGridData());
		descriptionText.setTextLimit(DESCRIPTION_CHAR_LIMIT);
		if(user.getDescription() != null) {
			descriptionText.setText(user.getDescription());
		}
		descriptionText.setData(WIDGET_NAME_TAG, UserGroupTestingTags.DESCRIPTION);
		
		Label mobileNumberLabel = new Label(credentialsGroup, SWT.READ_ONLY);
		mobileNumberLabel.setLayoutData(createLabelFieldGridData());
		mobileNumberLabel.setText(Messages.mobileNumberLabel); 
		
		mobilePhoneNumber = new Text(credentialsGroup, SWT.BORDER); 
		mobilePhoneNumber.setLayoutData(createTextFieldGridData());
		mobilePhoneNumber.setTextLimit(DESCRIPTION_CHAR_LIMIT);
		if(user.getPhoneNumber() != null) {
			mobilePhoneNumber.setText(user.getPhoneNumber());
		}
		
		// Placed directly in pageArea rather than in the credentials group, so it sits below the
		// bordered fields.
		enabledUserButton = new Button(pageArea, SWT.CHECK);
		enabledUserButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		enabledUserButton.setText(Messages.enableUserButtonText); 
		enabledUserButton.setSelection(user.isEnabled());
		
		setControl(pageArea);

		WidgetUtils.addTabHighlighting(parent);
	}
	
	/**
	 * For an LdapRemoteUser a fixed literal is returned instead of calling getPassword; any other
	 * user supplies its stored password to both password fields.
	 */
	private String extractPassword() {
		if(user instanceof LdapRemoteUser) {
			return "apc";
		} else {
			return user.getPassword();
		}
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		// Returning null makes this the first page of the wizard.
		return null;
	}
	
	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPage(UserRolesPage.NAME);
	}
	
	/**
	 * These getters read live widget text, so they work only after createControl has built the
	 * page.
	 */
	public String getUserNameText() {
		return userNameText.getText();
	}
	
	public String getPasswordText() {
		return passwordText.getText();
	}
	
	public String getVerifyPasswordText() {
		return verifyPasswordText.getText();
	}
	
	public String getDescriptionText() {
		return descriptionText.getText();
	}
	
	public String getEmailText() {
		return emailText.getText();
	}
	
	public String getFullNameText() {
		return fullNameText.getText();
	}
	
	public String getMobilePhoneNumberText() {
		return mobilePhoneNumber.getText();
	}
	
	public boolean getEnabled() {
		return enabledUserButton.getSelection();
	}
	
	private GridData createTextFieldGridData() {
		return new GridData(SWT.FILL, SWT.CENTER, true, false);
	}
	
	private GridData createLabelFieldGridData() {
		return new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
	}
	
	/**
	 * Each check sets or clears its own key on every edit, so the error list mirrors the current
	 * text and a name can carry several errors at once; e.g. a name containing a space that the
	 * service also reports as taken adds both DUPLICATE_USERNAME_ID and USERNAME_ILLEGAL_CHAR_ID.
	 */
	private void verifyUserNameText() {
		if(userNameText.getText().isEmpty()) {
			// Make sure the username field is not blank
			getErrorList().addError(BLANK_USERNAME_ID, Messages.errorBlankUsername); 
		} else {
			// Blank check is now good
			getErrorList().removeError(BLANK_USERNAME_ID);
			// Force an update of the navigation (Next/Finish) buttons.
			getWizard().getContainer().updateButtons();
		}
		
		// Ensure the Name: field value is unique. The 'user' passed in the constructor 
		// is used, because in the 'edit' case, when the new username == the old, of course it's not unique.
		if(!userNameText.getText().equals(user.getUsername()) && !userAndUserGroupsModel.isUniqueUsername(userNameText.getText())) {
			getErrorList().addError(DUPLICATE_USERNAME_ID, Messages.errorDuplicateUsername);
		} else {
			// Uniqueness check is now good
			getErrorList().removeError(DUPLICATE_USERNAME_ID);
		}
		
		// Check if the username is illegal (spaces are illegal)
		if(userNameText.getText().contains(SPACE)) {
			getErrorList().addError(USERNAME_ILLEGAL_CHAR_ID, Messages.userNameCannotContainSpaces);
		} else {
			getErrorList().removeError(USERNAME_ILLEGAL_CHAR_ID);
		}
		
		// Check if the username exceeds the character limit
		if(userNameText.getText().length() > USERNAME_PASSWORD_CHAR_LIMIT) {
			// The key is the base ID plus the field's tag, so this entry is separate from the
			// password's length error and clearing one leaves the other.
			getErrorList().addError(USERNAME_PASSWORD_LENGTH_ID + userNameText.getData(WIDGET_NAME_TAG), Messages.userNamePasswordLengthError);
		} else {
			// Character limit check is now good
			getErrorList().removeError(USERNAME_PASSWORD_LENGTH_ID + userNameText.getData(WIDGET_NAME_TAG));
		}
	}
	
	/**
	 * Checks run independently, so one value can clear some errors and raise others; e.g. "a b"
	 * has length 3, so it clears PASSWORD_TOO_SHORT_ID but adds PASSWORD_ILLEGAL_CHAR_ID for the
	 * space.
	 */
	private void verifyPasswordText() {
		if(passwordText.getText().length() < 3){
			// Make sure the password field is at least length 3
			getErrorList().addError(PASSWORD_TOO_SHORT_ID, Messages.passwordTooShort); 
		} else {
			getErrorList().removeError(PASSWORD_TOO_SHORT_ID);
		}
		
		// Ensure the password and verify password fields have the same text
		if (!passwordText.getText().equals(verifyPasswordText.getText())) {
			// Repeated here so that changing the first field after the confirmation also updates
			// the match error.
			getErrorList().addError(PASSWORDS_DONT_MATCH_ID, Messages.passwordsMustMatch);
		} else {
			getErrorList().removeError(PASSWORDS_DONT_MATCH_ID);
		}
		
		// Check if the password is illegal (spaces are illegal)
		if(passwordText.getText().contains(SPACE)) {
			getErrorList().addError(PASSWORD_ILLEGAL_CHAR_ID, Messages.passwordCannotContainSpaces);
		} else {
			getErrorList().removeError(PASSWORD_ILLEGAL_CHAR_ID);
		}
		
		// Check if the password exceeds the character limit
		if(passwordText.getText().length() > USERNAME_PASSWORD_CHAR_LIMIT) {
			// Same composed-key scheme as the username length check, using the password field's
			// tag.
			getErrorList().addError(USERNAME_PASSWORD_LENGTH_ID + passwordText.getData(WIDGET_NAME_TAG), Messages.userNamePasswordLengthError);
		} else {
			// Character limit check is now good
			getErrorList().removeError(USERNAME_PASSWORD_LENGTH_ID + passwordText.getData(WIDGET_NAME_TAG));
		}
	}
	
	@Override
	public boolean isPageComplete() {
		// LDAP remote users skip both the blank check and the error list, so they can always
		// finish.
		if(user instanceof LdapRemoteUser) {
			return true;
		}
		
		/* If the Name: or Password: fields are blank, the page is not complete */
		if(userNameText.getText().isEmpty() || passwordText.getText().isEmpty()) {
			// Needed because the listeners fire only on modification, so blank seeded fields would
			// otherwise leave no error entry to block completion.
			return false;
		}
		
		// Otherwise the page is complete when there are no errors.
		return super.isPageComplete();
	}
}
