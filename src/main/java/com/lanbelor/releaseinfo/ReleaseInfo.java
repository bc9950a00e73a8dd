/*
 * Declares the build facts a release exposes; a concrete subclass supplies every value, and
 * JReleaseInfoViewer reads each through these getters into one labelled row.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The release information of a build, as a viewer shows it. A build's subclass returns the values.
 */
public abstract class ReleaseInfo {
	public abstract String getProject();

	public abstract String getVersion();

	/**
	 * The only value that is not text; the viewer converts it with String.valueOf, so null shows
	 * as "null".
	 */
	public abstract Date getBuildDate();

	public abstract String getBuildTimeStamp();

	public abstract String getBuildNumber();

	public abstract String getBuildRevision();

	public abstract String getBuildHost();

	public abstract String getCompany();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getHome();
}
