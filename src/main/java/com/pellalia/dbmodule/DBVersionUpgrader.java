/*
 * Applies schema steps one version at a time: going from 1 to 3 runs the case for 2 (version1To2)
 * and then the case for 3, which has no step.
 */
package com.pellalia.dbmodule;

import android.database.sqlite.SQLiteDatabase;

public class DBVersionUpgrader {
	public static void upgrader(SQLiteDatabase db, int oldVersion, int newVersion) {
		while(oldVersion < newVersion) {
			oldVersion++;
			switch (oldVersion) {
			case 2:
				version1To2(db);
				break;
			default:
				break;
			}
		}
	}
	
	private static void version1To2(SQLiteDatabase db) {
		
	}
}
