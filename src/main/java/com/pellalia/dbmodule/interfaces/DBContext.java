/*
 * Interface for the host that runs database work for Model. Model's static helpers build SELECT
 * text and pass it here with the model class and a request id chosen by the caller. saveElement,
 * synchroneCreation and delete hand over a DBLoaderNoResult to execRequestWrite.
 * getFragmentActivity supplies the Android context those loaders are built with.
 */
package com.pellalia.dbmodule.interfaces;

import android.support.v4.app.FragmentActivity;

import com.pellalia.dbmodule.DBLoaderNoResult;
import com.pellalia.dbmodule.Model;

import java.util.Collection;

public interface DBContext {
	
	public FragmentActivity getFragmentActivity();
	
	public <T extends Model> void execRequestForCursor(String sql, int idRequete,
			Class<T> type, boolean updateIfOtherChange);

	public <T extends Model> void execRequestForList(String sql, Class<T> type, int idRequete);

	public <T extends Model> void execRequestWrite(DBLoaderNoResult dbLoaderNoResult, Class<T>  type);

	public <T extends Model> void notifyTableChange(Class<T> type);

	public <T extends Model> void execRequestForElement(String sql, Class<T> type, int idRequete);

	public <T extends Model> void execInTransaction(Collection<String> sqlRequests, Collection<Class<T>> type);
}
