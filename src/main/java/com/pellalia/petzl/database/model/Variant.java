/*
 * Holds the fields every profile variant row shares (owning profile id, level, guaranteed autonomy
 * and behavior) and maps them to and from Android ContentValues and Cursor rows under the column
 * names declared here. Subclasses add their own data and must supply getDistance. Remaining
 * autonomy is worked out by Autonomie from the stored guaranteed value.
 */
package com.pellalia.petzl.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Autonomie;
import com.pellalia.petzl.appliances.info.BatteryInfo;

public abstract class Variant extends Model {
    /**
     * Column names used both by getValues when writing and by both setValues overloads when
     * reading back, so a rename here changes both directions.
     */
    public static final String COLUMN_INT_ID_PROFIL = "id_profil";
    public static final String COLUMN_INT_LEVEL = "level";
    public static final String COLUMN_INT_AUTONOMY_GUARANTEED = "autonomy_guaranteed";
    public static final String COLUMN_INT_BEHAVIOR = "behavior";

    /**
     * Id of the owning profile row; ProfilCreator fills it from profil.getId() before the variant
     * is saved.
     */
    private long idProfil;
    private int level;
    private int autonomyGuaranteed;
    private int behavior;


    public Variant() {
    }

    @Override
    public ContentValues getValues() {
        // _id is never put, so writing leaves the row id to the database layer; only
        // setValues(Cursor) reads it back into id.
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_INT_ID_PROFIL, idProfil);
        contentValues.put(COLUMN_INT_AUTONOMY_GUARANTEED, autonomyGuaranteed);
        contentValues.put(COLUMN_INT_BEHAVIOR, behavior);
        contentValues.put(COLUMN_INT_LEVEL, level);
        return contentValues;
    }

    @Override
    public void setValues(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.idProfil = cursor.getLong(cursor.getColumnIndex(COLUMN_INT_ID_PROFIL));
        this.autonomyGuaranteed = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_AUTONOMY_GUARANTEED));
        this.behavior = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_BEHAVIOR));
        this.level = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_LEVEL));
    }

    @Override
    public void setValues(ContentValues values) {
        // Every key must be present: getAsLong and getAsInteger return null for a missing key, and
        // unboxing that into the primitive field throws NullPointerException.
        this.idProfil = values.getAsLong(COLUMN_INT_ID_PROFIL);
        this.autonomyGuaranteed = values.getAsInteger(COLUMN_INT_AUTONOMY_GUARANTEED);
        this.behavior = values.getAsInteger(COLUMN_INT_BEHAVIOR);
        this.level = values.getAsInteger(COLUMN_INT_LEVEL);
    }

    public long getIdProfil() {
        return idProfil;
    }

    public void setIdProfil(long idProfil) {
        this.idProfil = idProfil;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public int getAutonomyGuaranteed() {
        return autonomyGuaranteed;
    }

    public void setAutonomyGuaranteed(int autonomyGuaranteed) {
        this.autonomyGuaranteed = autonomyGuaranteed;
    }

    /**
     * Delegates to Autonomie.getRestant, passing this variant's guaranteed autonomy along with the
     * live battery data.
     */
    public int getAutonomieRestante(BatteryInfo batteryInfo) {
        return Autonomie.getRestant(batteryInfo, autonomyGuaranteed);
    }
    public abstract int getDistance(BatteryInfo batteryInfo, LampVirtualDevice lampLight);
}
