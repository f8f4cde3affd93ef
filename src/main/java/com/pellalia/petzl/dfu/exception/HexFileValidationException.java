package com.pellalia.petzl.dfu.exception;

import java.io.IOException;

/**
 * Indicates that an invalid intel hex file was located.
 * 
 * 
 */
public class HexFileValidationException extends IOException {

	private static final long serialVersionUID = -6467104024030837875L;

	/**
	 * Carries a message describing why the hex content was rejected; as an IOException it can
	 * travel through stream-reading code.
	 */
	public HexFileValidationException(String error) {
		super(error);
	}
}
