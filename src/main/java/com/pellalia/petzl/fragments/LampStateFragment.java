/*
 * Shows the state of the lamp the activity is linked to: battery level, lamp name, active profile,
 * a pager of reactive, constant and red variant lists, and red-mode buttons on Nao+ lamps. The
 * fragment observes the activity's virtual device, and update() dispatches each BLE response by
 * type. Depending on the response it refreshes views, switches the overlay between the welcome
 * screens and the state UI, or starts a product update check. A broadcast receiver for GATT
 * connect and disconnect events lives between onResume and onPause. View work is posted through
 * runOnUiThread so calls from observer or scheduler threads reach views on the UI thread.
 */
package com.pellalia.petzl.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quadera.ble.BLEManager;
import com.pellalia.dbmodule.DBFragment;
import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.ChooseLampActivity;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.tikkaR.TikkaRGeneralInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.custom_widgets.BienvenuPlusieursLampe;
import com.pellalia.petzl.custom_widgets.BienvenueMaPremierFois;
import com.pellalia.petzl.custom_widgets.CircularProgressBar;
import com.pellalia.petzl.custom_widgets.CustomViewPager;
import com.pellalia.petzl.custom_widgets.RedModeButton;
import com.pellalia.petzl.custom_widgets.SelectorButtonContainer;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.fragments.subfragments.AutonomyExpandableListFragment;
import com.pellalia.petzl.fragments.subfragments.RedListFragment;
import com.pellalia.petzl.objects.BleConnectionManager;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.ImageUtils;
import com.pellalia.petzl.tools.LightUtils;
import com.pellalia.petzl.tools.RetrieveProductUpdate;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as Observer of the virtual device, as click listener for the welcome, choose-lamp and
 * duplicate buttons, and as a DBFragment so it can be passed to the profile query in update().
 */
public class LampStateFragment extends DBFragment implements Observer, View.OnClickListener {

  public static final String TAG = "LampStateFragment";

  private View mRootView;
  private Tracker mTracker;
  /**
   * Set to true when the product update check is launched, so it runs only once. It is cleared in
   * onCreate and when update() sees the link drop.
   */
  private boolean launchCheckUpdate;

  /**
   * Factory with no arguments; the fragment reads everything it needs from its LampActivity host
   * at run time.
   */
  public static LampStateFragment newInstance() {
    return new LampStateFragment();
  }

  public LampStateFragment() {
    // Required empty public constructor
  }

  /**
   * The host application must be an AnalyticsApplication, because of the cast. The tracker it
   * returns is used at the end of every onResume.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    launchCheckUpdate = false;
    mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
  }

  /**
   * Inflates the layout and caches the battery views and the pager. It then starts observing the
   * device right away, or registers onVirtualDeviceCreate so observation starts once the activity
   * creates the device.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    mRootView = inflater.inflate(R.layout.fragment_lamp_state, container, false);

    mtextBattery = (TextView) mRootView.findViewById(R.id.state_battery_lvl_text);
    mIndicatorBattery = (CircularProgressBar) mRootView.findViewById(R.id.lamp_state_progress_bar);
    mPager = (CustomViewPager) mRootView.findViewById(R.id.segmented_pager);
    // The adapter always has three pages, so a limit of 3 keeps every page fragment alive while
    // the user switches segments.
    mPager.setOffscreenPageLimit(3);
    mRootView.findViewById(R.id.lamp_state_duplicate).setOnClickListener(this);

    LampActivity lampActivity = ((LampActivity) getActivity());
    Observable virtualDevice = lampActivity.getVirtualDevice();
    if(virtualDevice != null) {
      virtualDevice.addObserver(LampStateFragment.this);
    } else {
      lampActivity.addOnVirtualDeviceCreate(onVirtualDeviceCreate);
    }

    return mRootView;
  }

  /**
   * A new filter is built on each call, holding only the two actions that mReceiver's switch
   * handles.
   */
  public IntentFilter getFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.pellalia.petzl.ble.ACTION_GATT_CONNECTED");
    intentFilter.addAction("com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED");
    return intentFilter;
  }

  /**
   * Runs on every resume and again from mReceiver on each GATT connection. It chooses between the
   * welcome overlay and the state UI, registers the receiver once, observes the device and
   * rebuilds the UI, then restores the variant selection.
   */
  @Override public void onResume() {
    super.onResume();

    // A NullPointerException thrown anywhere below, for example with no activity attached,
    // silently ends the method and skips the remaining steps.
    try {
      LampActivity lampActivity = (LampActivity) getActivity();
      lampActivity.stopProgressDialogOnUi();

      // The welcome overlay is shown when a service exists but has no GATT, when Bluetooth is off,
      // when the activity reports no connection, or when there is no device yet. A null service
      // alone does not trigger the first clause.
      if ((lampActivity.getBLEService() != null && lampActivity.getBLEService().getmBluetoothGatt() == null)
        || !BLEManager.isEnabled(getActivity())
        || !lampActivity.isConnected()
        || ((LampActivity) getActivity()).getVirtualDevice() == null) {
        displayWelcomeView();
      } else {
        hideWelcomeView();
      }

      // The flag keeps the receiver to one registration per resume/pause cycle. This matters
      // because the receiver itself calls onResume on every connection.
      if (!mRegisteredReceiver) {
        lampActivity.registerReceiver(mReceiver, getFilter());
        mRegisteredReceiver = true;
        // When the activity finds several bonded lamps, the several-lamps overlay replaces
        // whatever overlay is showing.
        lampActivity.setOnSeveralBondedLampDetected(new LampActivity.OnSeveralBondedLampDetected() {
          @Override public void severalBondedLampDetected() {
            dislayViewSeveralLampDetected();
          }
        });
      }

      // java.util.Observable ignores an observer that is already registered, so repeating this
      // after onCreateView adds no duplicate.
      Observable virtualDevice = lampActivity.getVirtualDevice();
      if(virtualDevice != null) {
        virtualDevice.addObserver(LampStateFragment.this);
        initUI();
      } else {
        lampActivity.addOnVirtualDeviceCreate(onVirtualDeviceCreate);
      }

      // reloadButton already applies the cached general info for any lamp type. The Nao+ branch
      // below applies it once more.
      reloadButton();
      final LampVirtualDevice lamp = lampActivity.getVirtualDevice();
      if (lamp != null && lamp instanceof NaoPlusVirtualDevice) {
        final GeneralInfo info = lamp.getGeneralInfo();
        if (info != null) {
          showNaoVariant(info);
        }
      }

      // One screen-view hit is recorded per resume, named with TAG.
      mTracker.setScreenName(TAG);
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    } catch (NullPointerException e) {
    }
  }

  /**
   * Undoes the receiver registration and the device observation made in onResume. The creation
   * callback stays registered until onDestroyView.
   */
  @Override public void onPause() {
    super.onPause();

    LampActivity lampActivity = ((LampActivity) getActivity());
    if(mRegisteredReceiver) {
      lampActivity.unregisterReceiver(mReceiver);
      mRegisteredReceiver = false;
    }

    Observable virtualDevice = lampActivity.getVirtualDevice();
    if(virtualDevice != null) {
      virtualDevice.deleteObserver(LampStateFragment.this);
    }
  }

  /**
   * Removes the creation callback so a device created after the view is gone does not get this
   * fragment as observer.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    ((LampActivity) getActivity()).removeOnVirtualDeviceCreate(onVirtualDeviceCreate);
  }

  /**
   * Handles a click on a red-mode button and is only wired for Nao+ lamps, which is why the cast
   * is safe to reach. The clicked button alone is highlighted. A frame is then built from the
   * current variant number and the red-mode code, padded and sent with requestSetGeneralInfo.
   */
  public void onSelectedButton(View view) {
    NaoPlusVirtualDevice lamp = (NaoPlusVirtualDevice) ((LampActivity) getActivity()).getVirtualDevice();
    RedModeButton b_high = (RedModeButton) mRootView.findViewById(R.id.redmode_button_1);
    RedModeButton b_low = (RedModeButton) mRootView.findViewById(R.id.redmode_button_2);
    RedModeButton b_off = (RedModeButton) mRootView.findViewById(R.id.redmode_button_3);

    b_high.setSelectedStyle(false);
    b_low.setSelectedStyle(false);
    b_off.setSelectedStyle(false);

    ((RedModeButton) view).setSelectedStyle(true);

    // send write request to lamp
    if (lamp.getGeneralInfo() != null) {
      // The variant number is zero-padded to two digits, so variant 3 becomes "03".
      StringBuilder trame = new StringBuilder(String.format(Locale.getDefault(), "%02d", lamp.getGeneralInfo().getNumeroVariant()));
      // The buttons map to codes as follows: button 1 sends blink, button 2 sends constant, and
      // any other button sends shutdown.
      if (view == b_high) {
        trame.append(RedModeButton.RED_MODE_TRAME_BLINK);
      } else if (view == b_low) {
        trame.append(RedModeButton.RED_MODE_TRAME_CONSTANT);
      } else {
        trame.append(RedModeButton.RED_MODE_TRAME_SHUTDOWN);
      }

      // Completer la requete avec du 00 pour les données restantes.
      for (int i = trame.length(); i < 20; i++) {
        // The length is checked before each "00" is added, so a frame of even length stops at
        // exactly 20 characters.
        trame.append("00");
      }
      // Without general info nothing is sent, yet the button highlight has already changed.
      lamp.requestSetGeneralInfo(trame.toString());
    }
  }

  /**
   * Lets observer callbacks run initUI on the UI thread. A NullPointerException from a detached
   * fragment, where getActivity() is null, is swallowed.
   */
  private void initUIOnMainThread() {
    try {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          initUI();
        }
      });
    } catch(NullPointerException e) {
    }

  }

  /**
   * Rebuilds the state UI for the current device and returns at once if there is none. It builds
   * the segment buttons, installs a fresh adapter, sets up or hides the red-mode row, and fills
   * name, battery and profile. Any value not cached yet is requested from the lamp, and the
   * update() cases fill it in later.
   */
  private void initUI() {
    LampVirtualDevice lamp = ((LampActivity) getActivity()).getVirtualDevice();
    if(lamp == null) { return; }

    final SelectorButtonContainer buttonContainer = (SelectorButtonContainer) mRootView.findViewById(R.id.lamp_state_button_container);
    buttonContainer.setIsMain(true);
    // These three lists run in parallel: entry i holds the label, click action and icon for the
    // segment that shows pager page i.
    ArrayList<Integer> labels = new ArrayList<>(3);
    ArrayList<View.OnClickListener> listener = new ArrayList<>(3);
    ArrayList<Integer> ids = new ArrayList<>(3);
    labels.add(R.string.segment_reactive);
    labels.add(R.string.segment_constant);

    listener.add(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mPager.setCurrentItem(0);
      }
    });
    listener.add(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mPager.setCurrentItem(1);
      }
    });

    ids.add(R.drawable.icone_reactive);
    ids.add(R.drawable.icone_constant);

    // Only lamps other than Nao+ get the third (red) segment. For those lamps, ids gets a trailing
    // 0, no icon for the red segment, which keeps ids aligned with the texts.
    if(!(lamp instanceof NaoPlusVirtualDevice)){
      labels.add(R.string.segment_red);
      listener.add(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mPager.setCurrentItem(2);
        }
      });
      ids.add(0);
    }

    // Keeps the segment buttons in step when the user swipes the pager.
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override public void onPageSelected(int position) {
        buttonContainer.selectSansListener(position);
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });

    // The profile name and strings are resolved on the calling thread before the work is posted.
    // getProfil() is called here without a null check, so the lamp must already have a profile.
    final String profilName = lamp.getProfil().getTrad();

    final String stateStrobe = getString(R.string.nao_red_mode_state_strobe);
    final String stateContinuous = getString(R.string.nao_red_mode_state_continuous);
    final String stateOff = getString(R.string.nao_red_mode_state_off);

    final LampVirtualDevice finalLamp = lamp;
    // An IllegalStateException anywhere in this block silently abandons the rest of the setup.
    getActivity().runOnUiThread(new Runnable() {
      @Override @SuppressLint("SetTextI18n")
      public void run() {
        try {
          buttonContainer.addAllButtons(getActivity(), labels, listener, ids);
          // Each initUI installs a new adapter with new page fragments. Later getAdapter(false)
          // calls in this runnable act on it.
          mPager.setAdapter(getAdapter(true));

          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_1)).setDescription(stateStrobe);
          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_2)).setDescription(stateContinuous);
          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_3)).setDescription(stateOff);

          // On Nao+ the red-mode row is shown with all buttons unselected; showNaoVariant later
          // selects the right one from general info. Other lamps hide the row and use the third
          // pager segment instead.
          if(finalLamp instanceof NaoPlusVirtualDevice) {
            mRootView.findViewById(R.id.lamp_state_red_mode).setVisibility(View.VISIBLE);

            final View.OnClickListener clickListener = new View.OnClickListener() {
              @Override public void onClick(View v) {
                onSelectedButton(v);
              }
            };

            RedModeButton b_high = (RedModeButton) mRootView.findViewById(R.id.redmode_button_1);
            RedModeButton b_low = (RedModeButton) mRootView.findViewById(R.id.redmode_button_2);
            RedModeButton b_off = (RedModeButton) mRootView.findViewById(R.id.redmode_button_3);

            b_high.setOnClickListener(clickListener);
            b_low.setOnClickListener(clickListener);
            b_off.setOnClickListener(clickListener);

            ((RedModeButton) mRootView.findViewById(R.id.redmode_button_1)).setSelectedStyle(false);
            ((RedModeButton) mRootView.findViewById(R.id.redmode_button_2)).setSelectedStyle(false);
            ((RedModeButton) mRootView.findViewById(R.id.redmode_button_3)).setSelectedStyle(false);
          } else {
            mRootView.findViewById(R.id.lamp_state_red_mode).setVisibility(View.GONE);
          }

          GeneralInfo generalInfo = null;
          if(finalLamp != null) {
            generalInfo = finalLamp.getGeneralInfo();

            // When no name is cached, requestLampName is sent and the LAMP_NAME case in update()
            // writes the text with the same prefix.
            String nomLampe = finalLamp.getLampName();
            if(nomLampe != null && !nomLampe.isEmpty()) {
              ((TextView) mRootView.findViewById(R.id.lamp_state_name_lamp)).setText("PETZL_" + nomLampe);
            } else {
              finalLamp.requestLampName();
            }

            // A cached battery value is drawn now with animation. Otherwise it is requested, and
            // the BATTERY_INFO answer is drawn without animation.
            BatteryInfo batteryInfo = finalLamp.getBatteryInfo();
            if(batteryInfo != null) {
              updateInfoBattery(batteryInfo, true);
            } else {
              finalLamp.requestBatteryInfo();
            }

            // The duplicate button is only made visible once a profile name is known. Otherwise
            // the profile is requested and the PROFIL case shows both.
            if (profilName != null && !profilName.isEmpty()) {
              mRootView.findViewById(R.id.lamp_state_duplicate).setVisibility(View.VISIBLE);
              ((TextView) mRootView.findViewById(R.id.lamp_state_name_profil)).setText(profilName);
            } else {
              finalLamp.requestProfil();
            }
            // These requests are sent on every initUI. Their SOFTWARE_INFO and
            // SOFTWARE_BATTERY_INFO answers feed softwareInfoCount.
            finalLamp.requestSoftwareInfo();
            finalLamp.requestBatterieSoftwareInfo();
          }

          buttonContainer.selectSansListener(mPager.getCurrentItem());

          // With no general info, or with the lamp reported off, the info is requested and the
          // GENERAL_INFO case decides what to do. Otherwise the page and variant are selected now.
          if(generalInfo == null || generalInfo.isOff()) {
            if(finalLamp != null) {
              finalLamp.requestGeneralInfo();
            }
          } else {
            getAdapter(false).displayChooseVariant(generalInfo);
          }

          // The profile is pushed to the lists only when it has both dynamic and static variants.
          if (finalLamp != null && finalLamp.getProfil() != null && finalLamp.getProfil().getDynamicVariantes().size() > 0 && finalLamp.getProfil().getStaticVariantes().size() > 0) {
            getAdapter(false).changeProfil(finalLamp.getProfil());
          }
        } catch(IllegalStateException e) {
        }
      }
    });
  }

  /**
   * Replaces the overlay content with the several-lamps view. Its choose-lamp button goes to
   * onClick, which opens ChooseLampActivity.
   */
  public void dislayViewSeveralLampDetected() {
    final FrameLayout vueParDessus = (FrameLayout) mRootView.findViewById(R.id.lamp_state_fragment_vue_par_dessus);
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          vueParDessus.removeAllViews();
          vueParDessus.setVisibility(FrameLayout.VISIBLE);
          vueParDessus.addView(new BienvenuPlusieursLampe(getActivity()));
          mRootView.findViewById(R.id.bienvenue_choisir_lampe).setOnClickListener(LampStateFragment.this);
        }
      });
    }
  }

  /**
   * Shows the first-time welcome overlay and starts scanning. It does nothing when no activity is
   * attached, or when the service is already connected or connecting. The welcome circle stays
   * disabled for 3 seconds; after that a click opens ChooseLampActivity.
   */
  public void displayWelcomeView() {
    final LampActivity lampActivityContext = (LampActivity) getActivity();
    if(lampActivityContext == null) { return; }
    final BluetoothLeService bluetoothLe = lampActivityContext.getBLEService();

    //Déjà connecté ou en cours de connexion : on n'affiche pas l'accueil.
    if(bluetoothLe != null
      && (bluetoothLe.getStatus() == BluetoothLeService.STATE_CONNECTED || bluetoothLe.getStatus() == BluetoothLeService.STATE_CONNECTING)) {
      return;
    }
    final FrameLayout vueParDessus = (FrameLayout) mRootView.findViewById(R.id.lamp_state_fragment_vue_par_dessus);
    vueParDessus.removeAllViews();
    vueParDessus.setVisibility(FrameLayout.VISIBLE);
    // Alpha is reset because hideWelcomeView fades the overlay to 0 and leaves it there.
    vueParDessus.setAlpha(1f);
    vueParDessus.addView(new BienvenueMaPremierFois(getActivity()));

    mRootView.findViewById(R.id.bienvenue_circle_around_image).setOnClickListener(this);
    mRootView.findViewById(R.id.bienvenue_circle_around_image).setEnabled(false);
    // This condition is true in every case except when the tab host reports both connected and
    // connecting at once.
    if(!TabHostActivity.getInstance().isConnected() || !TabHostActivity.getInstance().isConnecting()) {
      TabHostActivity.getInstance().showProgressDialog();
      TabHostActivity.getInstance().startScan();
    }

    // A no-argument Handler posts to the calling thread's Looper. The delayed task checks that the
    // view still exists before enabling the circle.
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override public void run() {
        if(mRootView != null && mRootView.findViewById(R.id.bienvenue_circle_around_image) != null) {
          mRootView.findViewById(R.id.bienvenue_circle_around_image).setEnabled(true);
        }
      }
    }, 3000);

  }

  /**
   * Leaves the welcome overlay in place unless a service exists that is not disconnected, so the
   * CONNECTING state passes through. Otherwise it rebuilds the UI, clears the overlay and hides
   * it.
   */
  public void hideWelcomeView() {

    LampActivity context = ((LampActivity) getActivity());
    if(context == null) {return;}

    BluetoothLeService bluetoothLe = context.getBLEService();
    //Si on n'est pas connecté, on garde la vue d'accueil.
    if(bluetoothLe == null || bluetoothLe.getStatus() == BluetoothLeService.STATE_DISCONNECTED) {
      return;
    }

    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        initUI();

        final FrameLayout vueParDessus = (FrameLayout) mRootView.findViewById(R.id.lamp_state_fragment_vue_par_dessus);
        vueParDessus.removeAllViews();
        // With a duration of 0 the fade completes at once. onAnimationEnd then makes the overlay
        // invisible and stops the progress dialog, ignoring any failure.
        vueParDessus.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
          @Override public void onAnimationStart(Animator animation) {
          }

          @Override public void onAnimationEnd(Animator animation) {
            vueParDessus.setVisibility(FrameLayout.INVISIBLE);
            try {
              ((LampActivity) getActivity()).stopProgressDialog();
            } catch(Exception e) {
            }
          }

          @Override public void onAnimationCancel(Animator animation) {
          }

          @Override public void onAnimationRepeat(Animator animation) {
          }
        }).setDuration(0).start();
      }
    });
  }

  /**
   * Posts the battery drawing to the UI thread, so callers from observer threads can use it.
   */
  private void updateInfoBattery(final BatteryInfo batteryInfo, final boolean wantAnimation) {
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        updateInfoBatteryOffUI(batteryInfo, wantAnimation);
      }
    });
  }

  /**
   * A level of -1 means unknown: the text shows "?" and the ring sits at half. For any other level
   * the cast drops any fractional part. The view is updated only when the text differs from "N %",
   * so a repeated level of 72 does not restart the ring animation.
   */
  @SuppressLint("SetTextI18n")
  private void updateInfoBatteryOffUI(BatteryInfo batteryInfo, boolean wantAnimation) {
    int currentLevel = (int) batteryInfo.getLevelBase100();
    if (currentLevel == -1) {
      mtextBattery.setText(R.string.symbole_point_interrogation);
      mIndicatorBattery.setProgressWithAnimation(50, wantAnimation);
    } else if (!mtextBattery.getText().equals(currentLevel + " %")) {
      mtextBattery.setText(currentLevel + " %");
      mIndicatorBattery.setProgressWithAnimation(currentLevel, wantAnimation);
    }
  }

  ///////////// Code propre à la fragment ///////////////
  private boolean mRegisteredReceiver = false;
  /**
   * Counts SOFTWARE_INFO and SOFTWARE_BATTERY_INFO answers seen before the check is launched. It
   * is only ever incremented, so once it is above zero, later connections of this instance launch
   * the check on their first such answer.
   */
  private int softwareInfoCount = 0;

  private CircularProgressBar mIndicatorBattery;
  private TextView mtextBattery;
  /**
   * Cached adapter. Read it through getAdapter, which creates it when needed.
   */
  private AutonomyPagerAdapter mAdapter;
  private CustomViewPager mPager;
  private Timer timer;

  /**
   * Adds this fragment as observer once the activity creates the device. It is registered while no
   * device exists and removed in onDestroyView and on disconnection.
   */
  private final LampActivity.OnVirtualDeviceCreate onVirtualDeviceCreate = new LampActivity.OnVirtualDeviceCreate() {
    @Override public void setOtherObserver(Observable observable) {
      observable.addObserver(LampStateFragment.this);
    }
  };

  /**
   * On a connection it reruns onResume to pick the overlay and rebuild the UI. On a disconnection
   * it shows the welcome overlay and replaces the cached adapter; the pager keeps its own adapter
   * until initUI installs another.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      String action = intent.getAction();
      if (action == null) return;
      switch (action) {
        case "com.pellalia.petzl.ble.ACTION_GATT_CONNECTED":
          onResume();
          break;
        case "com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED":
          displayWelcomeView();
          getAdapter(true);
          break;
      }
    }
  };

  /**
   * Creates the adapter lazily, or always when recreate is true. It uses the child fragment
   * manager, which ties the page fragments to this fragment.
   */
  private AutonomyPagerAdapter getAdapter(boolean recreate) {
    if(mAdapter == null || recreate) {
      mAdapter = new AutonomyPagerAdapter(getChildFragmentManager());
    }

    return mAdapter;
  }

  /**
   * Ignores any payload that is not a BleResponseData. Each response type refreshes one part of
   * the UI or changes the connection flow.
   */
  @Override public void update(Observable observable, final Object data) {
    if (!(data instanceof BleResponseData)) return;
    final BleResponseData responseData = (BleResponseData) data;

    switch (responseData.getType()) {
      case BleResponseData.CONNECTION_STATE: // connexion
        Log.d(TAG, "BLE.update=CONNECTION");
        LampActivity lampActivityContext = (LampActivity) getActivity();
        // A service that exists and is not disconnected means connecting or connected: the label
        // shows not connected until the state is CONNECTED. The missing activity, missing service
        // and disconnected cases fall to the else branch.
        if (lampActivityContext != null
          && lampActivityContext.getBLEService() != null
          && lampActivityContext.getBLEService().getStatus() != BluetoothLeService.STATE_DISCONNECTED) {
          int state = lampActivityContext.getBLEService().getStatus();
          try {
            if (state != BluetoothLeService.STATE_CONNECTED) {
              ((TextView) mRootView.findViewById(R.id.lamp_state_name_lamp)).setText(getString(R.string.state_not_connected));
            }
            ((LampActivity) getActivity()).addOnVirtualDeviceCreate(onVirtualDeviceCreate);
            displayWelcomeView();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // On disconnection the update flags are reset so the next connection can offer an update
          // again. The welcome overlay is shown and the device callback is removed.
          launchCheckUpdate = false;
          TabHostActivity.getInstance().setShowLaunchUpdate(true);
          TabHostActivity.getInstance().setDontShowUpdate(false);
          displayWelcomeView();
          if(timer != null) {
            timer.cancel();
            timer = null;
          }
          if (getActivity() != null) {
            ((LampActivity) getActivity()).removeOnVirtualDeviceCreate(onVirtualDeviceCreate);
          }
        }
        break;
      // Either bonding answer means authentication succeeded. The overlay is hidden, which itself
      // reruns initUI when connected, and initUI is then queued once more.
      case BleResponseData.SECURITY_KEY_RESPONSE_FIRST_BONDING:
      case BleResponseData.SECURITY_KEY_RESPONSE_ALREADY_BONDING: // authentification
        Log.d(TAG, "UI.update=AUTH_OK");
        hideWelcomeView();
        initUIOnMainThread();
        break;
      case BleResponseData.LAMP_NAME: // nom de la lampe
        Log.d(TAG, "UI.update=LAMP_NAME");
        getActivity().runOnUiThread(new Runnable() {
          @Override @SuppressLint("SetTextI18n")
          public void run() {
            TextView lampName = (TextView) mRootView.findViewById(R.id.lamp_state_name_lamp);
            lampName.setText("PETZL_" + responseData.getData());
          }
        });
        break;
      // A battery answer proves the link is live. A still-visible overlay is therefore hidden and
      // any running scan is stopped. If that fails, onResume reruns, and the battery is drawn in
      // every case.
      case BleResponseData.BATTERY_INFO: // batterie
        try {
          if(((FrameLayout) mRootView.findViewById(R.id.lamp_state_fragment_vue_par_dessus)).getVisibility() == View.VISIBLE) {
            hideWelcomeView();
            initUIOnMainThread();
          }

          if (BleConnectionManager.getInstance().isScanning()) {
            ((LampActivity) getActivity()).stopScan();
          }
        } catch (Exception e) {
          onResume();
          e.printStackTrace();
        }
        updateInfoBattery((BatteryInfo) responseData.getData(), false);
        break;
      case BleResponseData.PROFIL: // profil
        Log.d(TAG, "UI.update=PROFIL");
        // The payload must be a VirtualProfil, as the cast assumes.
        final VirtualProfil virtualProfil = (VirtualProfil) responseData.getData();
        Log.i(TAG, "data.input[\"profil\"]=\""+virtualProfil.getName()+"\" / \""+virtualProfil.getTrad()+"\"");

        UseCursor applyProfilImage = new UseCursor() {
          @Override public void use(Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) {
              do {
                Profil profil = Profil.getElement(cursor, Profil.class);
                virtualProfil.setImage_name(profil.getImageName());
                getAdapter(false).changeBackground(virtualProfil);
              } while (cursor.moveToNext());
            }
          }
        };
        LampVirtualDevice virtualDevice = ((LampActivity) getActivity()).getVirtualDevice();

        // The comparison symbol given to the name query is " = " for Nao+ and " != " for other
        // lamps.
        String symbol = " != ";
        if(virtualDevice instanceof NaoPlusVirtualDevice) {
          symbol = " = ";
        }
        // Each row the query returns sets the profile's image name and redraws the background.
        // This may happen after the immediate update below, replacing its image.
        Profil.getProfilByName(this, virtualProfil.getName(), applyProfilImage, symbol);

        // Both names come from getTrad, so the profile label is set twice to the same text.
        final String localeName = virtualProfil.getTrad();
        final String tradName = virtualProfil.getTrad();
        getAdapter(false).changeBackground(virtualProfil);
        getAdapter(false).changeProfil(virtualProfil);
        getActivity().runOnUiThread(new Runnable() {
          @Override public void run() {
            TextView lampProfil = (TextView) mRootView.findViewById(R.id.lamp_state_name_profil);
            lampProfil.setText(localeName);
            mRootView.findViewById(R.id.lamp_state_duplicate).setVisibility(View.VISIBLE);
            ((TextView) mRootView.findViewById(R.id.lamp_state_name_profil)).setText(tradName);
          }
        });
        break;
      case BleResponseData.GENERAL_INFO: // informations générales
        Log.d(TAG, "UI.update=GENRAL_INFO");
        final GeneralInfo generalInfo = (GeneralInfo) responseData.getData();
        // With no info, the request is sent again. With info, the lamp being off triggers a
        // disconnect and a later rescan; otherwise the page, variant and red mode are shown.
        if (generalInfo == null) {
          LampVirtualDevice lamp = ((LampActivity) getActivity()).getVirtualDevice();
          lamp.requestGeneralInfo();
        } else {
          getAdapter(false);
          if (generalInfo != null && generalInfo.isOff()) {
            // lampe éteinte : déconnexion puis nouveau scan après 8 secondes
            ((LampActivity) getActivity()).disconnect(true);
            ((LampActivity) getActivity()).resetService(false);
            // A new single-thread scheduler runs the rescan 8 seconds later. The activity is
            // looked up when the task runs, not now.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new Runnable() {
              @Override public void run() {
                LampActivity.setBlockNextAutoTriggerOnScan(false);
                ((LampActivity) getActivity()).startScan();
              }
            }, 8, TimeUnit.SECONDS);
          } else {
            getActivity().runOnUiThread(new Runnable() {
              @Override public void run() {
                showNaoVariant(generalInfo);
              }
            });
          }
        }
        break;

      case BleResponseData.SOFTWARE_BATTERY_INFO: // logiciel de la batterie
        Log.d(TAG, "UI.update=SOFTWARE_BATTERY_INFO");
        // The update check runs at most once per connection. The first type 4 or 9 response only
        // bumps softwareInfoCount, and the next one of either type launches the check. launchCheckUpdate is
        // cleared again only on disconnection.
        if(!launchCheckUpdate && softwareInfoCount > 0) {
          launchCheckUpdate = true;
          // The check receives the current device and reports to the tab host activity. The break
          // skips the increment, so the counter stays as it was.
          RetrieveProductUpdate retrieveProductUpdate = new RetrieveProductUpdate();
          retrieveProductUpdate.setLampVirtualDevice(((LampActivity) getActivity()).getVirtualDevice());
          retrieveProductUpdate.setDelegate(TabHostActivity.getInstance());
          retrieveProductUpdate.execute();
          break;
        }
        softwareInfoCount++;
        break;

      case BleResponseData.SOFTWARE_INFO: // logiciel de la lampe
        Log.d(TAG, "UI.update=SOFTWARE_INFO");
        // Same rule as the case above, sharing the counter and the flag, so either response type
        // counts toward the single launch.
        if(!launchCheckUpdate && softwareInfoCount > 0) {
          launchCheckUpdate = true;
          RetrieveProductUpdate retrieveProductUpdate = new RetrieveProductUpdate();
          retrieveProductUpdate.setLampVirtualDevice(((LampActivity) getActivity()).getVirtualDevice());
          retrieveProductUpdate.setDelegate(TabHostActivity.getInstance());
          retrieveProductUpdate.execute();
          break;
        }
        softwareInfoCount++;
        break;
    }
  }

  /**
   * Always lets the adapter select the page and variant. For a Nao+ info it also clears all
   * red-mode buttons and highlights one: mode 0 selects button 3 (off), 1 selects button 2
   * (continuous), 3 selects button 1 (strobe). Any other mode leaves none selected.
   */
  public void showNaoVariant(GeneralInfo generalInfo) {
    getAdapter(false).displayChooseVariant(generalInfo);
    Log.e(TAG, "@K\u00ff\u00f9 SHOW_NAO_VARIANT: GENERAL_INFO="+generalInfo+" | INSTANCEOFNAO= "+(generalInfo != null && generalInfo instanceof NaoPlusGeneralInfo));
    //on ne met à jour la sélection du mode rouge que pour une Nao+.
    if(generalInfo != null && generalInfo instanceof NaoPlusGeneralInfo) {
      // set selection
      ((RedModeButton) mRootView.findViewById(R.id.redmode_button_3)).setSelectedStyle(false);
      ((RedModeButton) mRootView.findViewById(R.id.redmode_button_2)).setSelectedStyle(false);
      ((RedModeButton) mRootView.findViewById(R.id.redmode_button_1)).setSelectedStyle(false);
      int mode = ((NaoPlusGeneralInfo) generalInfo).getRedMode();
      Log.e(TAG, "@K\u00ff\u00f9 RED_MODE="+mode);
      switch (mode) {
        case 0:
          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_3)).setSelectedStyle(true);
          break;
        case 1:
          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_2)).setSelectedStyle(true);
          break;
        case 3:
          ((RedModeButton) mRootView.findViewById(R.id.redmode_button_1)).setSelectedStyle(true);
          break;
      }
    }
  }

  /**
   * Both welcome buttons open ChooseLampActivity through the host activity, so the result goes to
   * the activity with REQUEST_LIST_DEVICE.
   */
  @Override public void onClick(View v) {
    Log.d(TAG, "onClick");

    switch(v.getId()) {
      case R.id.bienvenue_circle_around_image:
      case R.id.bienvenue_choisir_lampe: //Permet de sélectionner une autre lampe que celle que l'on a mémorisée.
        Intent intent = new Intent(getActivity(), ChooseLampActivity.class);
        getActivity().startActivityForResult(intent, TabHostActivity.REQUEST_LIST_DEVICE);
        break;

      case R.id.lamp_state_duplicate: // Permet d'être redirigé vers l'activité de profil avec un profil recopié.
        // An id of 0 is treated as no current profile and nothing happens. Otherwise the same id
        // is passed as a string in both the duplication and edition extras.
        if(LightUtils.getIdCurrentProfil() != 0) {
          Intent profilActivityIntent = new Intent(getFragmentActivity().getBaseContext(), ProfilActivity.class);
          profilActivityIntent.putExtra("duplication", String.valueOf(LightUtils.getIdCurrentProfil()));
          profilActivityIntent.putExtra("edition", String.valueOf(LightUtils.getIdCurrentProfil()));
          startActivity(profilActivityIntent);
        }

        break;
    }
  }

  /**
   * Reapplies the cached general info without sending any request. It does nothing when no
   * activity, device or info is available.
   */
  public void reloadButton() {
    LampActivity act = (LampActivity) getActivity();
    if (act != null) {
      LampVirtualDevice lamp = act.getVirtualDevice();
      if (lamp != null) {
        if(lamp.getGeneralInfo() != null) {
          showNaoVariant(lamp.getGeneralInfo());
        }
      }
    }
  }

  /**
   * Pager adapter with three fixed pages: two autonomy lists that differ in their first
   * newInstance argument, followed by the red list. It also maps general info to the page and
   * variant to select.
   */
  class AutonomyPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<FragmentVariant> mAutonomyFragments = new ArrayList<>();

    private AutonomyPagerAdapter(FragmentManager fm) {
      super(fm);
      mAutonomyFragments.add(0, AutonomyExpandableListFragment.newInstance(true, true));
      mAutonomyFragments.add(1, AutonomyExpandableListFragment.newInstance(false, true));
      mAutonomyFragments.add(2, RedListFragment.newInstance());
    }

    @Override public Fragment getItem(int position) {
      // A position past the three pages returns null instead of throwing.
      if (position >= mAutonomyFragments.size()) return null;
      return mAutonomyFragments.get(position);
    }

    @Override public int getCount() {
      return mAutonomyFragments.size();
    }

    /**
     * generalInfo must be a non-null NaoPlusGeneralInfo or TikkaRGeneralInfo, or the casts and
     * calls below throw. It unselects the old page's variants, moves the pager, selects the
     * variant and recolours the segment buttons.
     */
    private void displayChooseVariant(GeneralInfo generalInfo) {
      GeneralInfo info = (generalInfo instanceof NaoPlusGeneralInfo) ? (NaoPlusGeneralInfo) generalInfo : (TikkaRGeneralInfo) generalInfo;

      int index = (generalInfo instanceof NaoPlusGeneralInfo) ? getIndexFragmentFromNaoPlusGeneralInfo((NaoPlusGeneralInfo) info) : getIndexFragmentFromTikkaRGeneralInfo(
        (TikkaRGeneralInfo) info);

      int oldIndex = mPager.getCurrentItem();
      if (oldIndex != index) {
        FragmentVariant toUnselect = mAutonomyFragments.get(oldIndex);
        if (toUnselect != null) {
          toUnselect.unselectedAllVariant();
        }
      }

      mPager.setCurrentItem(index);
      final FragmentVariant toSelect = mAutonomyFragments.get(index);
      if (toSelect != null) {
        // Variant numbers start at 1 and fragment indices at 0, so variant 3 selects index 2.
        toSelect.changeVariant(info.getNumeroVariant() - 1);

        //décolorie tous les boutons puis colorie celui sélectionné.
        final SelectorButtonContainer buttonContainer = (SelectorButtonContainer) mRootView.findViewById(R.id.lamp_state_button_container);
        Activity activity = getActivity();
        if (activity != null) {
          final int finalI = index;
          activity.runOnUiThread(new Runnable() {
            @Override public void run() {
              // Uncolours the first three segment buttons, then colours the one at the selected
              // page index.
              for(int i = 0; i < 3; i++) {
                buttonContainer.setColor(false, buttonContainer.getChildAt(i));
              }
              buttonContainer.setColor(true, buttonContainer.getChildAt(finalI));
            }
          });
        }
      }

      Activity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            // The container is redrawn even when no fragment was found to select.
            mRootView.findViewById(R.id.lamp_state_button_container).invalidate();
          }
        });
      }
    }

    /**
     * A constant TikkaR goes to page 1. Reactive or off goes to page 0, and anything else goes to
     * the red page 2.
     */
    private int getIndexFragmentFromTikkaRGeneralInfo(TikkaRGeneralInfo info) {
      return info.isConstante() ? 1 : info.isReactive() || info.isOff() ? 0 : 2;
    }

    /**
     * A Nao+ has no red page: constant goes to 1 and everything else to 0.
     */
    private int getIndexFragmentFromNaoPlusGeneralInfo(NaoPlusGeneralInfo info) {
      return info.isConstante() ? 1 : 0;
    }

    /**
     * Only the reactive and constant lists receive the profile, on the UI thread. The background
     * is then redrawn from the same profile.
     */
    private void changeProfil(final VirtualProfil p) {
      final AutonomyExpandableListFragment reactiveList = (AutonomyExpandableListFragment) mAutonomyFragments.get(0);
      final AutonomyExpandableListFragment constantList = (AutonomyExpandableListFragment) mAutonomyFragments.get(1);

      Activity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            if(reactiveList != null) {
              reactiveList.changeProfil(p);
            }
            if(constantList != null) {
              constantList.changeProfil(p);
            }
          }
        });
      }

      changeBackground(p);
    }

    /**
     * A custom profile with an image name shows a grayscale copy of the stored file, stretched to
     * fit. A built-in profile with dynamic variants shows a drawable chosen from its first
     * variant's behavior. A custom profile without an image name changes nothing.
     */
    private void changeBackground(final VirtualProfil profil) {
      Drawable drawable = null;
      if (profil.getImage_name() != null && profil.isCustom()) {
        try {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // inSampleSize 2 halves each dimension, so a 2000x1000 file decodes to 1000x500 using a
          // quarter of the memory.
          options.inSampleSize = 2;
          final Bitmap bmp = BitmapFactory.decodeFile(getActivity().getFileStreamPath("back_" + profil.getImage_name()).getPath(), options);
          Log.e("", getActivity().getFileStreamPath("back_" + profil.getImage_name()).getPath());

          drawable = new BitmapDrawable(getResources(), bmp);
          final Drawable finaldrawable = ImageUtils.setDrawableGrayScale(drawable);
          Activity activity = getActivity();
          if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {
              @Override public void run() {
                ((ImageView) mRootView.findViewById(R.id.lamp_state_background_image)).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) mRootView.findViewById(R.id.lamp_state_background_image)).setImageDrawable(finaldrawable);
              }
            });
          }
        } catch (Exception e) {
          Log.e("ERROR", "Couldn't load image");
        }
      } else if (profil.getDynamicVariantes().size() > 0 && !profil.isCustom()) {
        // The resource name is built from the behavior, so a behavior of 2 looks up the drawable
        // back_2. An unknown name gives id 0, leaving drawable null and clearing the image.
        String resource = "back_" + String.valueOf(profil.getDynamicVariantes().valueAt(0).getBehavior());
        int imageResource = getActivity().getResources().getIdentifier(resource, "drawable", getActivity().getPackageName());
        if (imageResource != 0) {
          try {
            // On API 21 and later the theme-aware overload of getDrawable is used. The tint below
            // brightens the image toward the grey colour.
            drawable = (Build.VERSION.SDK_INT >= 21) ? getActivity().getResources().getDrawable(imageResource, getActivity().getTheme()) : getActivity().getResources().getDrawable(
              imageResource);
            drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.petzl_tint_grey_18), PorterDuff.Mode.LIGHTEN));
          } catch (Exception ignored) {
          }
        }

        Activity activity = getActivity();
        if (activity != null) {
          final Drawable finalDrawable = drawable;
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              ((ImageView) mRootView.findViewById(R.id.lamp_state_background_image)).setScaleType(ImageView.ScaleType.FIT_START);
              ((ImageView) mRootView.findViewById(R.id.lamp_state_background_image)).setImageDrawable(finalDrawable);
            }
          });
        }
      }
    }

    /**
     * Returning null means the pager saves no state for the page fragments.
     */
    @Override public Parcelable saveState() {
      return null;
    }
  }

  /**
   * Empty implementations of the DBFragment data callbacks.
   */
  @Override public void useCursor(int loaderId, Cursor cursor) {}

  @Override public <T extends Model> void useDatas(int loaderId, ArrayList<T> datas) {}

  @Override public <T extends Model> void useData(int loaderId, T data) {}
}
