package com.pellalia.dbmodule.interfaces;

import android.database.Cursor;

import com.pellalia.dbmodule.Model;

import java.util.ArrayList;

/**
 * Callbacks receiving query results; idRequete matches the id passed when the request was started.
 */
public interface DBSurchargeInterface {
	
	/**
	 * Cette methode est surcharge par les utilisateurs
	 */
	public void useCursor(int idRequete, Cursor c);

	/**
	 * Cette methode est surcharge par les utilisateurs
	 * Recoit l'element lu par la requete
	 */
	public <T extends Model> void useData(int idRequete, T instance);

	/**
	 * Cette methode est surcharge par les utilisateurs
	 * Recoit la liste des elements lus par la requete
	 */
	public <T extends Model> void  useDatas(int idRequete, ArrayList<T> instances);

}
