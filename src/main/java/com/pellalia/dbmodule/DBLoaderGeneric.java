package com.pellalia.dbmodule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the database loaders: runs loadCursor() on the one database thread, in the order the
 * loads were asked for, so a query sees every write asked before it. It loads as soon as it is
 * started, and a load once asked for runs to its end even if its activity stops meanwhile (the
 * result waits for the activity to start again). The cursor it delivers belongs to the receiver.
 */
public abstract class DBLoaderGeneric extends Loader<Cursor> {

	/**
	 * Every loader in the process shares this one thread, so loads run one at a time in the order
	 * they were asked for.
	 */
	private static final ExecutorService databaseThread = Executors.newSingleThreadExecutor();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final boolean observeForTableChange;
	private boolean loaded = false;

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
	protected void onStartLoading() {
		// A write loader that has run is not run again when its activity restarts; a query that
		// observes its table reloads on every start.
		if (!loaded || observeForTableChange || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		// This is set before the load is queued, so a restart while the load is still running does
		// not queue a second run of a write loader.
		loaded = true;
		databaseThread.execute(new Runnable() {
			@Override
			public void run() {
				final Cursor cursor = loadCursor();
				// The cursor is handed over on the main thread, where Loader results are expected.
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(cursor);
					}
				});
			}
		});
	}
}
