/*
 * Builds a list of six entries: my lamp, change lamp, about, help, support mail and privacy. Each
 * entry has a click listener added in the same position, and both lists go to PlusAdapter with the
 * current connection state. initUI runs on every resume, so the adapter and connection flag are
 * rebuilt each time the tab comes back. Most entries start an activity. The mail entry builds a
 * send intent whose body comes from getMailText.
 */
package com.pellalia.petzl.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.AProposActivity;
import com.pellalia.petzl.activities.ChooseLampActivity;
import com.pellalia.petzl.activities.HelpActivity;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.MaLampeActivity;
import com.pellalia.petzl.activities.PrivacyPolicyActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.adapters.PlusAdapter;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;

import java.util.ArrayList;

public class PlusFragment extends Fragment {

    /**
     * Class name, also used as the analytics screen name.
     */
    public static final String TAG = PlusFragment.class.getName();

    private View mRoot;
    private PlusAdapter adapter;
    private ListView listView;
	private Tracker mTracker;

	 public static PlusFragment getInstance() {
		   return new PlusFragment();
	   }
	 
	    @Override
	    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
	        // Only inflates the view. The list is filled in onResume, after onCreate has set
	        // mTracker.
	        mRoot = inflater.inflate(R.layout.plus_fragment, null);
	    	return mRoot;
	    }
	    
	    
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	
	    	// Creates a new adapter on each resume, so the connection state it gets is the current
	    	// one.
	    	initUI();
	    	mTracker.setScreenName(TAG);
	    	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    }

	    @Override
	    public void onCreate(@Nullable final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	        mTracker = application.getDefaultTracker();
	    }
	    
	   private void initUI() {
		   
		   // Six labels, in the same order as the six listeners added below.
		   ArrayList<String> lbls = new ArrayList<>(4);
		   lbls.add(getString(R.string.label_ma_lampe_caps).toUpperCase());
		   lbls.add(getString(R.string.label_changer_de_lampe_caps));
		   lbls.add(getString(R.string.label_a_propos_caps));
		   lbls.add(getString(R.string.label_aide_caps));
		   lbls.add(getString(R.string.send_mail));
		   lbls.add(getString(R.string.privacy));
		   
		   ArrayList<View.OnClickListener> listOnClickListeners = new ArrayList<View.OnClickListener>(4);
		   listOnClickListeners.add(new View.OnClickListener() {

			   @Override
			   public void onClick(View v) {

				   LampActivity activity = (LampActivity) getActivity();
				   // Lamp details open only when the activity reports a connection; otherwise the
				   // tap does nothing.
				   if (activity.isConnected()) {
					   Intent intent = new Intent(getActivity().getBaseContext(), MaLampeActivity.class);
					   startActivity(intent);
				   }

			   }
		   });
		   listOnClickListeners.add(new View.OnClickListener() {
			   
			   @Override
	    		public void onClick(View v) {
	    			
		        	Intent intent = new Intent(getActivity().getBaseContext(), ChooseLampActivity.class); 
		        	// Started from the activity, not the fragment, so the result for
		        	// REQUEST_LIST_DEVICE arrives in the activity's onActivityResult.
		        	getActivity().startActivityForResult(intent, TabHostActivity.REQUEST_LIST_DEVICE);
		    	}
		   });
		   
		   listOnClickListeners.add(new View.OnClickListener() {
			   
			   @Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(getActivity().getBaseContext(), AProposActivity.class);
	    			startActivity(intent);
		    	}
		   });
		   listOnClickListeners.add(new View.OnClickListener() {
			   
			   @Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(getActivity().getBaseContext(), HelpActivity.class);
	    			startActivity(intent);
		    	}
		   });
		   listOnClickListeners.add(new View.OnClickListener() {
			   
			   @Override
	    		public void onClick(View v) {

				   Intent intent = new Intent(Intent.ACTION_SEND);
				   // message/rfc822 is the MIME type of an e-mail message, so the chooser offers
				   // apps that handle mail.
				   intent.setType("message/rfc822");
				   intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example"});
				   intent.putExtra(Intent.EXTRA_SUBJECT, "MyPetzl Light - Support");
				   // getMailText throws NullPointerException when device details are missing. The
				   // mail is then offered with no body text.
				   try {
					   intent.putExtra(Intent.EXTRA_TEXT, getMailText());
				   } catch (final NullPointerException e) {
				   }
				   // If no app can take the intent, the exception is printed and nothing opens.
				   try {
					   startActivity(Intent.createChooser(intent, "Send mail..."));
				   } catch (final ActivityNotFoundException ex) {
					   ex.printStackTrace();
				   }
		    	}
		   });
		   listOnClickListeners.add(new View.OnClickListener() {
			   
			   @Override
	    		public void onClick(View v) {
	    			Intent intent = new Intent(getActivity().getBaseContext(), PrivacyPolicyActivity.class);
	    			startActivity(intent);
		    	}
		   });
		   listView = (ListView) mRoot.findViewById(R.id.plus_fragment_liste);
		    adapter = new PlusAdapter(getActivity(), 1,lbls,listOnClickListeners);
		    // The adapter gets the connection state as it is at this resume.
		    adapter.setIsConnected(((LampActivity)getActivity()).isConnected());

		    listView.setAdapter(adapter);
	   }

	/**
	 * Returns "" when disconnected. Otherwise it gives the device name, app version, serial number
	 * and two firmware strings. Each firmware string is a version and revision joined by a dot, so
	 * version 2 and revision 5 give "2.5".
	 */
	private String getMailText() {
		if(!((LampActivity)getActivity()).isConnected())
			return "";

		final StringBuilder strConf = new StringBuilder();
		final LampActivity lampActivity = ((LampActivity)getActivity());

		// "Nao+" only for a NaoPlusVirtualDevice; any other device, or none, gives "Reactik+". A
		// null device then throws on the next line, and the mail listener catches that.
		String nameDevice = (lampActivity.getVirtualDevice() != null) ? (lampActivity.getVirtualDevice() instanceof NaoPlusVirtualDevice) ? "Nao+" : "Reactik+" : "Reactik+";
		final String numSerial = lampActivity.getVirtualDevice().getmDeviceInfoBleData().getSerialNumber();
		final String numFW = lampActivity.getVirtualDevice().getSoftwareInfo().getFirmwareVersion() + "." + lampActivity.getVirtualDevice().getSoftwareInfo().getFirmwareRevision();
		final String numFWBatt = lampActivity.getVirtualDevice().getmBatterySofwareInfo().getFirmwareVersionBattery() + "." + lampActivity.getVirtualDevice().getmBatterySofwareInfo().getFirmwareRevisionBattery();
		strConf.append(nameDevice).append(" - App version: ").append("0.402.264").append(", Serial number:").append(numSerial).append(
				", Version FW: ").append(numFW).append(", Version FW accu: ").append(numFWBatt);

		return strConf.toString();
	}
}
