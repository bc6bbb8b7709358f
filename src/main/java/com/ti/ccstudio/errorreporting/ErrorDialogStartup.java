/*
 * Implements the workbench early-startup hook with an empty callback.
 */
package com.ti.ccstudio.errorreporting;

import org.eclipse.ui.IStartup;

public class ErrorDialogStartup implements IStartup {

	@Override
	public void earlyStartup() {
	}

}
