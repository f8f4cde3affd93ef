/*
 * Shows profiles from a database cursor as two-layer list rows (a JuxtaposateView with a top and
 * an under view), whose under layer offers load, duplicate or edit and, for custom profiles,
 * delete. newView picks the under layout from the custom flag and hides the row. bindView fills
 * the name, attaches click handlers only while isConnected is set, sizes the row, then starts a
 * GetDrawable task that decodes the profile image on a thread pool. That task's onPostExecute
 * styles the row, sets its height, makes it visible and fires the first-row callback once.
 */
package com.pellalia.petzl.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.custom_widgets.JuxtaposateView;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.fragments.subfragments.ProfilesFragment;
import com.pellalia.petzl.tools.ImageUtils;
import com.pellalia.petzl.tools.LightUtils;

import java.io.File;

public class CursorAdapterProfilesFragment extends CursorAdapter {
	/**
	 * Read in bindView; setIsConnected does not rebind, so rows already bound keep the handlers
	 * they got at their last bind.
	 */
	private boolean isConnected ;
	/**
	 * Shared by all GetDrawable tasks and only touched in onPostExecute on the UI thread, so the
	 * callback fires once per adapter.
	 */
	private boolean isFirstRow = true;
	private final LampActivity lampActivity;
	private final LayoutInflater mInflater;
	private final OnFirstRowShowed onFirstRowShowed;
	private ProfilesFragment liste;

	public CursorAdapterProfilesFragment(LampActivity lampActivity, Cursor c, OnFirstRowShowed onFirstRowShowed) {

		// The flag makes the adapter observe the cursor and refresh on content changes; super also
		// sets mContext, which the inflater needs next.
		super(lampActivity.getFragmentActivity(), c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.lampActivity = lampActivity;
		mInflater = LayoutInflater.from(mContext);
		this.onFirstRowShowed = onFirstRowShowed;
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		JuxtaposateView v = (JuxtaposateView) mInflater.inflate(R.layout.profiles_fragment_item, parent, false);
		
		
		// The under layout is chosen once, when the row is created, from whether the profile is
		// custom. A row is recycled only for a profile of the same kind (getItemViewType).
		Profil profil = Model.getElement(cursor, Profil.class);
		v.set(!profil.isCustom() ? R.layout.profiles_fragment_item_under : R.layout.profiles_fragment_item_under2,
				R.layout.profiles_fragment_item_top);
		
		// Stays hidden until its image task finishes, so a row is never shown unstyled.
		v.setVisibility(View.INVISIBLE);

		return v;
	}

	@Override
	public int getViewTypeCount() {
		// Two pools, matching the 0 and 1 from getItemViewType, so a row built with one under
		// layout is never recycled for the other kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// A stored 1 gives type 1 (custom profile); any other value gives type 0.
		return cursor.getInt(cursor.getColumnIndex(Profil.COLUMN_INT_IS_CUSTOM)) == 1 ? 1 : 0;
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {

		final JuxtaposateView jv = (JuxtaposateView) view;
		final Profil profil = Model.getElement(cursor, Profil.class);
		final View topView = jv.getTopView();
		final View underView = jv.getUnderView();
		
		// The id string marks which profile the row shows now; GetDrawable compares it before
		// styling.
		jv.setTag(String.valueOf(profil.getId()));
		
		((TextView) topView.findViewById(R.id.profiles_fragment_item_name)).setText(profil.getTrad());
		
		if (isConnected) {
			topView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfilActivity.class);
					intent.putExtra("id", String.valueOf(profil.getId()));
					intent.putExtra("profil", profil);
					context.startActivity(intent);
				}
			});

			// Loading asks for confirmation first; only the confirm button shows the progress
			// dialog and sends the profile to the lamp.
			underView.findViewById(R.id.profiles_fragment_item_charger).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomAlertDialog.getAlertDialog(
							context,
							R.string.question_charger_profil, R.string.label_load_caps,
								R.string.plus_tard_caps, null, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										lampActivity.showProgressDialog();
										profil.putProfilToLamp(lampActivity);
									}
								}).show();
				}
			});
			
			underView.findViewById(R.id.profiles_fragment_item_dupliquer).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A built-in profile opens the editor with "duplication" and "edition" extras;
					// a custom one gets "id" instead of "duplication", so the editor works on that
					// profile itself.
					if (!profil.isCustom()) {
					Intent intent = new Intent(context, ProfilActivity.class);
					intent.putExtra("duplication", String.valueOf(profil.getId()));
					intent.putExtra("edition", String.valueOf(profil.getId()));
					intent.putExtra("profil", profil);
					context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, ProfilActivity.class);
						intent.putExtra("id", String.valueOf(profil.getId()));
						intent.putExtra("edition", String.valueOf(profil.getId()));
						intent.putExtra("profil", profil);
						context.startActivity(intent);
					}

				}
			});
		}
			

		if (profil.isCustom()) {
			// doit etre ok même si custom car layout different si non prédéfini
			if (underView.findViewById(R.id.profiles_fragment_item_delete) != null) {
				
				// The profile currently active cannot be deleted: button disabled, text and trash
				// icon greyed. The else branch resets all three, since a recycled row may still
				// carry the disabled state.
				if (LightUtils.getIdCurrentProfil() == profil.getId()) {
					underView.findViewById(R.id.profiles_fragment_item_delete).setEnabled(false);
					((TextView)underView.findViewById(R.id.profiles_fragment_item_delete)).setTextColor(lampActivity.getResources().getColor(R.color.petzl_grey_34));
					((ImageView)underView.findViewById(R.id.profiles_fragment_corbeille)).setColorFilter(lampActivity.getResources().getColor(R.color.petzl_grey_34));
				} else {
					underView.findViewById(R.id.profiles_fragment_item_delete).setEnabled(true);
					((TextView)underView.findViewById(R.id.profiles_fragment_item_delete)).setTextColor(lampActivity.getResources().getColor(R.color.petzl_red));
					((ImageView)underView.findViewById(R.id.profiles_fragment_corbeille)).setColorFilter(null);
				}
				
				
				underView.findViewById(R.id.profiles_fragment_item_delete).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Log.d("CursorAdapterProfiles", "delete.onClick");
						profil.supprimerProfil(lampActivity);
						
						// Posted to the view's queue, so the refresh runs after this click handler
						// returns.
						view.post(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();

							}
						});
						
					}
				});
			}

		}
		
		// The height from image dimensions is set first; onPostExecute later replaces it with a
		// quarter of the screen height.
		this.calculateItemHeight(jv, profil);
		this.customItemAndBackground(jv, profil);

	}

	private void calculateItemHeight(JuxtaposateView jv, Profil profil) {
		// on calcule la taille qu'il faut donner au item
		// la largeur doit prendre tout l'ecran
		// donc on ne touche pas à la largeur
		// géré normalement pour le moment
		
		// il faut calculer la hauteur
		// on a les dimension de l'image nécessaire
		
		int[] dimensions = ImageUtils.getImageDimension(mContext, profil.getImageName());
		
		float itemTotalLargeur = jv.getWidth();
		
		// Example: a 1080×540 image in a 540 px wide row gives factor 2.0, so the height below is
		// 540 / 2.0 = 270 px.
		float facteurDivisionLargeur = (float)dimensions[0] /itemTotalLargeur;
	
		// ratio largeur = ratio Hauteur, donc on calcule la nouvelle hauteur
		float hauteurApresResizeRatio =  (float)dimensions[1] /facteurDivisionLargeur;
		
		int hauteurCalculeDeLItem = (int) hauteurApresResizeRatio;
		
		
		AbsListView.LayoutParams params  =  new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, hauteurCalculeDeLItem) ;
		
		jv.setLayoutParams(params);
	}

	private void customItemAndBackground(JuxtaposateView jv, final Profil profil) {

		// Resolves the image name inside the app's private files directory.
		File file = mContext.getFileStreamPath(profil.getImageName());

		// on charge l'image en background
		new GetDrawable(jv,	profil).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, file.getPath());

	}

	/**
	 * Decodes one profile image off the UI thread; the row and profile are captured at bind time,
	 * so the row may show another profile by the time it finishes.
	 */
	private class GetDrawable extends AsyncTask<String, Void, Drawable> {

		final JuxtaposateView view;

		final Profil profil;

		private GetDrawable(JuxtaposateView v, Profil p) {
			view = v;
			profil = p;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			// createFromPath returns null when the file cannot be decoded; the background is then
			// left unchanged.
			return  Drawable.createFromPath(params[0]);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// The row was taken back for another profile meanwhile: that profile's task styles it.
			if (!String.valueOf(profil.getId()).equals(view.getTag())) {
				return;
			}

			View topView = view.getTopView();

			// on vérifie si ce profil a était sélectionner par l'utilisateur
			LampVirtualDevice virtualDevice = lampActivity.getVirtualDevice();

			// Matches by translated name rather than id; with no virtual device every row takes
			// the grey branch.
			if (virtualDevice != null && profil.getTrad().equals(virtualDevice.getProfil().getTrad()) ) {
				// C'est la sélection de l'utilisateur ou du device
				// on colore alors en orange le text
				((TextView) topView.findViewById(R.id.profiles_fragment_item_name)).setTextColor(mContext.getResources().getColor(R.color.petzl_orange));
				// on associe une piou piou à la sélection
				topView.findViewById(R.id.profiles_fragment_item_coche).setVisibility(View.VISIBLE);
				
				
			} else {
				// ce n'est pas une sélection 
				LightUtils.getIdCurrentProfil();

				// on transforme l'image en grayscale
				ImageUtils.setDrawableGrayScale(result);

					((TextView) topView.findViewById(R.id.profiles_fragment_item_name)).setTextColor(mContext.getResources().getColor(android.R.color.white));
					topView.findViewById(R.id.profiles_fragment_item_coche).setVisibility(View.GONE);		
				
			
				
			}

			if (result != null) {
				topView.findViewById(R.id.profiles_fragment_item_layout).setBackground(result);
			}

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			

			DisplayMetrics displaymetrics = new DisplayMetrics();
			lampActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Example: a screen 1920 px tall gives rows of 480 px.
			int height = displaymetrics.heightPixels / 4;
			lp.height = height;

			view.setLayoutParams(lp);

			view.setVisibility(View.VISIBLE);
			
			if (isFirstRow) {
				isFirstRow = false;
				if (onFirstRowShowed != null) {
					onFirstRowShowed.onRowShowed();
				}
			}
			
			view.invalidate();
		}
	}
	
	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	public void setListe(ProfilesFragment liste) {
		this.liste = liste;
	}
	
	/**
	 * Called on the UI thread when the first row becomes visible.
	 */
	public interface OnFirstRowShowed {
		public void onRowShowed();
	}
}
