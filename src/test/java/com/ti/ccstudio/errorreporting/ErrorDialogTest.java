/*
 * Opens the crash-report dialog without blocking and drives its controls directly. It checks the
 * grey hint text in the comment box, that the check box enables and disables the email field, and
 * that Submit keeps the entered values. Controls are found by walking the shell's widget tree and
 * picked by style or label. Focus changes are followed by pumping the display's event loop, so the
 * dialog's focus listeners have run before each assert.
 */
package com.ti.ccstudio.errorreporting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** The dialog's own rules, opened without blocking on a plain shell (needs a display, e.g. Xvfb). */
class ErrorDialogTest {

	Display display = Display.getDefault();

	@Test
	void hintsComeBackWhenEmptyContactEnablesEmailAndSubmitKeepsValues() {
		// No files are passed. setBlockOnOpen(false) lets open return at once, so the test can go
		// on to work the open shell.
		ErrorDialog dialog = new ErrorDialog(new Shell(display), ErrorReportJob.ERROR_DIALOGUE_TITLE, new File[0]);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = new ArrayList<>();
		collect(dialog.getShell(), controls);
		// The comment box is taken as the first multi-line Text, the email field as the first
		// other Text, and the allow option as the first check box. A new Text or check box placed
		// earlier in the tree would shift these picks.
		Text comment = (Text) controls.stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) != 0).findFirst().get();
		Text email = (Text) controls.stream().filter(c -> c instanceof Text && c != comment).findFirst().get();
		Button allow = (Button) controls.stream().filter(c -> c instanceof Button && (c.getStyle() & SWT.CHECK) != 0).findFirst().get();
		Button submit = (Button) controls.stream().filter(c -> c instanceof Button && "Submit".equals(((Button) c).getText())).findFirst().get();
		String commentHint = comment.getText();
		assertEquals(display.getSystemColor(SWT.COLOR_GRAY), comment.getForeground());

		// Focusing the empty comment box clears the hint and turns the text black. Leaving it
		// empty restores the hint in grey, while typed text in either field survives later focus
		// changes.
		focus(comment);
		assertEquals("", comment.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_BLACK), comment.getForeground());
		focus(email);
		assertEquals(commentHint, comment.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_GRAY), comment.getForeground());
		assertEquals("", email.getText());
		email.setText("dev@example.com");
		focus(comment);
		comment.setText("It crashed");
		focus(email);
		assertEquals("It crashed", comment.getText());
		assertEquals("dev@example.com", email.getText());

		// setSelection alone fires no Selection event in SWT, so notifyListeners is needed to run
		// the dialog's listener.
		allow.setSelection(false);
		allow.notifyListeners(SWT.Selection, new Event());
		assertFalse(email.getEnabled());
		allow.setSelection(true);
		allow.notifyListeners(SWT.Selection, new Event());
		assertTrue(email.getEnabled());
		// The box is left cleared for Submit, to show that allowValue follows it while the typed
		// email is still kept.
		allow.setSelection(false);

		submit.notifyListeners(SWT.Selection, new Event());
		// 0 is JFace's Window.OK, the code Submit is expected to close with.
		assertEquals(0, dialog.getReturnCode());
		assertEquals("It crashed", dialog.commentValue);
		assertEquals("dev@example.com", dialog.emailValue);
		assertFalse(dialog.allowValue);
	}

	private void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
	}

	/**
	 * Pumps the event loop for 500 ms after setFocus, so focus events the platform posts are
	 * handled before the caller asserts. onSpinWait runs when no event is pending.
	 */
	private void focus(Control control) {
		control.setFocus();
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.onSpinWait();
	}
}
