/*
 * Builds the crash-report dialog that asks whether to submit crash files, with a free-text
 * comment, an optional contact email and a checkbox that enables the email field. Callers set the
 * public commentValue, emailValue and allowValue fields before opening; createDialogArea seeds the
 * widgets from them, and okPressed or cancelPressed copies the widget contents back so they can be
 * read after open returns. The comment and email boxes show grey placeholder text that focus
 * listeners clear on entry and restore when left empty. A details button lists the file paths and
 * can open the folder of the first file.
 */
package com.ti.ccstudio.errorreporting;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ErrorDialog extends StatusDialog {
	/**
	 * Key under which the file array is attached to the details button with setData.
	 */
	private static String CRASH_FILES = "crash_files";
	Dialog INSTANCE = this;
	
	private static String COMMENT_DESC = "Add a comment to your report..";
	private Text comment;
	/**
	 * Starts as the placeholder text; after OK or Cancel it holds whatever the comment box
	 * contained, which can still be the placeholder.
	 */
	public String commentValue = COMMENT_DESC;

	private Button allow;
	/**
	 * Read into the checkbox when the dialog area is built and written back on OK or Cancel.
	 */
	public Boolean allowValue = true;
	
	private Text email;
	private static String EMAIL_DESC = "Enter your email here...";
	/**
	 * Starts as the placeholder; a caller may replace it before opening to show a remembered
	 * address in normal colour.
	 */
	public String emailValue = EMAIL_DESC;
	
	private final File[] files;
	private final Shell shell;

	/**
	 * The files array is kept as given and must be non-null, since createDialogArea iterates over
	 * it.
	 */
	public ErrorDialog(Shell parentShell, String title, File[] files) {
		super(parentShell);
		shell = parentShell;
		super.setTitle(title);
		this.files = files;
	}
	
	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText(ErrorReportJob.ERROR_DIALOGUE_TITLE);

	}
	
	 @Override
	protected Control createDialogArea(Composite parent) {
		// Client area of the monitor holding the parent; a quarter of its width is the label's
		// width hint, e.g. 1920 pixels gives 480.
		Rectangle rect = parent.getMonitor().getClientArea();
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(2, false);
		container.setLayout(gridLayout);
		
		//Error report text
		Label store = new Label(container, SWT.WRAP);
		GridData gd_lblStore = new GridData(SWT.FILL, SWT.BEGINNING, false,
				true);
		gd_lblStore.horizontalSpan = 2;
		gd_lblStore.widthHint = rect.width/4;
		store.setLayoutData(gd_lblStore);
		store.setText("A crash was encountered during the last CCS session. To help us resolve the issue please click Submit to send us the crash logs."); 
		store.setVisible(true);
		
		//Button view details
		Button viewFiles = new Button(container, SWT.PUSH);
		GridData gd_btnFiles = new GridData(GridData.BEGINNING,  SWT.END, false,true); 
		gd_btnFiles.horizontalSpan = 2;
		gd_btnFiles.verticalSpan = 9;
		viewFiles.setLayoutData(gd_btnFiles);
		viewFiles.setText("View Details...");
		viewFiles.setData(CRASH_FILES, files);

		//comment
		comment = new Text(container, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		GridData gd_text1 = new GridData(SWT.FILL,  SWT.FILL, true,true); 
		gd_text1.horizontalSpan = 2;
		gd_text1.verticalSpan = 15;
		comment.setLayoutData(gd_text1);
		comment.setText(commentValue);

		//allow button
		allow = new Button(container, SWT.CHECK );
		allow.setText("Allow Northwind Labs to contact me about this report");
		GridData gd_btnAllow = new GridData(GridData.BEGINNING,  SWT.END, true,true); 
		gd_btnAllow.horizontalSpan = 2;
		gd_btnAllow.verticalSpan = 9;
		allow.setLayoutData(gd_btnAllow);
		allow.setSelection(allowValue);
		// Toggling the checkbox enables or disables the email box, matching the initial state set
		// once the box exists.
		allow.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// email is assigned further down in this method; the listener runs only on later
				// user clicks, so it is non-null by then.
				email.setEnabled(allow.getSelection());
				
			}
			
		});
		
		// email
		email = new Text(container, SWT.SINGLE | SWT.BORDER | SWT.WRAP);
		GridData gd_text = new GridData(SWT.FILL,  SWT.FILL, true, true); 
		gd_text.horizontalSpan = 2;
		email.setLayoutData(gd_text);
		email.setText(emailValue);
		// Initial enabled state follows the checkbox, which allowValue set above.
		email.setEnabled(allow.getSelection());
		
		// colors used for focus changes
		final Color foreground  = container.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		final Color greyedForeground = container.getDisplay().getSystemColor(SWT.COLOR_GRAY);
		
		// initialize color of widgets
		if(commentValue.equals(COMMENT_DESC)) {
			comment.setForeground(greyedForeground);
		} else {
			comment.setForeground(foreground);
		}
		if(emailValue.equals(EMAIL_DESC)) {
			email.setForeground(greyedForeground);
		} else {
			email.setForeground(foreground);
		}
		
		//populate the file list to be displayed by the View Details button
		final StringBuffer list = new StringBuffer();
		
		// Paths are joined one per line, e.g. two files give "a\nb\n"; the text is built once, so
		// the details dialog shows the files as given at creation.
		for (File f:files) {
			list.append(f.toString());
			list.append("\n");
		}
		
		// Focus listeners
		comment.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				comment.setForeground(foreground);
				// Only the exact placeholder is cleared, so text the user typed survives re-entry.
				if(comment.getText().equals(COMMENT_DESC)) {
					comment.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				// An emptied box reverts to the grey placeholder, so the value read back on OK is
				// then the placeholder string.
				if(comment.getText() == null || comment.getText().length() == 0) {
					comment.setForeground(greyedForeground);
					comment.setText(COMMENT_DESC);
				}
			}
		});
		email.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				email.setForeground(foreground);
				if(email.getText().equals(EMAIL_DESC)) {
					email.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				if(email.getText() == null || email.getText().length() == 0) {
					email.setText(EMAIL_DESC);
					email.setForeground(greyedForeground);
				}
			}
		});
		viewFiles.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) { 
				// Button index 0 is Open Folder and also the default; the Close button and any
				// other way of closing fall to the default branch.
				MessageDialog dg  = new MessageDialog(shell, "Crash Report Files",
						null, list.toString(),
						MessageDialog.QUESTION, new String[] {"Open Folder", IDialogConstants.CLOSE_LABEL}, 0);
				int answer = dg.open();
				
				switch (answer) {
				case 0:
					if (Desktop.isDesktopSupported()) {
						// Opens the parent folder of the first file only, and only when the list
						// is non-empty and that file still exists; failures are logged only when
						// tracing is on.
						if ((files.length > 0) && (files[0].exists())) {
							File dir = files[0].getParentFile();
							Desktop d = Desktop.getDesktop();
							try {
								d.open(dir);
							} catch (IOException e) {
								if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
									ErrorReportingPlugin.log("Exception opening folder", e);
								}
							}

						}
					}
					break;
				default:
					break;
				
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		return container;
	}
	 
	 @Override 
	/* *** Functions for adding buttons to button bar **** */
	 protected void createButtonsForButtonBar(Composite parent) {

		 super.createButtonsForButtonBar(parent);
		 // The OK button is relabelled Submit; the null check covers a button bar without an OK
		 // button.
		 Button button = getButton(IDialogConstants.OK_ID);
		 if (button != null) {
			button.setText("Submit");
		 }
	 }
	 
	 /* *** Help Button not used **** */
	 @Override
	protected Control createHelpControl(Composite parent) {
		 // Returning the parent instead of a new control leaves no help button in the bar.
		 return parent;
	 }
	 
	@Override
	protected void okPressed() {
		// Widget values are copied into the public fields before the dialog closes, because
		// callers read these fields after open returns and the widgets are gone by then.
		commentValue = comment.getText();
		emailValue = email.getText();
		allowValue  = allow.getSelection();
	    super.okPressed();
	  }
	 

	@Override
	protected void cancelPressed() {
		// Cancel stores the same three values as OK, so the fields reflect the user's input
		// whichever button closed the dialog.
		commentValue = comment.getText();
		emailValue = email.getText();
		allowValue  = allow.getSelection();
		super.cancelPressed();
	}
	
	
}
