/*
 * Runs in the background to find crash dump files newer than the last reported one, ask the user
 * through ErrorDialog whether to send them, and upload them as a zip. run first resolves the
 * upload address, optionally overridden by a system property, and goes on only if that address
 * answers a ping. An ini file in the shared temporary directory carries the last reported
 * timestamp, email and contact choice between sessions; readSettings loads it before the scan and
 * saveSettings writes it after each attempt. The dialog runs synchronously on the UI thread and
 * writes a description file that is zipped with the dumps.
 */
package com.ti.ccstudio.errorreporting;

import com.ti.utility.filesystem.DirectoryService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

public class ErrorReportJob extends Job {

	/**
	 * Mutable default; run replaces it when the system property named by ERROR_REPORT_URL is set
	 * and non-empty.
	 */
	public static String URL = "https://crashreports.example/sdo/errorreports/fupload.php";
	public static String ERROR_REPORT_URL = "errorreportURL";
	public static String TIME_STAMP = "time_stamp";
	public static String EMAIL = "email";
	public static String ALLOW_SELECTION = "allow_selection";
	public static String ERROR_DIALOGUE_TITLE = "CCS Crash Report";
	
	private DirectoryService directoryService = null;
	
	/**
	 * Written inside the UI runnable and returned by showErrorReportDialog after syncExec; null
	 * means the user declined or writing failed.
	 */
	private File descriptionFile;
	/**
	 * Zero means no timestamp was loaded, which makes getDumpFiles take every file.
	 */
	private long timeStamp; 	// most recent errorlog time
	/**
	 * Same text as the dialog's email hint, so a first run shows the grey hint rather than an
	 * address.
	 */
	private String email = "Enter your email here...";
	private boolean allow_selection = true;

	public ErrorReportJob(String name) {
		super(name);
		directoryService = DirectoryService.instance();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		
		String property = System.getProperty(ERROR_REPORT_URL);
		if(property != null && property.length()!=0){
			URL = property;
		}
		if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
			ErrorReportingPlugin.log("URL =" + URL, null);
		HtmlPostUtility htmlPost = new HtmlPostUtility(URL);
		boolean urlIsAvaliable = htmlPost.ping();
		if(urlIsAvaliable){
			if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
				ErrorReportingPlugin.log("URL is avaliable", null);
			readSettings();
			
			ArrayList <File> files = getDumpFiles(timeStamp);
			// -1 marks that no file has been seen yet.
			long latestTimeStamp = -1; 
			for (File f: files) {
				// drop old file
				if (timeStamp > f.lastModified()) {
					files.remove(f); // remove this from array
					continue;
				} 
				// Keeps the newest modification time, e.g. files at 100 and 250 give 250, which
				// becomes the saved timestamp.
				if (latestTimeStamp == -1 || latestTimeStamp < f.lastModified()) {
					latestTimeStamp = f.lastModified(); // update latest time stamp
				}
			}
			if (files.size() > 0)
			{
				try { 
					// New errorlog(s), create zip and post for sending
					if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
						ErrorReportingPlugin.log("New dump files found", null);
					// Blocks until the user closes the dialog; null means nothing should be sent.
					File descriptionFile = showErrorReportDialog(files);
					if (descriptionFile != null) {
						files.add(descriptionFile);
						File tempFile = File.createTempFile("errorlog", ".zip");
						try (FileOutputStream out = new FileOutputStream(tempFile)) {
							// The stream is closed before upload so the zip is complete on disk;
							// the second close by try-with-resources has no effect on a
							// FileOutputStream.
							ZipUtility.createZIP(files, out);
							out.close();
							htmlPost.upload(tempFile);
						} finally {
							// The temporary zip and description file are deleted whether or not
							// the upload succeeded.
							tempFile.delete();
							descriptionFile.delete();
						}
					}
				}
				catch (Exception e) {
					if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
						ErrorReportingPlugin.log(e);
					latestTimeStamp = timeStamp; // not sent: offer these dumps again
				} finally {
					
					// save time stamp of most recent dump file
					timeStamp = latestTimeStamp;
					// Runs after success, decline and failure alike; after a decline the newest
					// dump time is saved too, so those dumps are not offered again.
					saveSettings();
				}
			}
		}
		// Always reports success, so failures show up only in the trace log.
		return Status.OK_STATUS;
	}
	
	/**
	 * Loads the three persisted values; a missing file leaves the fields unchanged, and a file
	 * whose keys cannot be parsed is deleted so the next save starts fresh.
	 */
	private void readSettings() {
		IPath path = new Path(directoryService.getSharedTemporaryFileDir());
		String filename = path.append("ErrorReportToolver2.ini").toOSString();
		DialogSettings settings = new DialogSettings("ErrorReportToolver2");
		try {
			if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
				ErrorReportingPlugin.log("read settings from " + filename, null);
			File settingsFile = new File(filename);
			if (settingsFile.exists()) {
				settings.load(filename);
				// if settings file is from earlier version, will throw exception => delete file
				try {
					timeStamp = settings.getLong(TIME_STAMP);
					email = settings.get(EMAIL);
					allow_selection = settings.getBoolean(ALLOW_SELECTION);
				}
				catch (Exception ex) {
					if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
						ErrorReportingPlugin.log("Exception reading settings file " + filename + ".  Deleting obsolete file.", ex);
					settingsFile.delete();
				}
			}
			
		} catch (Exception ex) {
			if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
				ErrorReportingPlugin.log("Exception reading settings file " + filename + ".  Deleting obsolete file.", ex);
		}
		// A zero timestamp is treated as a first run and resets email and contact choice to their
		// defaults.
		if (timeStamp == 0) {
			// First time - initialize settings
			email = "Enter your email here...";
			allow_selection = true;
		}
	}
	/**
	 * Overwrites the ini file with the current field values; errors are logged only when tracing
	 * is on.
	 */
	private void saveSettings() {
		IPath path = new Path(directoryService.getSharedTemporaryFileDir());
		String filename = path.append("ErrorReportToolver2.ini").toOSString();
		DialogSettings settings = new DialogSettings("ErrorReportToolver2");
		try {
			//assign time stamp
			settings.put(TIME_STAMP, timeStamp);
			settings.put(EMAIL, email);
			settings.put(ALLOW_SELECTION, allow_selection);
			settings.save(filename);
			
		} catch (Exception ex) {
			if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
				ErrorReportingPlugin.log("Exception reading settings file " + filename + ".  Deleting obsolete file.", ex);
		}
	}
	
	/**
	 * Creates the empty description file before the dialog so the UI runnable can write to it, and
	 * returns it, or null when the user cancelled or any step failed.
	 */
	private File showErrorReportDialog(final ArrayList<File> filesToBeReported) {
		
		try {

			descriptionFile = File
					.createTempFile("description", ".txt");

			// syncExec blocks this job thread until the runnable finishes, so descriptionFile
			// holds its final value when returned.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						Shell activeShell = PlatformUI.getWorkbench()
								.getDisplay().getActiveShell();
						ErrorDialog er = new ErrorDialog(activeShell, ERROR_DIALOGUE_TITLE,
								filesToBeReported.toArray(new File[0]));
						
						// initialize user selection from memory
						er.allowValue = allow_selection;
						er.emailValue = email;
						int answer = er.open();
						
						if (answer == Window.OK) { // Submit Error Report
							String des = er.commentValue;
							// get user selections for storing in settings
							email = er.emailValue;
							allow_selection = er.allowValue;
							
							PrintWriter writer = new PrintWriter(descriptionFile, "UTF-8");
							writer.println("Description = " + des);
							// The email line is written only when the user allowed contact.
							if(allow_selection)
								writer.println("Email = " + email);
							
							// Platform.getBundle returns null when that bundle is absent, and the
							// catch below then discards the description.
							Version ccsversion = Platform.getBundle("com.ti.ccstudio.branding").getVersion();
							writer.println("Version = " + ccsversion);
							String OS = Platform.getOS();
							writer.println("OS =" + OS);
							writer.close();
						}
						else{ // do not send any report 
							descriptionFile.delete();
							descriptionFile = null;
						}
					} catch (Exception e) {
						if(ErrorReportingPlugin.TRACE__ERROR_REPORTING)
							ErrorReportingPlugin.log(e);
						// Any failure, including writing the file, drops the description so
						// nothing is uploaded.
						descriptionFile.delete();
						descriptionFile = null;
					}
				}
			});

			return descriptionFile;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Collects regular files from the dump directory modified after timeStamp, or all of them when
	 * it is zero; files from the unresponsive-dump directory are added by the same rule only when
	 * at least one dump file qualified. A null, empty or unlistable dump directory yields an empty
	 * list.
	 */
	private ArrayList<File> getDumpFiles(long timeStamp) {

		ArrayList<File> files = new ArrayList<File>();
		String dumpFileDir = directoryService.getDumpFileDir();
		if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
			ErrorReportingPlugin.log("time stamp  " + timeStamp, null);
			ErrorReportingPlugin.log("check for dumpfile in " + dumpFileDir, null);
		}
			
		if(dumpFileDir != null && dumpFileDir.length()!=0){
			File dumpDir = new File(dumpFileDir);
			File[] dumpDirFiles = dumpDir.listFiles();
			// listFiles() is null when the directory does not exist
			if (dumpDirFiles == null) {
				return files;
			}
			for (File f : dumpDirFiles) {
				if (f.isFile()) {
					long fileTimeStamp = f.lastModified();
                    // Strictly newer: a file with exactly the saved time, such as the last one
                    // reported, is skipped.
                    if((timeStamp==0)||(fileTimeStamp > timeStamp) ){
					files.add(f);
                    }
				}
			}
		}
		else{
			return files;
		}
		if(files.size() >0 ){
			String unrespDump = directoryService.getUnresponsiveFileDir();
		if(unrespDump != null && unrespDump.length()!=0){
			File unresponsiveDumpFiles = new File(unrespDump);
			File[] unrespFiles = unresponsiveDumpFiles.listFiles();
			if (unrespFiles == null) {
				return files;
			}
			for (File f : unrespFiles) {
				if (f.isFile()) {
					long fileTimeStamp = f.lastModified();
                    if((timeStamp==0)||(fileTimeStamp > timeStamp) ){
					files.add(f);
                    }
				}
			}
		}
		}
		else{
			return files;
		}
		
		return files;
	}

}
