package com.pellalia.dbmodule;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.ModelInterface;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.dbmodule.tools.LogTools;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Classe de base des modeles executant des actions/requetes specifiques
 * Implemente ModelInterface
 */
public abstract class Model implements Serializable, ModelInterface {
	
	/** CONSTANTES **/
	public static final String COLUMN_ID = BaseColumns._ID;

	/** Id en base */
	protected volatile long id;
	
	/** Accesseurs */
	public long getId() {return id;}
	/** Modificateur */
	public void setId(long id) {this.id = id;}
	/** ToString */
	@Override
	public String toString() {return getValues().toString();}
	
	/************************************************************************************************/
	/******************************* METHODES LIEES A LA REFLEXIVITE ********************************/
	/************************************************************************************************/
	public static <T extends Model> T getElement(Cursor c, Class<T> type) {
		// Every Model subclass needs a public no-arg constructor; on failure this logs and returns
		// null, so callers must handle null.
		try {
			T element = type.newInstance();
			element.setValues(c);
			return element;
		} catch (InstantiationException e) {
			LogTools.log("Besoin d'un constructeur public sans param\u00e9tre pour toutes les classes Model");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null; 
	}
	
	/**
	 * Renvoie la table name de la classe en parametres (via reflexivité car mis en static)
	 * 
	 * @param type du model concernee
	 * @return le nom de la table
	 */
	public static <T extends Model> String getTableName(Class<T> type){
		try {
			// TABLE_NAME is read as a public static field, so each subclass must declare it public
			// and static or the name comes back empty.
			Field f = type.getField("TABLE_NAME");
			return (String) f.get(null);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty name yields SQL with no table, which then fails at execution rather than
			// here.
			return "";
		}
	}
	
	/**
	 * Renvoie la requete de creation de la table
	 * 
	 * CREATE TABLE IF NOT EXISTS table_name ( e1 type1, e2 type2 )
	 * 
	 * @param type du model concernee
	 * @return la requete
	 */
	public static <T extends Model> String getRequestCreationTable(Class<T> type){
		StringBuilder builder = new StringBuilder();
		try {
			String tableName = getTableName(type);

			builder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" ( ")
								.append(COLUMN_ID).append(" integer primary key autoincrement");

			// Columns come from public static fields named COLUMN_*, so renaming a constant
			// renames the column; getFields order is not guaranteed, so column order can vary.
			for(Field field : type.getFields()){
				String key = field.getName();

				if(key.startsWith("COLUMN_") && !key.equals("COLUMN_ID")){
					builder.append(", ").append(((String)field.get(null)));

					// Only the COLUMN_INT_ prefix gives an integer column; every other COLUMN_
					// field becomes text.
					if(key.startsWith("COLUMN_INT_")){
						builder.append(" integer");
					}
					else{
						builder.append(" text");
					}
				}
			}

			builder.append(" );");

		} 
		catch (Exception e) {
			// On any reflection error the whole statement is dropped and an empty string is
			// returned, never a partial statement.
			builder = new StringBuilder();
			e.printStackTrace();
		}		

		return builder.toString();
	}
	
	/**
	 * Renvoie la requete pour supprimer une table
	 * 
	 * DROP TABLE IF EXISTS table_name
	 * 
	 * @param type du model concernee
	 * @return la requete
	 */
	public static <T extends Model> String getRequestSuppressionTable(Class<T> type){		
		StringBuilder builder = new StringBuilder();
		try {
			String tableName = getTableName(type);
			builder.append("DROP TABLE IF EXISTS ").append(tableName);

		} 
		catch (Exception e) {
			builder = new StringBuilder();
			e.printStackTrace();
		}
		
		return builder.toString();
	}
	
	
	/************************************************************************************************/
	/*************************** METHODES LIEES AUX INSTANCES DE VARIABLES **************************/
	/************************************************************************************************/
	
	/** 
	 * Methode creant un clone du modele present sans son id (en attente d enregistrement)
	 */
	public Model getClone(){
		Model m = null;
		try {
			m = getClass().newInstance();
			m.setValues(getValues());
			// The id is reset after copying so the clone is written as a new row rather than over
			// the source.
			m.id = 0L;
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return m;
	}
	
	public void saveElement(DBContext dbContext){
		DBLoaderNoResult dbLoader = new DBLoaderNoResult(dbContext.getFragmentActivity().getBaseContext(), getTableName(this.getClass()), getValues(), this);
		dbContext.execRequestWrite(dbLoader, this.getClass());
	}
	
	public void synchroneCreation(DBContext dbContext){
		DBLoaderNoResult dbLoader = new DBLoaderNoResult(dbContext.getFragmentActivity().getBaseContext(), getTableName(this.getClass()), getValues(), this);
		dbContext.execRequestWrite(dbLoader, this.getClass());
		// Blocks the calling thread until the write sets the id; if the write never sets it, this
		// loop never ends, so it must not run on the thread that performs the write.
		while(this.id == 0L){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Renvoie une requete de delete a l'instance utilisant ses id et table name afin de la supprimer de la base de donnee
	 * */
	public void delete(DBContext dbContext){
		// Null values mark this loader as a delete of the row with this instance's id.
		DBLoaderNoResult dbLoader = new DBLoaderNoResult(dbContext.getFragmentActivity().getBaseContext(), getTableName(this.getClass()), null, this);
		dbContext.execRequestWrite(dbLoader, this.getClass());
	}
	
	
	
	/************************************************************************************************/
	/******************************** METHODES LIEES AUX REQUESTES **********************************/
	/************************************************************************************************/
	/**
	 * Redirection vers DBSurcharge
	 */
	protected static void execRequest(DBContext dbContext, String sqlRequest, UseCursor useCursor){
		DBSurcharge.execRequest(dbContext.getFragmentActivity(), sqlRequest, useCursor);
	}
	
	/**
	 * Creation de la classe et implementation dans une liste de type a partir du cursor.
	 * La ArrayList est TOUJOURS instanciee (jamais de nullPoint pour la recupere
	 */
	public static <T extends Model> ArrayList<T> readCursorForList(Cursor c, Class<T> type){			
		final ArrayList<T> list = new ArrayList<T>();

		// A null cursor gives an empty list, never null.
		if(c == null){
			return list;
		}

		if (c.moveToFirst()) {
			do{
				// getElement can return null, so the list may hold null entries.
				list.add(getElement(c, type));
			}
			while (c.moveToNext());
		}
		return list;
	}
	
	/**
	 * Cree et instancie un element de type par le cursor. L element peut etre null.
	 */
	public static <T extends Model> T readCursorForElement(Cursor c, Class<T> type){
		// Only the first row is read; further rows are ignored.
		if(c != null && c.moveToFirst()) {
			return getElement(c, type);
		}
		return null;
	}
	
	public static <T extends Model> void getTable(DBContext dbContext, Class<T> type, int idRequete){
		String sql = "SELECT *" + " FROM " + getTableName(type);
		dbContext.execRequestForList(sql, type, idRequete);
	}
	
	public static <T extends Model> void getTableWithCursor(DBContext dbContext, Class<T> type, int idRequete){
		String sql = "SELECT *" + " FROM " + getTableName(type);
		dbContext.execRequestForCursor(sql, idRequete, type, false);
	}
	
	public static <T extends Model> void getById(DBContext dbContext, Class<T> type, long id, int idRequete){
		String sql = "SELECT *"
				+ " FROM " + getTableName(type)
				+ " WHERE " + COLUMN_ID +  " =  " + id;
		dbContext.execRequestForElement(sql, type, idRequete);
	}
	
	public static <T extends Model> void getByIdProf(DBContext dbContext, Class<T> type, long idProf, int idRequete){
		String sql = "SELECT *"
				+ " FROM " + getTableName(type)
				+ " WHERE id_profil" +  " =  " + idProf;
		dbContext.execRequestForElement(sql, type, idRequete);
	}
	
	public static <T extends Model> void getCursorById(DBContext dbContext, Class<T> type, long id, int idRequete){
		String sql = "SELECT *"
				+ " FROM " + getTableName(type)
				+ " WHERE " + COLUMN_ID +  " =  " + id;
		dbContext.execRequestForCursor(sql, idRequete, type, false);
	}
}
