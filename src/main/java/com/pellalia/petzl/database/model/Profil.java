/*
 * Maps rows of the profil table to objects and back, and builds the SQL text that lists and looks
 * up profils by custom flag, name and product model, handing it to a DBContext that returns
 * results by request code or to a UseCursor callback. Each profil owns static and dynamic variant
 * rows linked by id_profil. supprimerProfil deletes those rows, the image file and then the profil
 * row. putProfilToLamp reads the static rows, then the dynamic ones, and passes both lists to the
 * lamp device. isAnExistingProfil matches a name reported by the lamp against stored rows and
 * either selects a match as current or stores a new custom profil with the lamp's variants.
 */
package com.pellalia.petzl.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pellalia.dbmodule.DBFragmentActivity;
import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.database.xml.ProfilCreator;
import com.pellalia.petzl.tools.ImageUtils;
import com.pellalia.petzl.tools.LightUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Profil extends Model {

	public static final String TABLE_NAME = "profil";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PRODUCT_MODEL = "productModel";
	public static final String COLUMN_IMAGE_NAME = "image_name";
	public static final String COLUMN_INT_IS_CUSTOM = "isCustom";
	public static final String COLUMN_DESCRIPTION_FR = "description_fr";
	public static final String COLUMN_DESCRIPTION_EN = "description_en";
	public static final String COLUMN_DESCRIPTION_DE = "description_de";
	public static final String COLUMN_DESCRIPTION_IT = "description_it";
	public static final String COLUMN_DESCRIPTION_ES = "description_es";
	public static final String COLUMN_DESCRIPTION_JA = "description_ja";

	/**
	 * Selectors for requestConstructor: 0 gives the factory profils (isCustom = 0) and 1 the
	 * custom ones (isCustom = 1).
	 */
	private static final int REQUEST_EXTRACT_NO_CUSTOM = 0;
	private static final int REQUEST_EXTRACT_CUSTOM = 1;
	private String name;
	private String image_name;
	private String productModel;
	/**
	 * Stored as an int column; setIsCustom writes only 0 or 1, and isCustom() treats any value
	 * other than 1 as false.
	 */
	private int isCustom;
	
	private String description_fr;
	private String description_en;
	private String description_de;
	private String description_es;
	private String description_it;
	private String description_ja;

	/**
	 * The setValues methods never touch these lists; variants live in their own tables and are
	 * read with StaticVariant or DynamicVariant.getFromIdProfil.
	 */
	private ArrayList<StaticVariant> staticVariants;
	private ArrayList<DynamicVariant> dynamicVariants;

	/**
	 * Both lists start empty, so addStatic and addDynamic can call size() and get() without a null
	 * check.
	 */
	public Profil() {
		staticVariants = new ArrayList<StaticVariant>();
		dynamicVariants = new ArrayList<DynamicVariant>();
	}

	/**
	 * Create from Xml document
	 * @param activity
	 * @param source the XML InputStream
	 * @return a profil built from XML
	 */
	public static Profil createProfilFromXml(DBFragmentActivity activity, InputStream source)
	{
		return ProfilCreator.createFromXml(activity, source);
	}


	public static void getCursorAllProfilFactory(DBContext context, int REQUEST_CODE) {
		// Factory profils only, delivered as a cursor tagged with REQUEST_CODE.
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_NO_CUSTOM), REQUEST_CODE, Profil.class, false);
	}

	/**
	 * The text is appended to the isCustom = 0 query, which already has a WHERE, so it joins with
	 * AND. ORDER BY (_id=idProfil) DESC puts the row with that id first, because the comparison is
	 * 1 for it and 0 for the others, then sorts the rest by _id: with idProfil 7 and ids 3, 7, 9
	 * the order is 7, 3, 9. In SQL a NULL productModel fails both != 'nao' and = 'nao', so such
	 * rows appear in neither sorted list.
	 */
	public static void getCursorAllProfilFactorySorted(DBContext context, int REQUEST_CODE, long idProfil) {
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_NO_CUSTOM) + " AND productModel != \'nao\' ORDER BY (_id=" + idProfil + ") DESC, _id", REQUEST_CODE, Profil.class, false);
	}

	/**
	 * Same ordering as the method above, keeping only the rows whose productModel is 'nao'.
	 */
	public static void getCursorAllProfilFactorySortedNao(DBContext context, int REQUEST_CODE, long idProfil) {
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_NO_CUSTOM) + " AND productModel = \'nao\'  ORDER BY (_id=" + idProfil + ") DESC, _id", REQUEST_CODE, Profil.class, false);
	}

	public static void getAllProfilFactory(DBContext context, int REQUEST_CODE) {
		// Same query as getCursorAllProfilFactory, but the rows come back as a list of Profil
		// objects under REQUEST_CODE.
		context.execRequestForList(Profil.requestConstructor(REQUEST_EXTRACT_NO_CUSTOM), Profil.class, REQUEST_CODE);
	}
	public static void getCursorAllProfilCustom(DBContext context, int REQUEST_CODE) {
		// Custom counterpart of getCursorAllProfilFactory.
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_CUSTOM), REQUEST_CODE, Profil.class, false);
	}

	public static void getCursorAllProfilCustomSorted(DBContext context, int REQUEST_CODE, long idProfil) {
		// Custom counterpart of getCursorAllProfilFactorySorted, with the same ordering by
		// idProfil first.
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_CUSTOM) + " AND productModel != \'nao\' ORDER BY (_id=" + idProfil + ") DESC, _id", REQUEST_CODE, Profil.class, false);
	}

	public static void getCursorAllProfilCustomSortedNao(DBContext context, int REQUEST_CODE, long idProfil) {
		// Custom counterpart of getCursorAllProfilFactorySortedNao.
		context.execRequestForCursor(Profil.requestConstructor(REQUEST_EXTRACT_CUSTOM) + " AND productModel = \'nao\' ORDER BY (_id=" + idProfil + ") DESC, _id", REQUEST_CODE, Profil.class, false);
	}
	
	public static void getProfil(DBContext context,Set<Long> list, int REQUEST_CODE, boolean nao) {
		// Each id is quoted as text. For ids {4, 9} with nao false the loop gives "... IN ( '4',
		// '9', ", and the final text is "... IN ( '4', '9' ) AND productModel != 'nao' ORDER BY
		// _id". Because of ORDER BY, the iteration order of the set does not matter.
		String requete = "SELECT * FROM profil WHERE _id IN ( ";
		for (Iterator i = list.iterator(); i.hasNext();) {
			requete += "\'" + i.next() + "\', ";
		}
		// Cutting the last two characters removes the trailing ", " left by the loop; an empty set
		// keeps "( " and leaves an empty list, which matches no row.
		requete = requete.substring(0, (requete.length() - (list.isEmpty() ? 0 : 2))) + " ) AND productModel" + (nao?" = ":" != ") +"\'nao\' ORDER BY _id";

		context.execRequestForList(requete, Profil.class, REQUEST_CODE);
		
	}
	
	public static void getProfilByName(DBContext context,String nom,UseCursor callBack, String symbol) {
		
		// The name is embedded between double quotes with each inner double quote doubled; symbol is
		// pasted in as the comparison operator, such as " = " or " != ".
		String requete = "SELECT * FROM profil WHERE name LIKE \""+String.valueOf(nom).replace("\"", "\"\"")+"\" AND productModel"+symbol+"\'nao\'";
		// Because the name goes to LIKE, a % or _ inside it acts as a wildcard, and ASCII letters
		// match regardless of case. A null nom becomes the text "null" through String.valueOf.
		Model.execRequest(context, requete, callBack);
		
	}

	public static void getByNameAndCustom(DBContext context, String nom, boolean custom, UseCursor callBack) {
		// When nom is null or empty, no query runs and callBack is never called. A name made only
		// of spaces passes this check and is searched as ''.
		if (nom != null && !nom.isEmpty()) {
			// The name is trimmed and each single quote doubled, so O'Neil is searched as
			// 'O''Neil'. custom maps to isCustom = 1 or 0.
			String requete = "SELECT * FROM profil WHERE name LIKE \'" + nom.trim().replaceAll("\'", "\'\'") + "\' AND isCustom = " + (custom ? 1 : 0);
			Model.execRequest(context, requete, callBack);
		}
	}

	public static void getByNameCustomAndModel(DBContext context, String nom, boolean custom, UseCursor callBack, String symbol) {
		if (nom != null && !nom.isEmpty()) {
			// Same as getByNameAndCustom, plus a comparison of productModel with 'nao' that uses
			// symbol as the operator.
			String requete = "SELECT * FROM profil WHERE name LIKE \'" + nom.trim().replaceAll("\'", "\'\'") + "\' AND isCustom = " + (custom ? 1 : 0) + " AND productModel" + symbol + "\'nao\'";
			Model.execRequest(context, requete, callBack);
		}
	}

	/**
	 * Ici on compare en brut le nom des profils de la lampe. S'il est traduit, la comparaison
	 * échoue : on teste donc aussi certains noms traduits.
	 */
	private static boolean checkTrad(String name) {
		// nameTrad holds the six default names, and each row of trad holds those six names in one
		// language.
		String[] nameTrad = { "Multi-Activities", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT" };
		String[][] trad = new String[6][];
		trad[0] = new String[] { "Multi-activity", "Mountaineering", "Trail-running", "Trekking", "Bivouac", "Mountain biking" };
		trad[1] = new String[] { "Multiactivité", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT" };
		trad[2] = new String[] { "マルチアクティビティ", "マウンテニアリング", "トレイルランニング", "トレッキング", "ビバーク", "マウンテンバイク" };
		trad[3] = new String[] { "Mehrere Aktivitäten", "Bergsteigen", "Trailrunning", "Trekking", "Biwak", "Mountainbiking" };
		trad[4] = new String[] { "Multi-attività", "Alpinismo", "Trail-running", "Trekking", "Bivacco", "MTB" };
		trad[5] = new String[] { "Multiactividad", "Alpinismo", "Trail-running", "Trekking", "Vivac", "BTT" };
		// A match is true if name equals any default name or any translation, in any position. The
		// outer loop only repeats the same test, so the result is membership in the union of the
		// seven lists. The comparison is exact and case-sensitive.
		for (String generalName : nameTrad) {
			for (String[] langue : trad) {
				for (String s : langue) {
					if (name.equals(s) || name.equals(generalName)) {
						return true;
					}
				}
			}
		}

		return false;

	}

	/**
	 * Looks up the lamp's profile by name and custom flag. When rows are found, each row that
	 * matches by name (or by a known default name) and has this device's product model becomes the
	 * current profil. When no row is found, the name is not blank and the lamp's variants were
	 * already read when this was called, a custom profil is stored with them and made current.
	 */
	public static void isAnExistingProfil(final DBContext context, final VirtualProfil virtualProfil, final LampVirtualDevice virtualDevice) {
		// The calls made when the name arrives, before the variants, race each other; only the one
		// at the end of the read creates the profil.
		final boolean variantsRead = virtualProfil.getStaticVariantes().size() > 0;

		// One callback serves the single query started at the end of this method; nbeProfil
		// records how many rows came back.
		final UseCursor cursorProfils = new UseCursor() {

			private Profil profilCorrespondant = null;
			private int nbeProfil = 0;
			private int nbeCallBackTermine = 0;

			@Override
			public void use(Cursor cursor) {
				
				// A null cursor is handled like an empty result and falls through to the creation
				// branch.
				if (cursor != null && cursor.moveToFirst()) {
					nbeProfil = cursor.getCount();
					do {
						Profil element = Profil.getElement(cursor, Profil.class);

						// The device class decides which product model a stored row must carry:
						// 'nao' for a NaoPlusVirtualDevice, 'tikkarxp' for any other device.
						String currentProductModel = "tikkarxp";
						if (virtualDevice instanceof NaoPlusVirtualDevice) {
							currentProductModel = "nao";
						}
						String storedName = element.getName().trim();
						String lampName = virtualProfil.getName().trim();
						// The query has already filtered by name with LIKE. This test also
						// requires the trimmed stored name to be a known default name, a
						// translation, or exactly the lamp's trimmed name, and the productModel to
						// be non-null and equal. Every matching row in the cursor is passed to
						// setCurrentProfil in turn.
						if ((checkTrad(storedName) || storedName.equals(lampName)) && element.getProductModel() != null && element.getProductModel().equals(currentProductModel)) {
							LightUtils.setCurrentProfil(context, element);
						}

					} while (cursor.moveToNext());

				}
				//
				// Aucun profil existant et nom non vide : on le crée
				//
				else if (variantsRead && !virtualProfil.getName().trim().equals(""))
				{
					final Profil newProfil = new Profil();
					newProfil.synchroneCreation(context);
					newProfil.setIsCustom(true);
					newProfil.setName(virtualProfil.getName());
					// The current time in milliseconds names the image file written below;
					// supprimerProfil later deletes the file under the same name.
					newProfil.setImageName(String.valueOf(System.currentTimeMillis()));
					if (virtualDevice instanceof NaoPlusVirtualDevice) {
						newProfil.setProductModel("nao");
					} else {
						newProfil.setProductModel("tikkarxp");
					}


					// The default image is decoded and written on a separate thread, so the profil
					// and its variants are saved without waiting for it. A failure is only
					// printed, and the profil is then left without its image file.
					new Thread()
					{	
						public void run() 
						{
							try
							{
								Bitmap bitMap = BitmapFactory.decodeResource(((Context) context).getResources(),
										R.drawable.new_profile);
								
								ImageUtils.saveBitmapInContext((Context)context, bitMap, newProfil.getImageName());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();
					// The profil row must be saved before the variants, because each variant
					// stores newProfil.getId().
					newProfil.saveElement(context);

					// The variants are read by position with valueAt, and the position i becomes
					// the stored level, not the key. A null entry is skipped but still uses up its
					// level number, which leaves a gap.
					for (int i = 0; i < virtualProfil.getStaticVariantes().size(); i++) {
						VirtualStaticVariant virtualStatic = virtualProfil.getStaticVariantes().valueAt(i);
						if (virtualStatic != null) {
							StaticVariant staticVariant = new StaticVariant();
							staticVariant.setIdProfil(newProfil.getId());
							staticVariant.setBehavior(virtualStatic.getBehavior());
							staticVariant.setBeamPowerNarrow(virtualStatic.getPointu());
							staticVariant.setBeamPowerWide(virtualStatic.getLarge());
							staticVariant.setAutonomyGuaranteed(virtualStatic.getAutonomieGarantie());
							staticVariant.setLevel(i);
							staticVariant.saveElement(context);
						}

					}

					// Dynamic variants follow the same rule: position i is the level, and null
					// entries are skipped.
					for (int i = 0; i < virtualProfil.getDynamicVariantes().size(); i++) {

						VirtualDynamicVariant virtualDynamic = virtualProfil.getDynamicVariantes().valueAt(i);

						if (virtualDynamic != null) {
							DynamicVariant dynamicVariant = new DynamicVariant();
							dynamicVariant.setIdProfil(newProfil.getId());
							dynamicVariant.setLevel(i);
							dynamicVariant.setBehavior(virtualDynamic.getBehavior());
							dynamicVariant.setAutonomyGuaranteed(virtualDynamic.getAutonomieGarantie());
							dynamicVariant.setBeamNarrowStartDistance(virtualDynamic.getDebut_pointu());
							dynamicVariant.setBeamWideThresholdMax(virtualDynamic.getSeuil_max_large());
							dynamicVariant.setBeamWideThresholdMaxWhenNarrowIsMax(virtualDynamic.getSeuil_max_quand_pointu_max());
							dynamicVariant.setBeamNarrowThresholdMax(virtualDynamic.getSeuil_max_pointu());
							dynamicVariant.setReadindThreshold(virtualDynamic.getSeuil_lecture());
							dynamicVariant.saveElement(context);
						}

					}

					// The new profil becomes current only after it and its variants are saved; the
					// image thread may still be running.
					LightUtils.setCurrentProfil(context, newProfil);

				}

			}

		};

		// When the lamp's name is null or empty, getByNameAndCustom runs no query, so this
		// callback never fires and nothing is selected or created.
		getByNameAndCustom(context, virtualProfil.getName(), virtualProfil.isCustom(), cursorProfils);


	}

	/**
	 * Fills the fields from the given values.
	 * @param values the ContentValue of the element.
	 */
	@Override
	public void setValues(ContentValues values) {
		name = values.getAsString(COLUMN_NAME);
		image_name = values.getAsString(COLUMN_IMAGE_NAME);
		productModel = values.getAsString(COLUMN_PRODUCT_MODEL);
		// isCustom must be present in values, because the Integer returned by getAsInteger is
		// unboxed into an int.
		isCustom = values.getAsInteger(COLUMN_INT_IS_CUSTOM);
		description_fr = values.getAsString(COLUMN_DESCRIPTION_FR);
		description_en = values.getAsString(COLUMN_DESCRIPTION_EN);
		description_de = values.getAsString(COLUMN_DESCRIPTION_DE);
		description_es = values.getAsString(COLUMN_DESCRIPTION_ES);
		description_it = values.getAsString(COLUMN_DESCRIPTION_IT);
		description_ja = values.getAsString(COLUMN_DESCRIPTION_JA);

	}

	/**
	 * Complete values with the content of the current element.
	 */
	@Override
	public ContentValues getValues() {
		// The id is not put here; the column names match the ones both setValues methods read
		// back.
		ContentValues values = new ContentValues();
		values.put(Profil.COLUMN_IMAGE_NAME, image_name);
		values.put(Profil.COLUMN_NAME, name);
		values.put(Profil.COLUMN_PRODUCT_MODEL, productModel);
		values.put(Profil.COLUMN_INT_IS_CUSTOM, isCustom);
		values.put(Profil.COLUMN_DESCRIPTION_FR, description_fr);
		values.put(Profil.COLUMN_DESCRIPTION_EN, description_en);
		values.put(Profil.COLUMN_DESCRIPTION_DE, description_de);
		values.put(Profil.COLUMN_DESCRIPTION_ES, description_es);
		values.put(Profil.COLUMN_DESCRIPTION_IT, description_it);
		values.put(Profil.COLUMN_DESCRIPTION_JA, description_ja);
		return values;
	}

	public void setValues(Cursor cursor) {
		// Unlike the ContentValues form, this also reads the row id. Every column is found by
		// name, so the query must select all of them, as the SELECT * queries in this class do.
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		image_name = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_NAME));
		productModel = cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_MODEL));
		isCustom = cursor.getInt(cursor.getColumnIndex(COLUMN_INT_IS_CUSTOM));
		description_fr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_FR));
		description_en = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_EN));
		description_de = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_DE));
		description_es = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_ES));
		description_it = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_IT));
		description_ja = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_JA));
	}
     

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isCustom() {
		return isCustom==1?true:false;
	}

	public void setIsCustom(boolean isCustom) {
		this.isCustom = isCustom?1:0;
	}

	public String getImageName() {return image_name;}

	public void setImageName(String imageName) {this.image_name = imageName;}

	public void setDescription_fr(String s) { this.description_fr = s; }
	public void setDescription_en(String s) { this.description_en = s; }
	public void setDescription_de(String s) { this.description_de = s; }
	public void setDescription_es(String s) { this.description_es = s; }
	public void setDescription_it(String s) { this.description_it = s; }
	public void setDescription_ja(String s) { this.description_ja = s; }
	public void setDescription(String s) {
		// Gives all six languages the same text.
		this.description_fr = s;
		this.description_en = s;
		this.description_de = s;
		this.description_es = s;
		this.description_it = s;
		this.description_ja = s;
	}
	
	public String getDescription(Context context) {
		String info;
		// The language comes from the resources' configuration, not from the default locale that
		// getTrad uses. fr, de, it, es and ja pick their own column, and any other language falls
		// back to English. The chosen field may be null.
		String locale = context.getResources().getConfiguration().locale.getLanguage();

		if(locale.equals(Locale.FRENCH.getLanguage()))
			info = description_fr;

		else if(locale.equals(Locale.GERMAN.getLanguage()))
			info = description_de;

		else if(locale.equals(Locale.ITALIAN.getLanguage()))
			info = description_it;

		else if(locale.equals("es"))
			info = description_es;

		else if(locale.equals("ja"))
			info = description_ja;

		else
			info = description_en;

		return info;
	}

	/**
	 * Supression totale d'un profil en iterant sur les variantes
	 */
	public void supprimerProfil(final DBContext context){

		// Each callback turns its cursor into a list and deletes the variant rows one at a time.
		UseCursor useCursorStatic = new UseCursor() {

			@Override
			public void use(Cursor cursor) {
				List<StaticVariant> presetStatiqueVariant = Model.readCursorForList(cursor, StaticVariant.class);

				for(StaticVariant staticVariant: presetStatiqueVariant){
					staticVariant.delete(context);
				}
			}
		};
		// The variant lookups use the id this profil holds when the method is called.
		StaticVariant.getFromIdProfil(context, id, useCursorStatic);

		UseCursor useCursorDynamic = new UseCursor() {

			@Override
			public void use(Cursor cursor) {
				List<DynamicVariant> presetDynamicVariant = Model.readCursorForList(cursor, DynamicVariant.class);


				for(DynamicVariant dynamicVariant: presetDynamicVariant){
					dynamicVariant.delete(context);
				}
			}
		};

		DynamicVariant.getFromIdProfil(context, id, useCursorDynamic);

		// The image sits under image_name in the app's file storage. A missing file is ignored,
		// and a failed delete is only traced.
		if (image_name != null) {
			File f =  context.getFragmentActivity().getFileStreamPath(image_name);
			if (f.exists()) {
				if (!f.delete()) {
					LogTools.traceHere();
				}
			}
		}

		// The profil row itself is deleted last in this method.
		this.delete(context);

	}

	public void putProfilToLamp(final LampActivity lampActivity) {
		// The profil is made current before the device check, so it stays current even when the
		// activity has no device.
		LightUtils.setCurrentProfil(lampActivity, this);
		
		final LampVirtualDevice virtualDevice = lampActivity.getVirtualDevice();

		if (virtualDevice == null) {
			Log.e("Profil", "LampActivity is null");
			return;
		}

		// The callbacks below fill these lists, and the device receives both lists together.
		final ArrayList<StaticVariant> staticVariants = new ArrayList<StaticVariant>();
		final ArrayList<DynamicVariant> dynamicVariants = new ArrayList<DynamicVariant>();

		// The reads run as a chain: static variants first, then, from inside that callback, the
		// dynamic ones. setProfil is called only after both are read. If either query returns no
		// rows, the chain stops and the device is not updated.
		final UseCursor cursorDynamic = new UseCursor() {

			@Override
			public void use(Cursor cursor) {

				if (cursor != null && cursor.moveToFirst()) {
					do {
						DynamicVariant dynamicVariant = DynamicVariant.getElement(cursor, DynamicVariant.class);
						dynamicVariants.add(dynamicVariant);
					} while (cursor.moveToNext());
					virtualDevice.setProfil(Profil.this.name, Profil.this.isCustom == 1, staticVariants, dynamicVariants, lampActivity);
				}

			}
		};

		UseCursor cursorStatic = new UseCursor() {

			@Override
			public void use(Cursor cursor) {

				if (cursor != null && cursor.moveToFirst()) {
					do {
						StaticVariant staticVariant = StaticVariant.getElement(cursor, StaticVariant.class);
						staticVariants.add(staticVariant);
					} while (cursor.moveToNext());
					// The dynamic query starts only after every static row has been added, so
					// staticVariants is complete when cursorDynamic runs.
					DynamicVariant.getFromIdProfil(lampActivity, Profil.this.id, cursorDynamic);
				}

			}
		};

		StaticVariant.getFromIdProfil(lampActivity, id, cursorStatic);
	}

	public String getTrad() {

		// The name's position in general picks the same position in the array keyed by the
		// upper-cased language code. For example, "VTT" with language de is index 5, which gives
		// "Mountainbiking". Names not in general, and languages other than en, fr, ja, de, it and
		// es, return the stored name unchanged.
		String tradLanguage = Locale.getDefault().getLanguage();
		String name = this.name;
		String[] general = new String[] { "Multi-Activities", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT" };
		Map<String, String[]> traductions = new HashMap<>();
		traductions.put("EN", new String[] { "Multi-activity", "Mountaineering", "Trail-running", "Trekking", "Bivouac", "Mountain biking" });
		traductions.put("FR", new String[] { "Multiactivité", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT" });
		traductions.put("JA", new String[] { "マルチアクティビティ", "マウンテニアリング", "トレイルランニング", "トレッキング", "ビバーク", "マウンテンバイク" });
		traductions.put("DE", new String[] { "Mehrere Aktivitäten", "Bergsteigen", "Trailrunning", "Trekking", "Biwak", "Mountainbiking" });
		traductions.put("IT", new String[] { "Multi-attività", "Alpinismo", "Trail-running", "Trekking", "Bivacco", "MTB" });
		traductions.put("ES", new String[] { "Multiactividad", "Alpinismo", "Trail-running", "Trekking", "Vivac", "BTT" });
		int index = -1;
		int cpt = 0;

		for (String g : general) {
			if (g.equals(name)) {
				index = cpt;
				break;
			} else
				cpt++;
		}
		if (index != -1) {
			// La clef inexistante
			if (traductions.get(tradLanguage.toUpperCase()) == null)
				return name;

			String[] tableauTraductions = traductions.get(tradLanguage.toUpperCase());
				name = tableauTraductions[index];
		}

		return name;
	}


	public void addDynamic(DynamicVariant dynamicVariant){
		// behavior is used as a 1-based slot. The variant is added when behavior is 0, when the
		// list has fewer than behavior items, or when the item at behavior-1 is null; otherwise it
		// is dropped. With two items, behavior 2 checks index 1, which is filled, so the variant
		// is ignored, while behavior 3 is appended. Any accepted variant goes at the end of the
		// list, not at index behavior-1.
		if(dynamicVariant.getBehavior() == 0 || (dynamicVariants.size() <= dynamicVariant.getBehavior()-1) || dynamicVariants.get(dynamicVariant.getBehavior()-1) == null){
			dynamicVariants.add(dynamicVariant);
		}
	}

	public void addStatic(StaticVariant staticVariant){

		// Same slot rule as addDynamic, applied to the static list.
		if(staticVariant.getBehavior() == 0 || (staticVariants.size() <= staticVariant.getBehavior()-1) || staticVariants.get(staticVariant.getBehavior()-1) == null){
			staticVariants.add(staticVariant);
		}
	}

	public ArrayList<StaticVariant> getStaticVariants() {
		// Returns the live list, not a copy, so a caller's changes affect this profil.
		return staticVariants;
	}

	public void setStaticVariants(ArrayList<StaticVariant> staticVariants) {
		this.staticVariants = staticVariants;
	}

	public ArrayList<DynamicVariant> getDynamicVariants() {
		return dynamicVariants;
	}

	public void setDynamicVariants(ArrayList<DynamicVariant> dynamicVariants) {
		this.dynamicVariants = dynamicVariants;
	}

	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	/**
	 * The callers in this class only ever pass the two REQUEST_EXTRACT constants. Both results end
	 * with a WHERE clause, so callers can append AND conditions.
	 */
	private static String requestConstructor(int requestType) {
		String s = "";
		switch (requestType) {
			case REQUEST_EXTRACT_NO_CUSTOM:
				s = "SELECT * FROM profil WHERE isCustom = 0";
				break;
			case REQUEST_EXTRACT_CUSTOM:
				s = "SELECT * FROM profil WHERE isCustom = 1";
				break;
			default:
				break;
		}
		return s;
	}
}
