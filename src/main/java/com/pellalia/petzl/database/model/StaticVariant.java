/*
 * Stores one static lighting level of a profil: a row in static_variant, linked to its profil by
 * id_profil, holding narrow and wide beam power on top of the columns that Variant handles. Static
 * helpers fetch a profil's rows ordered by level, either as a list by request code or through a
 * UseCursor, or join with profil to get the rows of factory profils. getDistance hands the beam
 * powers, behavior and guaranteed autonomy to Distances. isIdentique compares the same fields with
 * a lamp-side variant.
 */
package com.pellalia.petzl.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Distances;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;

public class StaticVariant extends Variant {

	public final static String TABLE_NAME = "static_variant";
	public final static String COLUMN_INT_POWER_NARROW = "power_narrow";
	public final static String COLUMN_INT_POWER_WIDE = "power_wide";
	
	private int beamPowerNarrow;
	private int beamPowerWide;


	/**
	 * Get all slots corresponding to this profile
	 * @param id_profil
	 */
	public static void getFromIdProfil(DBContext context, long id_profil, int REQUEST_CODE) {
		// Rows come in ascending level, the positions Profil uses as levels when it saves variants
		// read from the lamp.
		context.execRequestForList("SELECT * FROM "+ TABLE_NAME + " WHERE id_profil = " + id_profil + 
				" ORDER BY level", StaticVariant.class, REQUEST_CODE);
	}

	public static void getFromIdProfil(DBContext context, long id_profil, UseCursor callBack) {
		Model.execRequest(context, "SELECT * FROM "+ TABLE_NAME + " WHERE id_profil = " + id_profil +" ORDER BY level", callBack);
	}

	/**
	 * Requête des variantes de tous les profils d'usine, triées par niveau
	 */
	public static void getFactoryVariantFromLevel(DBContext context, int behavior, int REQUEST_CODE){
		// The behavior argument is not part of the query: it returns the static variants of every
		// factory profil. Only the variant's columns are selected, as the profil has an _id too.
		context.execRequestForList("SELECT " + TABLE_NAME + ".* FROM " + TABLE_NAME + 
				" LEFT OUTER JOIN " + Profil.TABLE_NAME + " ON id_profil = " + Profil.TABLE_NAME + "._id" + 
				" WHERE " + Profil.COLUMN_INT_IS_CUSTOM + " = " + 0 +
				"  ORDER BY level", StaticVariant.class, REQUEST_CODE);
	}

	@Override
	public void setValues(Cursor cursor) {
		super.setValues(cursor);
		// In the joined query only the static_variant columns are selected, so _id here is always
		// the variant's own id.
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		beamPowerNarrow = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_POWER_NARROW));
		beamPowerWide = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_POWER_WIDE));
	}

	/*
		Get the Distance following the correct formulas
	 */
	@Override
	public int getDistance(BatteryInfo batteryInfo, LampVirtualDevice connectedDevice) {
		return Distances.getForStaticVariant(getBeamPowerNarrow(),getBeamPowerWide(),getBehavior(), getAutonomyGuaranteed(), connectedDevice);
	}

		@Override
	public ContentValues getValues() {
		ContentValues values = super.getValues();
		values.put(COLUMN_INT_POWER_NARROW, beamPowerNarrow);
		values.put(COLUMN_INT_POWER_WIDE, beamPowerWide);
		return values;
	}

	public void setValues(ContentValues values) {
		super.setValues(values);
		// Both power columns must be present, because each Integer is unboxed into an int.
		beamPowerNarrow = values.getAsInteger(COLUMN_INT_POWER_NARROW);
		beamPowerWide = values.getAsInteger(COLUMN_INT_POWER_WIDE);
	}

	public int getBeamPowerNarrow() {
		return beamPowerNarrow;
	}
	public void setBeamPowerNarrow(int beamPowerNarrow) {
		this.beamPowerNarrow = beamPowerNarrow;
	}
	public int getBeamPowerWide() {
		return beamPowerWide;
	}
	public void setBeamPowerWide(int beamPowerWide) {
		this.beamPowerWide = beamPowerWide;
	}
	public boolean isIdentique(VirtualStaticVariant v) {
		// True only when behavior, guaranteed autonomy, and narrow and wide power all equal the
		// lamp variant's values; level and profil id are not compared.
		return getBehavior() == v.getBehavior() && getAutonomyGuaranteed() == v.getAutonomieGarantie() && getBeamPowerNarrow() == v.getPointu() && getBeamPowerWide()== v.getLarge();
	}


}
