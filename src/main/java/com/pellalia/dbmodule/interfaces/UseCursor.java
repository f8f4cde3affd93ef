package com.pellalia.dbmodule.interfaces;

import android.database.Cursor;

/**
 * Callback given the raw cursor of a query.
 */
public interface UseCursor {

	/**
	 * Utilise un Cursor provenant d une requete en base
	 */
	public void use(Cursor c);
}
