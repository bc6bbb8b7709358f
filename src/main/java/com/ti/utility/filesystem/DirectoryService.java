/*
 * Hands out the working folders for dump, unresponsive and shared temporary files. Each folder can
 * be overridden by a system property and is created on demand.
 */
package com.ti.utility.filesystem;

import java.io.File;

public class DirectoryService {

	private static final DirectoryService INSTANCE = new DirectoryService();

	public static DirectoryService instance() {
		return INSTANCE;
	}

	public String getSharedTemporaryFileDir() {
		return dir("sharedTemporaryFileDir", "shared");
	}

	public String getDumpFileDir() {
		return dir("dumpFileDir", "dumps");
	}

	public String getUnresponsiveFileDir() {
		return dir("unresponsiveFileDir", "unresponsive");
	}

	/**
	 * The default is <java.io.tmpdir>/ccstudio/<name>, e.g. /tmp/ccstudio/dumps, and a set
	 * property wins. mkdirs runs on every call and its result is not checked, so the path is
	 * returned whether or not the folder exists.
	 */
	private static String dir(String property, String name) {
		String defaultDir = new File(System.getProperty("java.io.tmpdir"), "ccstudio/" + name).getPath();
		String path = System.getProperty(property, defaultDir);
		new File(path).mkdirs();
		return path;
	}
}
