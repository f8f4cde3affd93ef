/*
 * Activity base that opens the database when created and sends reads and writes through
 * DBSurcharge on its own loader manager, keeping each loader id returned. Subclasses describe the
 * database through getDBInfo. On resume, the loaders for the tables it reads are re-run. On
 * destroy, their ids are removed from DBSurcharge's table map.
 */
package com.pellalia.dbmodule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.DBSurchargeInterface;
import com.pellalia.dbmodule.tools.LogTools;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DBFragmentActivity extends FragmentActivity implements DBSurchargeInterface, DBContext {

	/**
	 * Loader ids from this activity's requests, used to find which tables to refresh in onResume
	 * and which ids to unregister in onDestroy.
	 */
	private ArrayList<Integer> allIdLoader = new ArrayList<Integer>();

	public final <T extends Model> void execRequestForCursor(String requete, int idUseCursor, Class<T> classTable, boolean updateIfOtherChange) {
		allIdLoader.add(DBSurcharge.execRequestForCursor(this, this, requete, idUseCursor, classTable, updateIfOtherChange));
	}

	public final <T extends Model> void execRequestWrite(DBLoaderNoResult loader, Class<T> classTable) {
		allIdLoader.add(DBSurcharge.execRequestWrite(this, loader, classTable));
	}

	public final <T extends Model> void execInTransaction(Collection<String> allRequete, Collection<Class<T>> allClassTable) {
		allIdLoader.add(DBSurcharge.execInTransaction(this, allRequete, allClassTable));
	}

	public final <T extends Model> void execRequestForList(String requete, Class<T> classTable, int idUseDatas) {
		allIdLoader.add(DBSurcharge.execRequestForList(this, this, requete, classTable, idUseDatas));
	}

	public final <T extends Model> void execRequestForElement(String requete, Class<T> classTable, int idUseData) {
		allIdLoader.add(DBSurcharge.execRequestForElement(this, this, requete, classTable, idUseData));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any request can be made, so the database helper holds this DBInfo before
		// DBManager first opens the database; once the DBManager instance exists, later calls do
		// nothing.
		DBManager.init(getBaseContext(), getDBInfo());
	}

	/**
	 * Called during super.onCreate, so it must not rely on fields that the subclass sets after
	 * that call.
	 */
	protected abstract DBInfo getDBInfo();
	
	@Override
	protected void onResume() {
		super.onResume();
		DBSurcharge.reload(this, allIdLoader);
	}
	
	@Override
	protected void onDestroy() {
		DBSurcharge.removeLoader(allIdLoader);
		super.onDestroy();
	}

	public void traceHere() { Log.w(LogTools.getInfoAppel(1), "#############################################"); }

	@Override
	public FragmentActivity getFragmentActivity() {
		return this;
	}

	public <T extends Model> void notifyTableChange(Class<T> classeDemande) {
		DBSurcharge.notifyChange(classeDemande, this);
	}
}
