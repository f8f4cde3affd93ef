package com.pellalia.dbmodule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Static and set only by the two-argument constructor; the one-argument constructor fails with
	 * a NullPointerException if that never ran.
	 */
	static private DBInfo dbInfo;
	
	protected DBHelper(Context mContext) {
		super(mContext, dbInfo.getDataBaseName(), null, dbInfo.getDataBaseVersion());
	}
	
	protected DBHelper(Context mContext, DBInfo dbInfo) {
		super(mContext, dbInfo.getDataBaseName(), null, dbInfo.getDataBaseVersion());
		DBHelper.dbInfo = dbInfo;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		ArrayList<String> requetes = new ArrayList<String>();
		for (Class classe : dbInfo.getAllTable()) {
			requetes.add(Model.getRequestCreationTable(classe));
		}
		// All tables are created in one transaction; if one statement fails, none are kept and the
		// error is thrown on to the caller.
		DBManager.manageTransaction(db, requetes);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade logic is left entirely to the DBInfo subclass.
		dbInfo.onUpgrade(db, oldVersion, newVersion);
	}
}
