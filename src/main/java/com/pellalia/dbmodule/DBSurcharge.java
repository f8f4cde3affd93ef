/*
 * Starts database work as loaders on an activity's loader manager and routes the results back to
 * the caller. Ids come from one static counter, so they stay unique across an activity and its
 * fragments. A map from model class to loader ids lets a write or a transaction force-load every
 * cursor loader that reads the changed table. Cursor requests stay alive and are re-run on
 * changes. Writes, transactions, and list or element reads destroy their loader once the result
 * arrives. Each exec method returns its loader id for the caller to track.
 */
package com.pellalia.dbmodule;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;

import com.pellalia.dbmodule.interfaces.DBSurchargeInterface;
import com.pellalia.dbmodule.interfaces.UseCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DBSurcharge {

    /**
     * Next loader id; each exec method takes the current value and then increments it, so the
     * first call gets 0.
     */
    private static int loaderCounter = 0;
    /**
     * Maps a model class to the ids of the cursor loaders that read it. Only execRequestForCursor
     * adds entries, and every access holds this map's lock.
     */
    private final static HashMap<Class, ArrayList<Integer>> map_table_loader = new HashMap<Class, ArrayList<Integer>>();

    private static <T extends Model> void saveLoader(int id, Class<T> table) {
        synchronized (map_table_loader) {
            ArrayList<Integer> allIdCorrespondant = map_table_loader.get(table);
            if (allIdCorrespondant == null) {
                allIdCorrespondant = new ArrayList<Integer>();
                map_table_loader.put(table, allIdCorrespondant);
            }
            allIdCorrespondant.add(id);
        }
    }

    /**
     * Refreshes each table that at least one of the given ids reads. notifyChange then force-loads
     * all loaders registered for that table, including those of other callers.
     */
    protected static void reload(FragmentActivity activity, Collection<Integer> allIdLoader) {
        synchronized (map_table_loader) {
            for (Class classe : map_table_loader.keySet()) {
                boolean readByCaller = false;
                for (int id : map_table_loader.get(classe)) {
                    if (allIdLoader.contains(id)) {
                        readByCaller = true;
                        break;
                    }
                }
                if (readByCaller) {
                    notifyChange(classe, activity);
                }
            }
        }
    }

    protected static void removeLoader(Collection<Integer> allIdLoader) {
        synchronized (map_table_loader) {
            // Works on a copy so that found ids can be crossed off and the scan can stop once none
            // are left; the caller's collection is not changed.
            ArrayList<Integer> allIdBis = new ArrayList<Integer>(allIdLoader);
            ArrayList<Class> allClassUseless = new ArrayList<Class>();
            for (Class classe : map_table_loader.keySet()) {
                if (allIdBis.isEmpty()) {
                    break;
                }
                ArrayList<Integer> allId = map_table_loader.get(classe);
                ArrayList<Integer> allIdUseless = new ArrayList<Integer>();
                for (int i: allId) {
                    if (allIdBis.contains(i)) {
                        allIdUseless.add(i);
                        allIdBis.remove(new Integer(i));
                        if (allIdBis.isEmpty()) {
                            break;
                        }
                    }
                }
                allId.removeAll(allIdUseless);
                // With {A:[0,2], B:[1]} and ids [0,1], A keeps [2] and B becomes empty. Only B is
                // removed, and the removal happens after the key loop so the map is not changed
                // while it is being iterated.
                if (allId.isEmpty()) {
                    allClassUseless.add(classe);
                }
            }

            for (Class classe : allClassUseless) {
                map_table_loader.remove(classe);
            }
        }
    }

    /**
     * Force-loads each registered loader for the table that this activity's manager still holds.
     * Ids with no loader there are skipped, and an IllegalStateException is logged rather than
     * stopping the loop.
     */
    protected static <T extends Model> void notifyChange(Class<T> classeDemande, FragmentActivity activity) {
        synchronized (map_table_loader) {
            ArrayList<Integer> allId = map_table_loader.get(classeDemande);
            if (allId != null) {
                LoaderManager lm = activity.getSupportLoaderManager();
                for (int idLoader : allId) {
                    try {
                        Loader<Cursor> loader = lm.getLoader(idLoader);
                        if (loader != null) {
                            loader.forceLoad();
                        }
                    } catch (IllegalStateException e) {
                        Log.e("DBSurcharge", e.getMessage());
                    }
                }
            }
        }
    }

    private static <T extends Model> void notifyChange(Collection<Class<T>> classeDemande, FragmentActivity activity) {
        for (Class classe : classeDemande) {
            notifyChange(classe, activity);
        }
    }

    private DBSurcharge() {
    }

    public static <T extends Model> int execRequestForCursor(final FragmentActivity activity, final DBSurchargeInterface receiver, String requete, final int idUseCursor, Class<T> classTable, boolean updateIfOtherChange) {
        final int idLoader = loaderCounter;
        loaderCounter++;
        // Built once, outside the callbacks; onCreateLoader hands back this same instance.
        final DBLoaderResult loader = new DBLoaderResult(activity, requete, updateIfOtherChange);
        LoaderCallbacks<Cursor> callbacks = new LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Each finished load, including those forced by notifyChange, delivers the new
                // cursor to the receiver under idUseCursor; a reset delivers null.
                receiver.useCursor(idUseCursor, cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                receiver.useCursor(idUseCursor, null);
            }
        };
        // Registered under the table, so later changes to that table re-run this query.
        saveLoader(idLoader, classTable);

        try {
            // If the manager refuses the restart with an IllegalStateException, the id is still
            // registered and returned, but no load runs now.
            activity.getSupportLoaderManager().restartLoader(idLoader, null, callbacks);
        } catch (IllegalStateException e) {

        }
        return idLoader;
    }

    public static <T extends Model> int execRequestWrite(final FragmentActivity activity, final DBLoaderNoResult loader, final Class<T> classTable) {
        final int idLoader = loaderCounter;
        loaderCounter++;
        final LoaderCallbacks<Cursor> callbacks = new LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // After the write, the table's cursor loaders are force-loaded, and then this
                // one-shot loader is destroyed.
                notifyChange(classTable, activity);
                try {
                    activity.getSupportLoaderManager().destroyLoader(idLoader);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        // The restart is posted to the UI thread, so this method may return the id before the
        // loader has started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getSupportLoaderManager().restartLoader(idLoader, null, callbacks);
            }
        });
        return idLoader;

    }

    public static <T extends Model> int execInTransaction(final FragmentActivity activity, final Collection<String> allRequete, final Collection<Class<T>> classTables) {
        final int idLoader = loaderCounter;
        loaderCounter++;

        LoaderCallbacks<Cursor> callbacks = new LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // A fresh transaction loader is created on each onCreateLoader, using the
                // activity's base context.
                return new DBLoaderTransaction(activity.getBaseContext(), allRequete);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Every listed table is notified, and then the loader is destroyed so that it runs
                // only once.
                notifyChange(classTables, activity);
                activity.getSupportLoaderManager().destroyLoader(idLoader);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };

        activity.getSupportLoaderManager().restartLoader(idLoader, null, callbacks);
        return idLoader;

    }

    public static <T extends Model> int execRequestForList(final FragmentActivity activity, final DBSurchargeInterface receiver, String requete, final Class<T> classTable, final int idUseDatas) {
        return execRequest(activity, requete, new UseCursor() {
            @Override
            public void use(Cursor cursor) {
                // The cursor is turned into a list of classTable models and handed to the receiver
                // under idUseDatas.
                receiver.useDatas(idUseDatas, Model.readCursorForList(cursor, classTable));
            }
        });
    }

    public static <T extends Model> int execRequestForElement(final FragmentActivity activity, final DBSurchargeInterface receiver, String requete, final Class<T> classTable, final int idUseData) {
        return execRequest(activity, requete, new UseCursor() {
            @Override
            public void use(Cursor cursor) {
                // The cursor is read as a single classTable model and handed to the receiver under
                // idUseData.
                receiver.useData(idUseData, Model.readCursorForElement(cursor, classTable));
            }
        });
    }

    /**
     * Shared one-shot read: the id is not added to the table map, so table changes never re-run
     * it.
     */
    protected static int execRequest(final FragmentActivity activity, final String requete, final UseCursor cursorUser) {
        final int idLoader = loaderCounter;
        loaderCounter++;
        LoaderCallbacks<Cursor> callbacks = new LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Created with change observation turned off.
                return new DBLoaderResult(activity, requete, false);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // The loader is destroyed right after its cursor is used, so each call reads once.
                // An IllegalStateException from either step is printed, not thrown.
                try {
                    cursorUser.use(cursor);
                    activity.getSupportLoaderManager().destroyLoader(idLoader);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                cursorUser.use(null);
            }
        };

        activity.getSupportLoaderManager().restartLoader(idLoader, null, callbacks);
        return idLoader;
    }
}
