/*
 * Plugin singleton that, on initialisation, schedules the background crash-report job unless a
 * preference disables it, and offers static logging and status helpers that forward to the shared
 * instance. The static helpers need singletonInit to have run; after singletonDispose getDefault
 * returns null.
 */
package com.ti.ccstudio.errorreporting;

import com.ti.common.ui.BaseTIUIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

public class ErrorReportingPlugin extends BaseTIUIPlugin {

	private Job errorReportingJob;
	public static String DISABLE_ERROR_REPORTING = "disableErrorReporting";
	
	public ErrorReportingPlugin() {
		System.out.println();
	}

	@Override
	protected void singletonInit() {
		// Set before startCrashTracker, which reads the bundle through getDefault.
		plugin = this;
		startCrashTracker();
	}

	@Override
	protected void singletonDispose() {
		plugin = null;
	}

	/**
	 * Read once when the class loads; true only if the debug option equals true ignoring case,
	 * false when it is unset.
	 */
	public static final boolean TRACE__ERROR_REPORTING = Boolean.parseBoolean(Platform.getDebugOption(ErrorReportingPlugin.PLUGIN_ID + "/errorreporting"));

	private void startCrashTracker() {

		String symbolicName = getDefault().getBundle().getSymbolicName();
		// Empty default; only the exact string true disables reporting, so TRUE or yes leave it
		// on.
		String disable = Platform.getPreferencesService().getString(symbolicName, DISABLE_ERROR_REPORTING, "", null);

		if (disable.equals("true")) {
			return;
		}

		errorReportingJob = new ErrorReportJob("CrashReportJob");
		errorReportingJob.schedule();

	}

	/**
	 * Helper Functions 
	 */
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ti.ccstudio.errorreporting";
	// The shared instance
	private static ErrorReportingPlugin plugin;

	public static ErrorReportingPlugin getDefault() {
		return plugin;
	}

	public static IStatus createStatus(int severity, int code, String msg,
			Throwable t) {
		return getDefault().doCreateStatus(severity, code, msg, t);
	}

	public static void log(IStatus status) {
		getDefault().doLog(status);
	}

	public static void log(Throwable t) {
		getDefault().doLog(t);
	}

	public static void log(String message, Throwable t) {
		getDefault().doLog(message, t);
	}

}
