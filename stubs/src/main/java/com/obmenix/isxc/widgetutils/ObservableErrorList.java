// Stand-in for the product's observable list of validation errors shown by dialogs and wizard pages.
package com.obmenix.isxc.widgetutils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;

/** Error messages keyed by id, in insertion order; observers hear only of real changes. */
public class ObservableErrorList extends Observable {

	private final Map<String, String> errors = new LinkedHashMap<>();

	/** Adds the error, or replaces the message of an error with the same id. */
	public void addError(String id, String message) {
		if (errors.containsKey(id) && Objects.equals(errors.get(id), message)) {
			return;
		}
		errors.put(id, message);
		changed();
	}

	/** Removes the error with this id, if any. */
	public void removeError(String id) {
		if (!errors.containsKey(id)) {
			return;
		}
		errors.remove(id);
		changed();
	}

	/** Same as {@link #removeError(String)}. */
	public void remove(String id) {
		removeError(id);
	}

	/** The current errors (id to message), as an unmodifiable view. */
	public Map<String, String> getErrors() {
		return Collections.unmodifiableMap(errors);
	}

	/** All current messages joined with line breaks, or null when there is no error. */
	public String getErrorMessage() {
		if (errors.isEmpty()) {
			return null;
		}
		return String.join("\n", errors.values());
	}

	private void changed() {
		setChanged();
		notifyObservers();
	}
}
