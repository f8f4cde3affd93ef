/*
 * Loader that runs one raw SQL query on the shared database and returns its cursor; the observe
 * flag is passed to the parent loader.
 */
package com.pellalia.dbmodule;

import android.app.Activity;
import android.database.Cursor;

public class DBLoaderResult extends DBLoaderGeneric {

	private String requete;

	public DBLoaderResult(Activity activity, String aRequete, boolean observeForTableChange) {
		super(activity, observeForTableChange);
		requete = aRequete;
	}
	
	@Override
	public Cursor loadCursor() {
		return DBManager.getDB(getContext()).rawQuery(requete, null);
	}
}
