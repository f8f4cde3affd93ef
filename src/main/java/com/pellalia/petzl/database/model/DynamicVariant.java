package com.pellalia.petzl.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.Distances;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;

/**
 * Dynamic beam variant of a profile: five integer thresholds stored alongside the base Variant
 * columns.
 */
public class DynamicVariant extends Variant {

	public static final String TABLE_NAME = "dynamic_variant";
	
	public static final String COLUMN_INT_READING_THRESHOLD = "threshold";
	public static final String COLUMN_INT_BEAM_NARROW_START_DISTANCE = "narrow_start_distance";
	public static final String COLUMN_INT_BEAM_NARROW_THRESHOLD_MAX = "narrow_threshold_max";
	public static final String COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX = "wide_threshold_max";
	public static final String COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX = "wide_threshold_max_when_narrow_max";
	
	
	private int readindThreshold;
	private int beamNarrowStartDistance;
	private int beamNarrowThresholdMax;
	private int beamWideThresholdMax;
	private int beamWideThresholdMaxWhenNarrowIsMax;
	
	
	
	
	/**
	 * cherche les enregistrements de la base de donnée qui ont un id_profil égal à id, triés par level
	 */
	public static void getFromIdProfil(DBContext context, long id, int idRequete)
	{
		// The id is concatenated into the SQL text; being a long it can only add digits and a
		// sign. Rows come back ordered by level, and the outcome is delivered under idRequete rather
		// than returned.
		context.execRequestForList("SELECT * FROM " + TABLE_NAME + " WHERE id_profil = " + id + " ORDER BY level", DynamicVariant.class, idRequete);
	}
	
	/**
	 * cherche les enregistrements de la base de donnée qui ont un id_profil égal à id, triés par level
	 */
	public static void getFromIdProfil(DBContext context, long id, UseCursor callBack)
	{
		// Same query as the idRequete overload, but each resulting cursor goes to callBack through
		// Model.execRequest.
		Model.execRequest(context, "SELECT * FROM " + TABLE_NAME + " WHERE id_profil = " + id + " ORDER BY level", callBack);
	}
	
	/**
	 * The level argument is not used in the query; every dynamic variant of a non-custom profile
	 * is returned, ordered by level.
	 */
	public static void getFactoryVariantFromLevel(DBContext context, int level, int idRequete)
	{
		//requet avec jointure 
		String req = "SELECT " + TABLE_NAME + ".* FROM " + TABLE_NAME + " LEFT OUTER JOIN profil ON id_profil = profil._id WHERE isCustom = 0  ORDER BY level";
		// Only the variant's columns are selected, so _id is the variant's and not its profil's.
		context.execRequestForList(req, DynamicVariant.class, idRequete);
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
//																								 //
//                          						METHODES DE LA CLASSE                            //
//                            																	 //
///////////////////////////////////////////////////////////////////////////////////////////////////		

	

	@Override
	public ContentValues getValues() {
		// Parent columns first, then this class's five thresholds under their column constants.
		ContentValues res = super.getValues();
		
		res.put(COLUMN_INT_READING_THRESHOLD, readindThreshold);
		res.put(COLUMN_INT_BEAM_NARROW_START_DISTANCE, this.beamNarrowStartDistance);
		res.put(COLUMN_INT_BEAM_NARROW_THRESHOLD_MAX, this.beamNarrowThresholdMax);
		res.put(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX, this.beamWideThresholdMax);
		res.put(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX, this.beamWideThresholdMaxWhenNarrowIsMax);
		
		return res;
	}
	
	@Override
	public void setValues(Cursor c)
	{
		super.setValues(c);
		
		// getColumnIndex returns -1 for an absent column, and getInt then fails, so the query must
		// select all five threshold columns.
		readindThreshold = c.getInt(c.getColumnIndex(COLUMN_INT_READING_THRESHOLD));
		beamNarrowStartDistance = c.getInt(c.getColumnIndex(COLUMN_INT_BEAM_NARROW_START_DISTANCE));
		beamNarrowThresholdMax = c.getInt(c.getColumnIndex(COLUMN_INT_BEAM_NARROW_THRESHOLD_MAX));
		beamWideThresholdMax = c.getInt(c.getColumnIndex(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX));
		beamWideThresholdMaxWhenNarrowIsMax = c.getInt(c.getColumnIndex(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX));
	}
	
	@Override
	public void setValues(ContentValues c)
	{
		super.setValues(c);
		
		// getAsInteger returns null for a missing key, and unboxing it into an int field throws,
		// so all five keys must be present.
		readindThreshold = c.getAsInteger(COLUMN_INT_READING_THRESHOLD);
		beamNarrowStartDistance = c.getAsInteger(COLUMN_INT_BEAM_NARROW_START_DISTANCE);
		beamNarrowThresholdMax = c.getAsInteger(COLUMN_INT_BEAM_NARROW_THRESHOLD_MAX);
		beamWideThresholdMax = c.getAsInteger(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX);
		beamWideThresholdMaxWhenNarrowIsMax = c.getAsInteger(COLUMN_INT_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX);
	}
 
	
///////////////////////////////////////////////////////////////////////////////////////////////////
//																								 //
//                          							ACCESSEURS                                   //
//                            																	 //
///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getDistance(BatteryInfo battery, LampVirtualDevice device)
	{
		// Only the narrow and wide maxima feed the distance, together with the guaranteed autonomy
		// and behaviour; battery is ignored, as are the reading threshold, the narrow start
		// distance and the wide maximum used when narrow is at its maximum.
		return Distances.getForDynamicVariant(this.getAutonomyGuaranteed(), beamNarrowThresholdMax, beamWideThresholdMax, getBehavior(), device);
	}
	
	/**
	 * @return the readindThreshold
	 */
	public int getReadindThreshold() {
		return readindThreshold;
	}

	/**
	 * @param readindThreshold the readindThreshold to set
	 */
	public void setReadindThreshold(int readindThreshold) {
		this.readindThreshold = readindThreshold;
	}

	/**
	 * @return the beamNarrowStartDistance
	 */
	public int getBeamNarrowStartDistance() {
		return beamNarrowStartDistance;
	}

	/**
	 * @param beamNarrowStartDistance the beamNarrowStartDistance to set
	 */
	public void setBeamNarrowStartDistance(int beamNarrowStartDistance) {
		this.beamNarrowStartDistance = beamNarrowStartDistance;
	}

	/**
	 * @return the beamNarrowThresholdMax
	 */
	public int getBeamNarrowThresholdMax() {
		return beamNarrowThresholdMax;
	}

	/**
	 * @param beamNarrowThresholdMax the beamNarrowThresholdMax to set
	 */
	public void setBeamNarrowThresholdMax(int beamNarrowThresholdMax) {
		this.beamNarrowThresholdMax = beamNarrowThresholdMax;
	}

	/**
	 * @return the beamWideThresholdMax
	 */
	public int getBeamWideThresholdMax() {
		return beamWideThresholdMax;
	}

	/**
	 * @param beamWideThresholdMax the beamWideThresholdMax to set
	 */
	public void setBeamWideThresholdMax(int beamWideThresholdMax) {
		this.beamWideThresholdMax = beamWideThresholdMax;
	}

	

	/**
	 * @return the beamWideThresholdMaxWhenNarrowIsMax
	 */
	public int getBeamWideThresholdMaxWhenNarrowIsMax() {
		return beamWideThresholdMaxWhenNarrowIsMax;
	}

	/**
	 * @param beamWideThresholdMaxWhenNarrowIsMax the beamWideThresholdMaxWhenNarrowIsMax to set
	 */
	public void setBeamWideThresholdMaxWhenNarrowIsMax(
			int beamWideThresholdMaxWhenNarrowIsMax) {
		this.beamWideThresholdMaxWhenNarrowIsMax = beamWideThresholdMaxWhenNarrowIsMax;
	}
	
	
	
	
	/**
	 * permet de definir si les variantes dynamique dynamiques dans la base de donnée et dans la lampe sont identique
	 *
	 */
	public boolean isIdentique(VirtualDynamicVariant v)
	{
		// Compares the behaviour, the guaranteed autonomy and all five thresholds; any single
		// difference, or a null lamp variant, counts as not identical.
		if (v == null) return false;
		
		if (getBehavior()!=v.getBehavior())
			return false;

		
		if (getAutonomyGuaranteed()!=v.getAutonomieGarantie())
			return false;
		
		if (this.getBeamNarrowStartDistance()!=v.getDebut_pointu())
			return false;
		
		if (this.getBeamNarrowThresholdMax()!=v.getSeuil_max_pointu())
			return false;
		
		
		if (this.getBeamWideThresholdMax()!=v.getSeuil_max_large())
			return false;
		
		if (this.getBeamWideThresholdMaxWhenNarrowIsMax() != v.getSeuil_max_quand_pointu_max())
			return false;
		
		
		if (this.getReadindThreshold()!=v.getSeuil_lecture())
			return false;
		
		return true;
	}
}
