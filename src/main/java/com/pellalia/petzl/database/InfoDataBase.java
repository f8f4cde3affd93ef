/*
 * Describes the app's SQLite database to the DBInfo base: its file name, its version, and the
 * three model classes that map to its tables. getInstance lazily creates one shared object, and
 * onUpgrade hands all upgrades to the base's defaultUpgarde.
 */
package com.pellalia.petzl.database;

import android.database.sqlite.SQLiteDatabase;

import com.pellalia.dbmodule.DBInfo;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;

import java.util.ArrayList;

public class InfoDataBase extends DBInfo {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "petzl1b.db";
	
	private static InfoDataBase Instance;
	
	private InfoDataBase()
	{
		
	}
	
	public static InfoDataBase getInstance()
	{
		if (Instance == null)
			Instance = new InfoDataBase();
			
		return Instance;
	}
	
	@Override
	public ArrayList<Class> getAllTable() {
		ArrayList<Class> res = new ArrayList<Class>();
		res.add(Profil.class);
		res.add(StaticVariant.class);
		res.add(DynamicVariant.class);
		
		return res;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// oldVersion and newVersion are ignored, so every upgrade takes the same path.
		defaultUpgarde(db);
	}

	@Override
	public String getDataBaseName() {
		return DB_NAME;
	}

	@Override
	public int getDataBaseVersion() {
		return DB_VERSION;
	}

}
