package com.pellalia.dbmodule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the database loaders: runs loadCursor() in the background, and loads as soon as it is
 * started. The cursor it delivers belongs to the receiver.
 */
public abstract class DBLoaderGeneric extends AsyncTaskLoader<Cursor> {

	private final boolean observeForTableChange;
	private boolean delivered = false;

	public DBLoaderGeneric(Context context) {
		this(context, false);
	}

	public DBLoaderGeneric(Activity activity, boolean observeForTableChange) {
		this((Context) activity, observeForTableChange);
	}

	private DBLoaderGeneric(Context context, boolean observeForTableChange) {
		super(context);
		this.observeForTableChange = observeForTableChange;
	}

	public abstract Cursor loadCursor();

	@Override
	public Cursor loadInBackground() {
		return loadCursor();
	}

	@Override
	public void deliverResult(Cursor cursor) {
		delivered = true;
		super.deliverResult(cursor);
	}

	@Override
	protected void onStartLoading() {
		// A write loader that has run is not run again when its activity restarts; a query that
		// observes its table reloads on every start.
		if (!delivered || observeForTableChange || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
