/*
 * Pairs a package version with a build number within that version.
 */
package io.evvanix.plugins.inappupdater.model;

public class BuildNumberInfo {
	public PackageVersion packageVersion;
	public int buildNumber;
}
