package com.pellalia.petzl.dfu.exception;

/**
 * Indicates that the upload was aborted.
 * 
 * 
 */

public class UploadAbortedException extends Exception {

	/**
	 * Has no constructors of its own, so it is thrown without a message.
	 */
	private static final long serialVersionUID = -6901728550661937942L;

}
