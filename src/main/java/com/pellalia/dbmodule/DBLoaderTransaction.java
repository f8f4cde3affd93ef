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
		// A failed statement rolls the transaction back and its error leaves loadCursor, so no
		// result is delivered and no change is notified.
		DBManager.manageTransaction(DBManager.getDB(getContext()), allRequete);
		return null;
	}

}
