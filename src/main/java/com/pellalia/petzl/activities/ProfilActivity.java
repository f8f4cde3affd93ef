/*
 * Shows one lamp profile and lets the user view, edit, duplicate or create it, with the mode
 * picked from the intent extras. When an id is given, loadData chains three database callbacks
 * (static variants, then dynamic variants, then the profile) that end in useData and initProfil;
 * without an id, initProfil runs at once for a new profile. initProfil builds a two-page pager of
 * variant fragments and loads the front and back images, and updateVues sets the buttons for the
 * mode. A camera photo is cropped and stored in app files under a timestamp name plus a "back_"
 * copy. Saving looks for a custom profile with the same name and product model, then writes the
 * profile and the variants from both pages, and may send it to the lamp.
 */
package com.pellalia.petzl.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.dbmodule.DBInfo;
import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.dbmodule.interfaces.UseCursor;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.custom_widgets.CircularImageView;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.custom_widgets.CustomViewPager;
import com.pellalia.petzl.custom_widgets.SelectorButtonContainer;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.fragments.subfragments.ExpandableVariantFragment;
import com.pellalia.petzl.tools.ImageUtils;
import com.pellalia.petzl.tools.LightUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Activité permettant d'accéder à l'ensemble des informations relatives à un profil
 */

public class ProfilActivity extends LampActivity implements OnClickListener, TextWatcher {

    /**
     * Vertical centre and radius fractions passed with the front image to
     * CircularImageView.setBitmapAndRadius, both after a capture and after the initial load.
     */
    private static final float RATIO_CENTER_CERCLE = 0.3f;
    private static final float RATIO_RADIUS_CERCLE = 0.2f;
    /**
     * Extra keys: a plain id opens a stored profile, the duplication key copies the given profile,
     * and the edition key makes the screen editable; onCreate tests each for presence, not for
     * value.
     */
    public static final String INTENT_ID_PROFIL = "id";
    public static final String INTENT_ID_FOR_DUPLICATION = "duplication";
    public static final String INTENT_ID_FOR_EDITION = "edition";
    /**
     * Request code for the camera intent, read back in onActivityResult; it shares the value 1
     * with REQUEST_GET_PROFIL, but the two arrive through different callbacks.
     */
    public static final int INTENT_IMAGE_CAPTURE = 1;
    /**
     * Request code passed to Model.getById and checked in useData.
     */
    public static final int REQUEST_GET_PROFIL = 1;
    public static final String TAG=ProfilActivity.class.getName();

    private SelectorButtonContainer mButtonContainer;
    private CustomViewPager mViewPager;
    private Profil mProfil;
    private FragmentAdaper mAdaper;
    /**
     * Camera output file in external storage; it is created once per activity and deleted after
     * each capture has been decoded.
     */
    private File mFileForPhoto_externe = null;
    /**
     * Timestamp name under which the last captured photo is written to app files, with a "back_"
     * copy beside it.
     */
    private String mNamePhotoInPackageApp = null;
    /**
     * True once a photo has been captured; create then uses mNamePhotoInPackageApp as the image
     * name, and onKeyDown deletes that file when the user backs out.
     */
    private boolean photoPrises = false;
    /**
     * Static, so it is shared by every instance; onCreate resets it to 0 and initUI restores the
     * pager to it on each resume.
     */
    private static int indexChoosen;
    private boolean isEditable; // lors de la creation, c'est la par defaut.

    private View mProfilMain;
    /**
     * Front image: the cropped strip of a captured photo, or the stored or default front image.
     */
    private Bitmap mBitmap;
    /**
     * Back image: the full, uncropped photo, or the stored or default back image.
     */
    private Bitmap mBackBitmap;
    private Bitmap backgroundBitmap;
    private boolean isDuplication;
    private EditText mName;
    /**
     * Name text before the current edit, used by onTextChanged to undo edits that break the "My "
     * prefix.
     */
    private String beforeChange;
    private String idProfil;

    /**
     * Variants read by loadData for the given profile id; useData copies them into a duplicate,
     * and create assigns them to the saved profile.
     */
    private ArrayList<Variant> staticVariants;
    private ArrayList<Variant> dynamicVariants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Resetting here makes a new screen open on the first (reactive) page, whatever page an
        // earlier instance left selected.
        indexChoosen=0;
        setContentView(R.layout.activity_profil);
        mProfilMain = findViewById(R.id.profil_main);
        mViewPager = (CustomViewPager) findViewById(R.id.profil_view_pager);

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_profil);

        // Only whether each extra exists is tested; its value is read later as the profile id.
        isDuplication = getIntent().getStringExtra(INTENT_ID_FOR_DUPLICATION) != null;
        isEditable = getIntent().getStringExtra(INTENT_ID_FOR_EDITION) != null;

        if (isDuplication) {
            idProfil = getIntent().getStringExtra(INTENT_ID_FOR_DUPLICATION);
        }
        // The edition id takes precedence. Without it the plain id extra is read, replacing any id
        // taken from the duplication extra.
        if (isEditable) {
            idProfil = getIntent().getStringExtra(INTENT_ID_FOR_EDITION);
            Log.e(TAG,"edition");
        } else {
            idProfil = getIntent().getStringExtra(INTENT_ID_PROFIL);
        }
        staticVariants = new ArrayList<>();
        dynamicVariants = new ArrayList<>();
        // Starts the asynchronous load when there is an id; otherwise it builds an empty editable
        // screen.
        loadData();

        // Get tracker.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
    }

    /**
     * Each query is started only from inside the previous query's callback, so the profile is read
     * only after both variant lists are full. If any query returns no rows, the chain stops there
     * and initProfil is not reached by this path.
     */
    private void loadData() {
        if (idProfil != null) {
            final String profilId = idProfil;
            UseCursor staticCallback = new UseCursor() {
                @Override
                public void use(Cursor cursor) {
                    // An empty cursor ends the chain here, so the dynamic variants and the profile
                    // are not requested.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            staticVariants.add(StaticVariant.getElement(cursor, StaticVariant.class));
                        } while (cursor.moveToNext());

                        UseCursor dynamicCallback = new UseCursor() {
                            @Override
                            public void use(Cursor cursor) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    do {
                                        dynamicVariants.add(DynamicVariant.getElement(cursor, DynamicVariant.class));
                                    } while (cursor.moveToNext());

                                    // The result comes back through useData with
                                    // REQUEST_GET_PROFIL, which finishes the setup.
                                    Model.getById(ProfilActivity.this, Profil.class, Long.parseLong(profilId),
                                            REQUEST_GET_PROFIL);
                                }
                            }
                        };

                        // Started only after the static list is complete, so useData sees both
                        // lists filled.
                        DynamicVariant.getFromIdProfil(lampActivity, Long.parseLong(profilId), dynamicCallback);
                    }
                }
            };

            StaticVariant.getFromIdProfil(lampActivity, Long.parseLong(idProfil), staticCallback);
        } else {
            // No id: the screen is always editable and shows a new profile with mProfil still
            // null.
            Log.e(TAG,"creation");
            isEditable = true;
            initProfil();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the name field, the selector and the pager position are set
        // again after returning from the camera.
        updateEditability();
        initUI();
        setupUI(mProfilMain);
        // Set screen name.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_IMAGE_CAPTURE:
                    CircularImageView profilImage = (CircularImageView) findViewById(R.id.profil_image);
                    // rotateIfNeed reads the camera's file; a null result falls back to the
                    // default images below.
                    mBitmap = ImageUtils.rotateIfNeed(mFileForPhoto_externe);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // The uncropped photo becomes the back image before mBitmap is replaced by its
                    // crop.
                    mBackBitmap = mBitmap;
                    if (mBitmap == null) {
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile);
                    } else {
                        // Keeps a full-width horizontal strip that starts a third of the way down
                        // and is a quarter of the height tall; for a 1200 px high photo, rows 400
                        // to 699 are kept.
                        mBitmap = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() / 3, mBitmap.getWidth(), mBitmap.getHeight() / 4);
                    }

                    if (mBackBitmap == null) {
                        mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile_back);
                    }
                    profilImage.setBackground(backgroundBitmap);
                    // The camera file is removed once decoded; the bitmaps in memory are saved
                    // separately below.
                    if (mFileForPhoto_externe != null) {
                        if (!mFileForPhoto_externe.delete()) {
                            traceHere();
                        }
                    }
                    profilImage.setBitmapAndRadius(mBitmap, RATIO_RADIUS_CERCLE, RATIO_CENTER_CERCLE);
                    // A new timestamp name is used for each capture, so earlier saved photos are
                    // not overwritten.
                    mNamePhotoInPackageApp = String.valueOf(System.currentTimeMillis());

                    // Writes both bitmaps off the UI thread; create later records this name on the
                    // profile.
                    SavePhoto task = new SavePhoto();
                    task.execute();
                    photoPrises = true;
                    break;
            }
        }
    }

    /**
     * Does nothing before the pager exists. Otherwise it builds the two segment buttons, where
     * index 0 (reactive) and index 1 (constant) match the pager pages, and restores the last
     * chosen page.
     */
    private void initUI() {
        if (mViewPager == null)
            return;

        mButtonContainer = (SelectorButtonContainer) findViewById(R.id.profil_buton_container);

        // The three lists are matched by index: title, click action and icon for each segment.
        ArrayList<Integer> titres = new ArrayList<>(2);
        titres.add(R.string.segment_reactive);
        titres.add(R.string.segment_constant);

        ArrayList<OnClickListener> onClicks = new ArrayList<>(2);
        onClicks.add(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
                indexChoosen=0;
            }
        });
        onClicks.add(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
                indexChoosen=1;
            }
        });
        ArrayList<Integer> ids = new ArrayList<>(2);
        ids.add(R.drawable.icone_reactive);
        ids.add(R.drawable.icone_constant);

        mButtonContainer.addAllButtons(this, titres, onClicks, ids);
        // selectSansListener marks the button without running its click action, so the pager is
        // not moved twice.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(indexChoosen);
            mButtonContainer.selectSansListener(indexChoosen);
        }
        mName = ((EditText) findViewById(R.id.profil_name));
        mName.addTextChangedListener(ProfilActivity.this);

    }

    private void updateEditability() {
        EditText name = (EditText) findViewById(R.id.profil_name);
        name.setEnabled(isEditable);
    }

    @Override
    public <T extends Model> void useData(int request, T data) {
        if (request == REQUEST_GET_PROFIL) {
            // For a plain load the stored profile is used directly; for a duplication a new
            // unsaved profile takes a prefixed name and the variants that loadData read.
            if (!isDuplication) {
                mProfil = (Profil) data;
            } else {
                Profil newData = (Profil) data;

                mProfil = new Profil();
                // A fresh Profil is checked here, so the name branch depends on what the Profil
                // constructor sets. Either way, the copy's name has the "My " prefix that
                // onTextChanged enforces, added when the source's name lacks it.
                if (mProfil.getName() != null) {

                    if (mProfil.getName().length() < 3 || !(mProfil.getName().substring(0, 3).equals("My "))) {
                        mProfil.setName("My " + newData.getTrad());
                    }
                } else {
                    if (!(newData.getTrad().substring(0, 3).equals("My "))) {
                        mProfil.setName("My " + newData.getTrad());
                    } else {
                        mProfil.setName(newData.getTrad());
                    }
                }
                // The copy is custom with an empty description whatever the source was.
                mProfil.setIsCustom(true);
                mProfil.setDescription("");

                // recalculer les idProf après la creation.
                for (int i = 0; i < staticVariants.size(); i++)
                    mProfil.addStatic((StaticVariant) staticVariants.get(i));

                for (int i = 0; i < dynamicVariants.size(); i++)
                    mProfil.addDynamic((DynamicVariant) dynamicVariants.get(i));
            }

            // Runs only after all three queries have returned, which is the point where the screen
            // can be built.
            initProfil();
        }
    }

    private void initProfil() {
        // The id given to the page fragments: 0 for a new profile, the source id when duplicating,
        // otherwise the loaded profile's id. A plain id extra below replaces it when present.
        long profilId = mProfil == null ? 0 : isDuplication ? Long.parseLong(getIntent().getStringExtra(INTENT_ID_FOR_DUPLICATION)) : mProfil.getId();
        if (getIntent().getStringExtra(INTENT_ID_PROFIL) != null) {
            profilId = Long.parseLong(getIntent().getStringExtra(INTENT_ID_PROFIL));
        }
        Log.e(TAG,"init profil : editable : "+isEditable);
        // The adapter's factory flag is the negation of isEditable, so read-only screens show
        // fixed variant pages.
        mAdaper = new FragmentAdaper(getFragmentActivity().getSupportFragmentManager(), profilId, !isEditable, isDuplication);
        mViewPager.setAdapter(mAdaper);
        mViewPager.setFocusableInTouchMode(true);
        // Keeps the segment buttons in step when the user swipes between pages, without running
        // their click actions.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (mButtonContainer != null)
                    mButtonContainer.selectSansListener(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if(isEditable){
            ViewGroup.LayoutParams params=mViewPager.getLayoutParams();
            // Height in pixels, set only in editable mode.
            params.height=600;
            mViewPager.setLayoutParams(params);
        }
        if(!isEditable){
            findViewById(R.id.profil_edit_picto).setVisibility(View.GONE);
        }
        updateEditability();
        updateVues();

        final CircularImageView imageView = ((CircularImageView) findViewById(R.id.profil_image));
        imageView.setBackground(backgroundBitmap);

        if (mProfil != null) {
            ((EditText) findViewById(R.id.profil_name)).setText(mProfil.getTrad());
            ((TextView) findViewById(R.id.profil_description)).setText(mProfil.getDescription(getBaseContext()));

            // Stored images are read from app files under the profile's image name and its "back_"
            // twin, the same names SavePhoto and create write. decodeFile gives null for a missing
            // file, and the Runnable below replaces a null with the defaults.
            if (mProfil.getImageName() != null) {
                mBitmap = BitmapFactory.decodeFile(getFileStreamPath(mProfil.getImageName()).getPath());
                mBackBitmap = BitmapFactory.decodeFile(getFileStreamPath("back_" + mProfil.getImageName()).getPath());
            } else {
                mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile);
                mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile_back);
            }
        } else {
            // A new profile's name starts with the prefix the name rule keeps: an empty name
            // would make the rule revert each edit back and forth for ever.
            ((EditText) findViewById(R.id.profil_name)).setText("My ");
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile);
            mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile_back);
        }

        // Posted so it runs after layout, when mProfilMain has a real width and height.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int width = mProfilMain.getWidth();
                // The image area takes the full width and two thirds of the height; for an 1800 px
                // high view it becomes 1200 px.
                int height = (int) Math.round(mProfilMain.getHeight() / 1.5);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                findViewById(R.id.profil_relative_layout).setLayoutParams(params);

                // A bitmap left null by a failed decode is replaced by the default before it is
                // drawn.
                if (mBitmap == null) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile);
                }

                if (mBackBitmap == null) {
                    mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_profile_back);
                }
                imageView.setBitmapAndRadius(mBitmap, RATIO_RADIUS_CERCLE, RATIO_CENTER_CERCLE);

                ImageView cameraIcon = (ImageView) findViewById(R.id.profil_icone_camera);
                // Places the camera icon so its bottom sits 0.3 of (height / 1.25) down; for 1800
                // px that is 1440 × 0.3 = 432 px, minus the icon's own height.
                int translate = (int) Math.round(mProfilMain.getHeight() / 1.25);

                cameraIcon.setTranslationY(translate * 0.3f - cameraIcon.getHeight());
            }
        });
        // Ends the progress shown while loading and reveals the action buttons only once the
        // profile is ready.
        stopProgressDialog();
        findViewById(R.id.layout_profil_buttons).setVisibility(View.VISIBLE);
    }

    /**
     * Shows, hides and wires the action buttons by mode: editable, read-only custom, or read-only
     * factory. Buttons shown in pairs each take half the screen width, and delete is greyed out
     * and disabled when the profile id equals LightUtils.getIdCurrentProfil().
     */
    private void updateVues() {
        Display display = getWindowManager().getDefaultDisplay();
        Point taille = new Point();
        display.getSize(taille);

        int width = taille.x;
        int height = taille.y;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Editable mode: save, camera and delete are shown, while load and duplicate are hidden.
        if (isEditable) {
            ((TextView) findViewById(R.id.profil_titre)).setText(R.string.label_modification);
            findViewById(R.id.profil_enregistrer).setOnClickListener(this);
            findViewById(R.id.profil_charger).setVisibility(View.GONE);
            findViewById(R.id.profil_dupliquer).setVisibility(View.GONE);
            findViewById(R.id.profil_enregistrer).setVisibility(View.VISIBLE);
            findViewById(R.id.profil_icone_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.profil_icone_camera).setOnClickListener(this);

            // An existing stored profile (non-zero id) is being edited.
            if (mProfil != null && mProfil.getId() != 0) {
                findViewById(R.id.profil_supprimer).setVisibility(View.VISIBLE);
                findViewById(R.id.profil_charger).setVisibility(View.GONE);
                findViewById(R.id.profil_supprimer).setOnClickListener(this);
                findViewById(R.id.profil_dupliquer).setVisibility(View.GONE);

                // The same LayoutParams object sizes both buttons at half the screen width.
                params.width = width / 2;
                findViewById(R.id.profil_enregistrer).setLayoutParams(params);
                findViewById(R.id.profil_supprimer).setLayoutParams(params);

                // Delete is disabled for this profile.
                if (mProfil.getId() == LightUtils.getIdCurrentProfil()) {
                    ((TextView) findViewById(R.id.profil_supprimer)).setTextColor(getResources().getColor(R.color.petzl_text_grey_B8));
                    findViewById(R.id.profil_supprimer).setEnabled(false);
                }
            } else {
                params.width = width / 2;
                findViewById(R.id.profil_supprimer).setVisibility(View.VISIBLE);
                findViewById(R.id.profil_supprimer).setOnClickListener(this);
                findViewById(R.id.profil_supprimer).setLayoutParams(params);

                findViewById(R.id.profil_enregistrer).setLayoutParams(params);
                findViewById(R.id.profil_dupliquer).setVisibility(View.GONE);
                findViewById(R.id.profil_charger).setVisibility(View.GONE);

                if (mProfil != null && mProfil.getId() == LightUtils.getIdCurrentProfil()) {
                    ((TextView) findViewById(R.id.profil_supprimer)).setTextColor(getResources().getColor(R.color.petzl_text_grey_B8));
                    findViewById(R.id.profil_supprimer).setEnabled(false);
                }
            }
        } else {

            // Read-only with no profile loaded leaves the buttons as the layout defines them.
            if (mProfil != null) {
                if (mProfil.isCustom()) {
                    ((TextView) findViewById(R.id.profil_titre)).setText(R.string.label_profil_custom);
                    findViewById(R.id.profil_icone_camera).setVisibility(View.INVISIBLE);
                    findViewById(R.id.profil_enregistrer).setVisibility(View.GONE);

                    params.width = width / 2;
                    findViewById(R.id.profil_charger).setLayoutParams(params);
                    findViewById(R.id.profil_dupliquer).setLayoutParams(params);
                    ((TextView) findViewById(R.id.profil_dupliquer)).setText(R.string.label_modifier_caps);

                    findViewById(R.id.profil_charger).setOnClickListener(this);
                    // For a custom profile the duplicate button is relabelled as modify; onClick
                    // then reopens the same profile in edit mode rather than copying it.
                    findViewById(R.id.profil_dupliquer).setOnClickListener(this);

                    if (mProfil.getId() == LightUtils.getIdCurrentProfil()) {
                        ((TextView) findViewById(R.id.profil_supprimer)).setTextColor(getResources().getColor(R.color.petzl_text_grey_B8));
                        findViewById(R.id.profil_supprimer).setEnabled(false);
                    }
                } else {
                    ((TextView) findViewById(R.id.profil_titre)).setText(R.string.label_profil_petzl);
                    findViewById(R.id.profil_icone_camera).setVisibility(View.INVISIBLE);
                    findViewById(R.id.profil_enregistrer).setVisibility(View.GONE);

                    // Factory profile: load and duplicate share the width; the duplicate button
                    // makes an editable copy.
                    params.width = width / 2;
                    findViewById(R.id.profil_charger).setLayoutParams(params);
                    findViewById(R.id.profil_dupliquer).setLayoutParams(params);

                    findViewById(R.id.profil_charger).setOnClickListener(this);
                    findViewById(R.id.profil_dupliquer).setOnClickListener(this);

                    // Clears the background of the name field for factory profiles, whose names
                    // cannot be edited.
                    if (mName != null) {
                        mName.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Save works only when both pages have been built and each page's list holds at least
            // one variant; those are the lists FragmentAdaper.getItem hands to the fragments.
            case R.id.profil_enregistrer:
                // enregistrer le profil dans la DB et synchroniser avec la
                // nao si l'utilisateur le souhaite.


                if (mAdaper.allVariant.size() == 2 && mAdaper.allVariant.get(0).size() >= 1 && mAdaper.allVariant.get(1).size() >= 1) {
                    // isConnected decides whether sending the profile to the lamp is offered at
                    // all.
                    if (isConnected()) {

                        // The profile with the current profile id is saved and sent without
                        // asking.
                        if (mProfil != null && mProfil.getId() == LightUtils.getIdCurrentProfil()) {
                            showProgressDialog();
                            saveAndLoad();
                        } else {
                            try {
                                // One choice saves and closes, the other shows progress, saves and
                                // sends to the lamp. Errors from building or showing the dialog
                                // are swallowed.
                                CustomAlertDialog.getAlertDialog(this, R.string.do_you_want_load, R.string.label_load_caps, R.string.label_annuler_caps, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        enregistrer(true, false);
                                    }
                                }, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showProgressDialog();
                                        saveAndLoad();
                                    }
                                }).show();
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        enregistrer(true, false);
                    }
                    // Runs straight after the branch above, before any dialog choice, and sets
                    // both arrays to three -1 entries.
                    VariantActivity.ID_PROF_STAT = new long[]{-1, -1, -1};
                    VariantActivity.ID_PROF_DYN = new long[]{-1, -1, -1};
                } else {
                    // Shown when a page is missing or has no variants; nothing is saved.
                    CustomAlertDialog.getAlertDialog(this, R.string.no_variants, 0, R.string.ok, null, new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();

                }
                break;


            case R.id.profil_icone_camera:
                prendrePhoto();
                break;

            case R.id.profil_supprimer:
                supprimerProfil();
                break;

            case R.id.profil_charger:
                // The confirmed choice shows progress and sends the current profile to the lamp.
                CustomAlertDialog.getAlertDialog(this, R.string.question_charger_profil, R.string.label_load_caps, R.string.plus_tard_caps, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgressDialog();
                        Log.i(TAG,"################################## GO");
                        mProfil.putProfilToLamp(ProfilActivity.this);
                    }
                }).show();
                break;

            case R.id.profil_dupliquer:
                Intent intent = new Intent(getBaseContext(), ProfilActivity.class);

                // A factory profile is copied: both duplication and edition extras carry its id,
                // so the new screen loads the source and builds an editable copy.
                if (!mProfil.isCustom()) {
                    intent.putExtra(INTENT_ID_FOR_DUPLICATION, String.valueOf(mProfil.getId()));
                    intent.putExtra(INTENT_ID_FOR_EDITION, String.valueOf(mProfil.getId()));
                    intent.putExtra("profil", mProfil);
                } else {
                    // A custom profile is reopened as itself in edit mode through the plain id
                    // extra.
                    intent.putExtra(ProfilActivity.INTENT_ID_PROFIL, String.valueOf(mProfil.getId()));
                    intent.putExtra(INTENT_ID_FOR_EDITION, String.valueOf(mProfil.getId()));
                    intent.putExtra("profil", mProfil);
                }

                // The new screen replaces this one.
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Saves without closing and then sends the profile to the lamp.
     */
    private void saveAndLoad() {
        enregistrer(false, true);
    }

    /**
     * After confirmation, deletes the profile if one is loaded and always closes the screen.
     */
    private void supprimerProfil() {
        final DBContext context = this;
        CustomAlertDialog.getAlertDialog(this, R.string.are_you_sure_delete_profile, R.string.oui_supprimer_caps, R.string.non_annuler_caps, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfil != null) {
                    // The field is cleared before the delete call; the local variable still holds
                    // the profile for that call.
                    Profil temp = mProfil;
                    mProfil = null;
                    temp.supprimerProfil(context);
                }
                finish();
            }
        }).show();
    }
    /**
     * Looks for an existing custom profile with the trimmed name; the last argument is the " = "
     * or " != " comparison, chosen by whether the device is a NaoPlusVirtualDevice. create always
     * runs after the search, with or without rows.
     */
    private void enregistrer(boolean terminate, final boolean load){
        final String name = ((EditText) findViewById(R.id.profil_name)).getText().toString().trim();
        Profil.getByNameCustomAndModel(this, name, true, new UseCursor() {


            @Override
            public void use(Cursor cursor) {


                // The model to match is "nao" for a NaoPlusVirtualDevice and "tikkarxp" for other
                // devices.
                if (cursor != null && cursor.moveToFirst()) {
                    String produitModel = "tikkarxp";
                    do {
                        Profil prof = Profil.getElement(cursor, Profil.class);
                        if(mVirtualDevice instanceof NaoPlusVirtualDevice){
                            produitModel = "nao";
                        }
                        // A match on both trimmed name and model replaces mProfil, so the save
                        // overwrites that profile instead of adding a second one with the same
                        // name.
                        if (prof.getName().trim().equals(name)&&prof.getProductModel()!=null&&prof.getProductModel().equals(produitModel)) {
                            mProfil = prof;
                            break;
                        }
                    } while (cursor.moveToNext());
                    // Runs after the scan whether or not a match was found.
                    create(terminate, name, load);
                } else {
                    create(terminate,name,load);
                }

            }
        }, mVirtualDevice instanceof NaoPlusVirtualDevice?" = ":" != ");

    }
    /**
     * Writes the profile: it picks the image file name, assigns variants, creates the row when the
     * id is 0, then saves the variants from both pages and the profile, and may send it to the
     * lamp and close.
     */
    private void create(boolean terminate, String name, boolean load) {
        if (mProfil == null) mProfil = new Profil();
        // Overwritten below by "nao" or "tikkarxp"; this call only matters for the creation step.
        if(getVirtualDevice()!=null)
        mProfil.setProductModel(getVirtualDevice().getProductName());
        // A profile with no image or no stored row gets a new image name: a fresh timestamp when
        // no photo was taken, or the name the photo was already saved under.
        if (mProfil.getImageName() == null || mProfil.getId() == 0) {
            // Without a photo, the bitmaps now shown (defaults or loaded images) are written under
            // the new name on a plain background thread.
            if (!photoPrises) {
                mProfil.setImageName(String.valueOf(System.currentTimeMillis()));
                new Thread() {
                    public void run() {
                        try {
                            ImageUtils.saveBitmapInContext(getBaseContext(), mBitmap, mProfil.getImageName());
                            ImageUtils.saveBitmapInContext(getBaseContext(), mBackBitmap, "back_" + mProfil.getImageName());
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ;
                }.

                        start();

            } else {
                mProfil.setImageName(mNamePhotoInPackageApp);
            }
        } else {
            // An existing profile with a new photo drops its old front file and points at the new
            // one.
            if (photoPrises) {
                File file = getFileStreamPath(mProfil.getImageName());
                if (file.exists()) {

                    if (!file.delete()) {
                        traceHere();
                    }
                }
                mProfil.setImageName(mNamePhotoInPackageApp);
            }
        }
        // Variants the profile held are first given id -1; the loaded lists below then take the
        // profile's id.
        for (final Variant d : mProfil.getDynamicVariants()) {
            d.setIdProfil(-1);
        }

        for (final Variant d : mProfil.getStaticVariants()) {
            d.setIdProfil(-1);
        }
        // The lists read by loadData become the profile's variant lists.
        final ArrayList<DynamicVariant> dynamicToSave = new ArrayList<DynamicVariant>();
        for (final Variant d : dynamicVariants) {
            dynamicToSave.add((DynamicVariant) d);
            d.setIdProfil(mProfil.getId());
        }
        final ArrayList<StaticVariant> staticToSave = new ArrayList<StaticVariant>();
        for (final Variant d : staticVariants) {
            staticToSave.add((StaticVariant) d);
            d.setIdProfil(mProfil.getId());
        }
        mProfil.setDynamicVariants(dynamicToSave);
        mProfil.setStaticVariants(staticToSave);
        // A profile not yet stored (id 0) is created here, before the variant writes below that
        // read its id.
        if (mProfil.getId() == 0) {
            mProfil.synchroneCreation(this);
        }
        // The product model is set from the device type again after creation.
        if(mVirtualDevice instanceof NaoPlusVirtualDevice){
            mProfil.setProductModel("nao");
        }else{
            mProfil.setProductModel("tikkarxp");
        }

        mProfil.setIsCustom(true);
        mProfil.setDescription("");
        mProfil.setName(name);
        // Saves every variant from both pages with this profile's id, after the creation step.
        mAdaper.enregistrer(mProfil, this);
        mProfil.saveElement(this);

        // Sending to the lamp comes after both saves; closing comes last.
        if (load) {
            mProfil.putProfilToLamp(this);
        }
        if (terminate) {
            finish();
        }
    }
    /**
     * Asks a camera app to write a photo into a fixed file in a "petzl" folder of external
     * storage, shared through FileProvider; the result arrives in onActivityResult.
     */
    private void prendrePhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (mFileForPhoto_externe == null) {
            File photoDir = new File(Environment.getExternalStorageDirectory(),
                    "petzl");
            if (!photoDir.exists() || !photoDir.isDirectory()) {
                if (!photoDir.mkdir()) {
                    throw new IllegalStateException("unable to create path");
                }
            }

            // The same file name is reused for every capture in this activity.
            mFileForPhoto_externe = new File(photoDir, "Petzl_custom_profiles_pictures");
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.petzl.fileprovider", mFileForPhoto_externe));

        // Nothing starts when no installed app handles the capture intent.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(captureIntent, INTENT_IMAGE_CAPTURE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On Back, a photo captured in this session is deleted from app files before leaving; its
        // "back_" copy is not touched here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (photoPrises) {
                // mNamePhotoInPackageApp is set whenever photoPrises is true, since
                // onActivityResult assigns both together.
                File file = getFileStreamPath(mNamePhotoInPackageApp);
                if (file.exists()) {
                    if (!file.delete()) {
                        traceHere();
                    }
                }
            }
            onBackPressed();
        }
        return false;
    }

    /**
     * Writes the front and back bitmaps under the latest photo name; the fields are read when the
     * task runs, not when it is created.
     */
    private class SavePhoto extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ImageUtils.saveBitmapInContext(getBaseContext(), mBitmap, mNamePhotoInPackageApp);
            ImageUtils.saveBitmapInContext(getBaseContext(), mBackBitmap, "back_" + mNamePhotoInPackageApp);

            return null;
        }

    }

    /**
     * Serves the two variant pages. Each page's fragment gets its own list in allVariant and the
     * whole map, and save reads from both lists.
     */
    private static class FragmentAdaper extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position, 0 or 1; each list is created in getItem and filled through the
         * fragment.
         */
        final SparseArray<ArrayList<Variant>> allVariant = new SparseArray<ArrayList<Variant>>();

        private final long idProfil;
        private final boolean isProfilFactory;
        private final boolean isDuplication;

        FragmentAdaper(FragmentManager fm, long id, boolean profilFactory, boolean duplication) {
            super(fm);
            idProfil = id;
            isProfilFactory = profilFactory;
            isDuplication = duplication;
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh list replaces the earlier one for this position each time the page fragment
            // is rebuilt.
            allVariant.put(position, new ArrayList<Variant>());

            Log.e(TAG,"is profilFactory : "+isProfilFactory);

            // Position 0 is the first page; the fourth argument, the negation of isProfilFactory,
            // equals the activity's isEditable.
            return ExpandableVariantFragment.newInstance(true, idProfil, position == 0, !isProfilFactory, isDuplication, allVariant.get(position), allVariant);
        }

        /**
         * Uses each index as a SparseArray key, which matches because the keys are 0 and 1;
         * onClick checks that both exist before any save.
         */
        void enregistrer(Profil profile, DBContext context) {
            for (int i = 0; i < allVariant.size(); i++) {
                for (Variant v : allVariant.get(i)) {
                    v.setIdProfil(profile.getId());
                    v.saveElement(context);
                }
            }
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two segment buttons.
            return 2;
        }
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isDuplication() {
        return isDuplication;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Stored before each edit so onTextChanged can restore it.
        beforeChange = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Factory profiles are not checked; new, duplicated and custom profiles are.
        if (mProfil != null && !mProfil.isCustom())
            return;

        // Custom profile names must keep the "My " prefix.
        if (s.length() >= "My ".length()) {
            // An edit that alters the first three characters is undone; for example, removing the
            // space in "My Run" gives "MyRun", whose prefix "MyR" fails, so "My Run" is put back.
            if (!s.subSequence(0, "My ".length()).toString().equals("My ")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mName.setText(beforeChange);
                    }
                });
            }
        }
        // Text shorter than the prefix is also undone, so the field cannot drop below "My ".
        if (s.length() < "My ".length()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mName.setText(beforeChange);
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected DBInfo getDBInfo() {
        return null;
    }


    @Override
    public void useCursor(int request, Cursor cursor) {

    }

    @Override
    public <T extends Model> void useDatas(int request, ArrayList<T> datas) {

    }
}
