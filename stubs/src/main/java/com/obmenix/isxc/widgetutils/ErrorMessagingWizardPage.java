// Stand-in for the product's wizard page base class that shows the errors of its own error list.
package com.obmenix.isxc.widgetutils;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;

/** A wizard page whose error message and completeness follow its {@link ObservableErrorList}. */
public abstract class ErrorMessagingWizardPage extends WizardPage {

	private final ObservableErrorList errorList = new ObservableErrorList();

	protected ErrorMessagingWizardPage(String pageName) {
		super(pageName);
		// The list notifies only on real changes, so updateButtons (which asks isPageComplete,
		// which may add or remove errors again) cannot recurse without end.
		errorList.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				setErrorMessage(errorList.getErrorMessage());
				final IWizardContainer container = getContainer();
				if (container != null && container.getCurrentPage() != null) {
					container.updateButtons();
				}
			}
		});
	}

	public ObservableErrorList getErrorList() {
		return errorList;
	}

	/** Complete only while there is no error. */
	@Override
	public boolean isPageComplete() {
		return errorList.getErrors().isEmpty();
	}

	/** Does nothing here; pages override it to focus their first field. */
	public void setInitialFocus() {
	}
}
