package com.pellalia.dbmodule;

import android.content.Context;
import android.database.Cursor;

import java.util.Collection;

public class DBLoaderTransaction extends DBLoaderGeneric {

	private Collection<String> allRequete;

	public DBLoaderTransaction(Context context, Collection<String> allRequete) {
		super(context);
		this.allRequete = allRequete;
	}

	@Override
	public Cursor loadCursor() {
		// Errors are swallowed inside manageTransaction, so the loader finishes normally even if
		// the transaction was rolled back.
		DBManager.manageTransaction(DBManager.getDB(getContext()), allRequete);
		return null;
	}

}
