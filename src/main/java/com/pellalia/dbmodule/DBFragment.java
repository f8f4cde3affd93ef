/*
 * Fragment base that sends database reads and writes through DBSurcharge on the host activity's
 * loader manager and keeps every loader id those calls return. On resume it asks DBSurcharge to
 * re-run the loaders for each table it reads. In onDestroyView it destroys its loaders and
 * unregisters their ids. The fragment must be attached whenever a request method runs, because
 * each one passes getActivity() along.
 */
package com.pellalia.dbmodule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.DBSurchargeInterface;
import com.pellalia.dbmodule.tools.LogTools;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DBFragment extends Fragment implements DBSurchargeInterface, DBContext {

	/**
	 * Ids of every loader started through this fragment; they stay distinct across the activity
	 * and its other fragments because DBSurcharge draws them from one shared counter.
	 */
	private ArrayList<Integer> allIdLoader = new ArrayList<Integer>();

	public final <T extends Model> void execRequestForCursor(String requete, int idUseCursor, Class<T> classTable, boolean updateIfOtherChange) {
		allIdLoader.add(DBSurcharge.execRequestForCursor(getActivity(), this, requete, idUseCursor, classTable, updateIfOtherChange));
	}

	public final <T extends Model> void execRequestWrite(DBLoaderNoResult loader, Class<T> classTable) {
		allIdLoader.add(DBSurcharge.execRequestWrite(getActivity(), loader, classTable));
	}

	public final <T extends Model> void execInTransaction(Collection<String> allRequete, Collection<Class<T>> allClassTable) {
		allIdLoader.add(DBSurcharge.execInTransaction(getActivity(), allRequete, allClassTable));
	}

	public final <T extends Model> void execRequestForList(String requete, Class<T> classTable, int idUseDatas) {
		allIdLoader.add(DBSurcharge.execRequestForList(getActivity(), this, requete, classTable, idUseDatas));
	}

	public final <T extends Model> void execRequestForElement(String requete, Class<T> classTable, int idUseData) {
		allIdLoader.add(DBSurcharge.execRequestForElement(getActivity(), this, requete, classTable, idUseData));
	}

	@Override
	public FragmentActivity getFragmentActivity() {
		return getActivity();
	}
	
	@Override
	public void onDestroyView() {
		// The loaders live in the activity's manager, not the fragment's, so they outlast this
		// view unless they are destroyed here.
		for (int id : allIdLoader) {
			getActivity().getSupportLoaderManager().destroyLoader(id);
		}
		// Drops the ids from DBSurcharge's table map so later table changes no longer force-load
		// them.
		DBSurcharge.removeLoader(allIdLoader);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DBSurcharge.reload(getActivity(), allIdLoader);
	}

	public void traceHere() { Log.w(LogTools.getInfoAppel(1), "#############################################"); }

	public <T extends Model> void notifyTableChange(Class<T> classeDemande) {
		DBSurcharge.notifyChange(classeDemande, getFragmentActivity());
	}
}
