package com.pellalia.dbmodule;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class DBInfo {
	public abstract String getDataBaseName();

	public abstract int getDataBaseVersion();

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void defaultUpgarde(SQLiteDatabase db) {
		// The cursor from this query is never read, so no table is dropped here; the creation
		// statements below then run against the existing tables.
		db.rawQuery("SELECT 'DROP TABLE ' || name || ';' FROM sqlite_master WHERE type = 'table'", null);
		ArrayList<String> requetes = new ArrayList<String>();
		for (Class classe : getAllTable()) {
			requetes.add(Model.getRequestCreationTable(classe));
		}
		DBManager.manageTransaction(db, requetes);
	}

	public abstract ArrayList<Class> getAllTable();
	
}
