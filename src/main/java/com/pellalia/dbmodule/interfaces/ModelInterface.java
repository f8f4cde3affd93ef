package com.pellalia.dbmodule.interfaces;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * getValues and setValues must cover the same columns so a round trip keeps every value.
 */
public interface ModelInterface {

	/**
	 * Creation du ContentValues selon les valeurs de la class
	 */
	public ContentValues getValues();
	
	/**
	 * Implementation des valeurs du cursor dans la classe
	 */
	public void setValues(Cursor cursor);
	
	public void setValues(ContentValues values);
}
