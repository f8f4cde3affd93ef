package com.pellalia.petzl.dfu.manifest;

/**
 * Simple class to model a manifest file
 * 
 * 
 */

public class ManifestFile {

	/**
	 * Left null until set by a subclass or code in this package.
	 */
	protected Manifest manifest;

	/**
	 * Gets the manifest
	 * 
	 * @return the manifest
	 */
	public Manifest getManifest() {
		return manifest;
	}

}
