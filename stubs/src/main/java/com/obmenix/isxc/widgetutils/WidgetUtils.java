// Stand-in for the product's widget helper functions (tab highlighting, title image, input format checks).
package com.obmenix.isxc.widgetutils;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public final class WidgetUtils {

	private static final String TAB_HIGHLIGHTING_KEY = WidgetUtils.class.getName() + ".tabHighlighting";
	private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+");
	private static final Pattern PHONE_CHARS = Pattern.compile("[0-9 .()\\-]+");
	private static final Pattern COUNTRY_CODE = Pattern.compile("\\+?[0-9]{1,4}");

	private WidgetUtils() {
	}

	/** When a Text under the composite gets the focus by tabbing, all its text is selected. */
	public static void addTabHighlighting(final Composite composite) {
		if (composite.getData(TAB_HIGHLIGHTING_KEY) != null) {
			return;
		}
		final Display display = composite.getDisplay();
		final Listener filter = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				if (event.detail != SWT.TRAVERSE_TAB_NEXT && event.detail != SWT.TRAVERSE_TAB_PREVIOUS) {
					return;
				}
				final Object from = event.widget;
				// The focus moves after the traverse event, so look at it once the event is done.
				display.asyncExec(() -> {
					final Control focus = display.getFocusControl();
					if (focus instanceof Text && focus != from && !composite.isDisposed() && isUnder(focus, composite)) {
						((Text) focus).selectAll();
					}
				});
			}
		};
		display.addFilter(SWT.Traverse, filter);
		composite.setData(TAB_HIGHLIGHTING_KEY, filter);
		composite.addDisposeListener(e -> display.removeFilter(SWT.Traverse, filter));
	}

	private static boolean isUnder(Control control, final Composite composite) {
		while (control != null) {
			if (control == composite) {
				return true;
			}
			control = control.getParent();
		}
		return false;
	}

	/** Returns a new image, a copy of the given one, which the caller must dispose. */
	public static Image overlayOnTitleAreaImage(final Image image) {
		return new Image(image.getDevice(), image, SWT.IMAGE_COPY);
	}

	/** local@domain.tld without spaces. */
	public static boolean checkEmail(final String email) {
		return EMAIL.matcher(email).matches();
	}

	/** Digits with optional spaces, dashes, dots and parentheses; 4 to 15 digits. */
	public static boolean checkPhoneNumber(final String number) {
		if (!PHONE_CHARS.matcher(number).matches()) {
			return false;
		}
		final long digits = number.chars().filter(Character::isDigit).count();
		return digits >= 4 && digits <= 15;
	}

	/** An optional '+' and 1 to 4 digits, e.g. "+1". */
	public static boolean checkCountryCode(final String code) {
		return COUNTRY_CODE.matcher(code).matches();
	}
}
