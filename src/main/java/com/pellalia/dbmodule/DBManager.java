/*
 * Holds the app's single writable database, created lazily on the first getDB call, and runs lists
 * of SQL statements as one transaction. init must be called first, because the one-argument
 * DBHelper reads the DBInfo stored by the two-argument constructor.
 */
package com.pellalia.dbmodule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public class DBManager {
	static private DBManager Instance;
	private SQLiteDatabase database = null;
	
	private DBManager() {
		;
	}
	
	protected static SQLiteDatabase getDB(Context mContext) {
		if (Instance == null) {
			Instance = new DBManager();
			Instance.initInstance(mContext);
		}
		return Instance.database;
	}
	
	private void initInstance(Context mContext) {
		database = new DBHelper(mContext).getWritableDatabase();
	}
	
	protected static void init(Context mContext, DBInfo dbInfo) {
		if (Instance == null) {
			new DBHelper(mContext, dbInfo);
			getDB(mContext);
		}
	}
	
	protected static void manageTransaction(SQLiteDatabase db, Collection<String> allRequete) {
		db.beginTransaction();
		try {
			for (String requete : allRequete) {
				db.execSQL(requete);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Commits only if setTransactionSuccessful was reached; otherwise the statements are
			// rolled back and the exception is rethrown.
			db.endTransaction();
		}
	}
}
