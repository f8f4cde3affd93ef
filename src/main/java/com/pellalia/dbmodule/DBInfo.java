/*
 * Describes a database through its name, version, model classes and upgrade step, and offers a
 * default upgrade that wipes all tables and recreates them.
 */
package com.pellalia.dbmodule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DBInfo {
	public abstract String getDataBaseName();

	public abstract int getDataBaseVersion();

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void defaultUpgarde(SQLiteDatabase db) {
		// Every table is dropped, except those SQLite and Android keep for themselves, then the
		// current tables are created again.
		Cursor tables = db.rawQuery("SELECT 'DROP TABLE ' || name || ';' FROM sqlite_master WHERE type = 'table'", null);
		ArrayList<String> requetes = new ArrayList<String>();
		// SQLite builds each row as a full statement, so a table named note yields "DROP TABLE
		// note;"; the regex then skips the sqlite_ internal tables and android_metadata.
		while (tables.moveToNext()) {
			if (!tables.getString(0).matches("DROP TABLE (sqlite_.*|android_metadata);")) {
				requetes.add(tables.getString(0));
			}
		}
		tables.close();
		for (Class classe : getAllTable()) {
			requetes.add(Model.getRequestCreationTable(classe));
		}
		// The drops and the creations run in one transaction in that order, so a failure leaves
		// the old tables in place.
		DBManager.manageTransaction(db, requetes);
	}

	public abstract ArrayList<Class> getAllTable();
	
}
