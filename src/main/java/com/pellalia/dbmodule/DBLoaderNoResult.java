/*
 * Loader that writes one model row and returns no cursor. Null values mean delete, an id of zero
 * or below means insert, and any other id means update.
 */
package com.pellalia.dbmodule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class DBLoaderNoResult extends DBLoaderGeneric {

	private ContentValues values = null;
	private Model model;
	private String table;
	
	public DBLoaderNoResult(Context context, String table, ContentValues values, Model model) {
		super(context);
		this.values = values;
		this.model = model;
		this.table = table;
	}

	@Override
	public Cursor loadCursor() {
		if (values == null) {
			// The row is matched on _id with LIKE against the id as text. The id is then reset to
			// 0, so a later save inserts the row again.
			DBManager.getDB(getContext()).delete(table, "_id LIKE ?", new String[]{Long.toString(model.id)});
			model.id = 0;
			Log.w("Database", "delete, table : " + table);
		} else if (model.id <= 0){
			// The new row id from insert is stored back on the model, so the next save with values
			// becomes an update.
			model.id = DBManager.getDB(getContext()).insert(table, null, values);
			Log.w("Database", "insert, table " + table + ", " + values.toString());
		} else {
			DBManager.getDB(getContext()).update(table, values, "_id LIKE ?", new String[]{Long.toString(model.id)});
		    Log.w("Database", "update, table : " + table + ", " + values.toString());
		}
		return null;
	}
}
