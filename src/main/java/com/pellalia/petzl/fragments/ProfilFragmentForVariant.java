/*
 * Shows a profile's title and description with a pictogram chosen from the variant's behavior.
 * getInstance stores both objects in fields and in the arguments. onCreate reloads them from the
 * arguments only when the fields are empty, as on an instance the system recreated, before initUI
 * in onCreateView reads them.
 */
package com.pellalia.petzl.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.Variant;

public class ProfilFragmentForVariant extends Fragment {
	
	public static final String TAG = ProfilFragmentForVariant.class.getName();
	private static final String ARG_PROFIL = "profil";
	private static final String ARG_VARIANT = "variant";

	private Profil profil;
	private Variant variant;
	private View rootView;
	private Tracker mTracker;

	
	public static ProfilFragmentForVariant getInstance(final Profil profil, final Variant variant) {

		final ProfilFragmentForVariant fragment = new ProfilFragmentForVariant();
		fragment.profil = profil;
		// The fragment keeps the object returned by getClone, not the caller's variant, and that
		// object is the one put into the arguments.
		fragment.variant = (Variant) variant.getClone();
		// Both are also kept in the arguments, for the fragment the system recreates.
		final Bundle args = new Bundle();
		args.putSerializable(ARG_PROFIL, profil);
		args.putSerializable(ARG_VARIANT, fragment.variant);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.profil_fragment_for_variant, null);
		initUI();

		return rootView;
	}

	private void initUI() {

		((TextView) rootView.findViewById(R.id.profil_fragment_variant_titre)).setText(profil.getTrad());

		// Looks up a drawable named "picto_" followed by the behavior value; a behavior of 3 would
		// look up picto_3. getIdentifier returns 0 when no such drawable exists.
		final int resId = getResources().getIdentifier("picto_" + variant.getBehavior(), "drawable", getActivity().getPackageName());
		((ImageView) rootView.findViewById(R.id.profil_fragment_variant_picto)).setImageResource(resId);
		((TextView) rootView.findViewById(R.id.profil_fragment_variant_description)).setText(profil.getDescription(getActivity().getBaseContext()));
		setAutonomieGarantie(variant.getAutonomyGuaranteed());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mTracker was set in onCreate, which runs before onResume.
		mTracker.setScreenName(TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null profil means getInstance did not fill the fields of this instance, so both
		// objects are read back from the serialized arguments.
		if (profil == null) {
			profil = (Profil) getArguments().getSerializable(ARG_PROFIL);
			variant = (Variant) getArguments().getSerializable(ARG_VARIANT);
		}

		final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}
	 /**
	  * Writes the autonomy into this fragment's variant and returns that variant. The variant must
	  * already be set, either by getInstance or by onCreate.
	  */
	 public Variant setAutonomieGarantie(final int autonomy) {
		variant.setAutonomyGuaranteed(autonomy);
	 	return variant;
	 }
}
