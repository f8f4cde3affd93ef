/*
 * Lets the user pick one factory variant profile for a level, set its guaranteed autonomy, and
 * return that choice to the caller. onCreate reads the level, the static flag and the preselection
 * extras, then asks for the level's variants. useDatas receives them under REQUEST_GET_VARIANTS,
 * indexes them by profile id in allVariant, and requests those profiles. Under REQUEST_GET_PROFILS
 * it builds the pager adapter and runs initUI. Each page change calls updateUIVariant, which
 * rebinds the inverted seek bar to the current variant's autonomy bounds, and seek bar changes
 * reach the visible fragment through ProfilAdapter and setUI. Saving stores the chosen profile id
 * per level in static arrays that the next onCreate reads back.
 */
package com.pellalia.petzl.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pellalia.dbmodule.DBInfo;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.appliances.calculators.Autonomie;
import com.pellalia.petzl.appliances.calculators.VariantGenerator;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.database.InfoDataBase;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.fragments.ProfilFragmentForVariant;
import com.pellalia.petzl.tools.HoursUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The activity is the click listener only for the cancel and save buttons; every other view gets
 * its own anonymous listener in initUI.
 */
public class VariantActivity extends LampActivity implements View.OnClickListener{

    public static final String INTENT_LEVEL = "level";
    public static final String INTENT_ID_PROFIL_DUPLIQUE = "id profil";//id du profil utilisé pour l'autonomie de base, donne le comportement
    public static final String INTENT_OUT_ID_PROFIL_COPIE = "id profil copié";//id du profil copié
    public static final String INTENT_OUT_ID_VARIANT_COPIEE = "id variant copiée";//id de la variante copié
    public static final String INTENT_OUT_AUTONOMIE = "autonomie";//la nouvelle autonomie
    public static final String INTENT_IS_STATIC_VARIANT = "static";

    /**
     * Carries a 1-based behavior number as a string; when present, initUI picks the page by
     * profile name instead of by id_profil.
     */
    public static final String INTENT_ID_BASE_PROFIL_MODIFY = "id profil de base pour une variante";

    /**
     * int[niveau] définit les 3 profils à utiliser si la variable n'est pas -1.
     */
    public static long[] ID_PROF_STAT = new long[]{-1, -1, -1};
    /**
     * Works like ID_PROF_STAT but for dynamic variants. Both arrays are static, so a save in one
     * instance is seen by every later instance in the same process.
     */
    public static long[] ID_PROF_DYN = new long[]{-1, -1, -1};

    public static final String TAG = VariantActivity.class.getCanonicalName();

    /**
     * One seek bar step per plus or minus tap. Because progress is inverted, lowering progress by
     * one raises the computed autonomy by one before rounding.
     */
    private static final int DELTA_AUTONOMY = 1;

    /**
     * These request ids are what useDatas switches on: variants arrive first, then the profiles
     * for them.
     */
    private static final int REQUEST_GET_PROFILS = 1;
    private static final int REQUEST_GET_VARIANTS = 2;

    //facilite la réponse de la BBD
    private final HashMap<Long, Variant>                allVariant       = new HashMap<>();

    private ProfilAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * Lower and upper autonomy bounds of the current variant, set by updateUIVariant. The seek bar
     * max is their difference, and progress counts down from the upper bound.
     */
    private int[] borneAutonomie;

    /**
     * Last accepted seek bar position, restored when a change is refused against blockedValue.
     */
    private int originalProgress;

    /**
     * Autonomy threshold: the seek bar listener refuses any rounded value at or below it.
     */
    private int blockedValue;
    private ImageView blockedView;

    private boolean isStatic;
    private int mLevel;

    /**
     * Profile id to preselect; 0 means none.
     */
    private long id_profil = 0;
    /**
     * 1-based behavior parsed from INTENT_ID_BASE_PROFIL_MODIFY; -1 means the extra was absent.
     */
    private int behavior = -1;


    @Override
    protected DBInfo getDBInfo() {
        return InfoDataBase.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variant);

        isStatic   = getIntent().getBooleanExtra(INTENT_IS_STATIC_VARIANT, false);
        // The level defaults to 1 and indexes the per-level arrays as level - 1, so only levels 1
        // to 3 fit them.
        int level = getIntent().getIntExtra(INTENT_LEVEL, 1);
        mLevel = level;
        String idString = getIntent().getStringExtra(INTENT_ID_PROFIL_DUPLIQUE);
        if(idString != null) {
            id_profil = Long.parseLong(idString);
            // When an id was passed, a profile remembered from an earlier save at this level, of
            // the matching static or dynamic kind, replaces it.
            if (ID_PROF_DYN[level - 1] != -1 && !isStatic)
                id_profil = ID_PROF_DYN[level - 1];

            if (ID_PROF_STAT[level - 1] != -1 && isStatic)
                id_profil = ID_PROF_STAT[level - 1];
        }
        idString = getIntent().getStringExtra(INTENT_ID_BASE_PROFIL_MODIFY);
        if(idString != null)
            behavior = Integer.parseInt(idString);

        // Starts the asynchronous chain; the result comes back in useDatas under
        // REQUEST_GET_VARIANTS.
        if(isStatic)
            StaticVariant.getFactoryVariantFromLevel(this, level, REQUEST_GET_VARIANTS);
        else
            DynamicVariant.getFactoryVariantFromLevel(this, level, REQUEST_GET_VARIANTS);

        // Obtain the shared Tracker instance.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view named after the class's canonical name on every resume; mTracker
        // was set in onCreate, which runs first.
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public <T extends Model> void useDatas(int id, ArrayList<T> arrayList) {

        // Profiles arrive only after the variants are indexed, so allVariant already holds each
        // page's variant when the adapter builds fragments.
        if(id == REQUEST_GET_PROFILS){
            mAdapter = new ProfilAdapter(getFragmentActivity().getSupportFragmentManager(), (ArrayList<Profil>) arrayList);
            mViewPager = (ViewPager) findViewById(R.id.variant_activity_view_pager);
            mViewPager.setAdapter(mAdapter);

            initUI();

            // Reuses the output key to restore an autonomy chosen earlier. It runs after initUI so
            // that borneAutonomie and the seek bar max belong to the current page. For example,
            // with bounds {60, 600} and autonomy 210, max is 540 and progress is 540 - 210 + 60 =
            // 390.
            int autonomie = getIntent().getIntExtra(INTENT_OUT_AUTONOMIE, -1);
            if(autonomie != -1){
                int progress = ((SeekBar)findViewById(R.id.variant_activity_seekbar)).getMax() - autonomie + borneAutonomie[0];
                ((SeekBar)findViewById(R.id.variant_activity_seekbar)).setProgress(progress);
            }
        } else if(id == REQUEST_GET_VARIANTS){
            // Keys by profile id, so two variants for the same profile keep only the later one.
            // The key set then selects exactly which profiles are fetched.
            allVariant.clear();
            for(T variant : arrayList)
                allVariant.put(((Variant)variant).getIdProfil(), (Variant)variant);

            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Asks for the profiles of the collected ids, telling getProfil whether the device is
            // a NaoPlusVirtualDevice; the results return under REQUEST_GET_PROFILS.
            Profil.getProfil(this, allVariant.keySet(), REQUEST_GET_PROFILS, getVirtualDevice() instanceof NaoPlusVirtualDevice);
        }
    }

    private void initUI(){
        ArrayList<Profil> allProfil = mAdapter.getAllProfils();
        final int nbeElement = allProfil.size();

        final RadioGroup indicator = (RadioGroup)findViewById(R.id.variant_activity_pager_indicator);
        indicator.removeAllViews();
        LayoutInflater lf = getLayoutInflater();

        int size   = getResources().getDimensionPixelSize(R.dimen.custom_radio_button_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.custom_radio_button_margin);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(size, size);
        layoutParams.setMarginEnd(margin);
        layoutParams.setMarginStart(margin);

        RadioButton rb;
        for(int i = 0; i < nbeElement; i++){
            rb = (RadioButton) lf.inflate(R.layout.cutom_radio_button, null);
            // Each button id equals its page position, which lets the checked-change listener pass
            // checkedId straight to setCurrentItem.
            rb.setId(i);
            rb.setLayoutParams(layoutParams);
            indicator.addView(rb);

            if(i == 0)
                rb.setChecked(true);
        }
        ((RadioGroup)findViewById(R.id.variant_activity_pager_indicator)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mViewPager.setCurrentItem(checkedId);
            }
        });
        // Both the scroll and the select callbacks hide the previous arrow on page 0, and hide the
        // next arrow on page 5 for NaoPlus devices or page 4 otherwise.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(position == 0)
                    findViewById(R.id.variant_activity_inf).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.variant_activity_inf).setVisibility(View.VISIBLE);

                if(position == (mVirtualDevice instanceof NaoPlusVirtualDevice ? 5 : 4))
                    findViewById(R.id.variant_activity_sup).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.variant_activity_sup).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0)
                    findViewById(R.id.variant_activity_inf).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.variant_activity_inf).setVisibility(View.VISIBLE);

                if(position == (mVirtualDevice instanceof NaoPlusVirtualDevice ? 5 : 4))
                    findViewById(R.id.variant_activity_sup).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.variant_activity_sup).setVisibility(View.VISIBLE);

                // Keeps the indicator in step with swipes. Checking the button fires the group
                // listener, which sets the same current item again.
                RadioButton rb = (RadioButton)indicator.getChildAt(position);
                rb.setChecked(true);


                // Each newly selected page rebinds the seek bar bounds and position to that page's
                // variant.
                updateUIVariant();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.variant_activity_inf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = mViewPager.getCurrentItem();
                if(currentItem == 0)
                    return;

                mViewPager.setCurrentItem(currentItem - 1);
            }
        });
        findViewById(R.id.variant_activity_sup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = mViewPager.getCurrentItem();
                // Unlike the arrow visibility, the next button stops at the last page using the
                // actual profile count.
                if(currentItem >= (nbeElement - 1))
                    return;

                mViewPager.setCurrentItem(currentItem + 1);
            }
        });


        final SeekBar seekBar = (SeekBar) findViewById(R.id.variant_activity_seekbar);
        findViewById(R.id.variant_activity_autonomy_moins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(seekBar.getProgress() - DELTA_AUTONOMY);
            }
        });
        findViewById(R.id.variant_activity_autonomy_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(seekBar.getProgress() + DELTA_AUTONOMY);
            }
        });




        findViewById(R.id.variant_activity_annuler).setOnClickListener(this);
        findViewById(R.id.variant_activity_enregistrer).setOnClickListener(this);

        // Binds the seek bar for page 0 before any preselection; a later move to another page
        // rebinds it through onPageSelected.
        updateUIVariant();

        if (getIntent().getStringExtra(INTENT_ID_BASE_PROFIL_MODIFY) != null) {
            // behavior is a 1-based index into this list. For example, 3 selects Trail-running,
            // and a value outside 1 to 6 falls back to Multi-Activities. The page is then found by
            // matching profile names, and indexOf yields -1 when no name matches.
            String[] referenceProfil = new String[]{"Multi-Activities", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT"};
            String[] allProfils = new String[6];
            int i = 0;
            for(Profil profil : allProfil){
                allProfils[i] = profil.getName();
                i++;
            }

            int behaviorF = (behavior - 1) < referenceProfil.length && (behavior - 1) >= 0 ? (behavior - 1) : 0;
            int index = Arrays.asList(allProfils).indexOf(referenceProfil[behaviorF]);

            if(behavior != -1)
                mViewPager.setCurrentItem(index);

        } else if (id_profil != 0) {
            // If no profile matches, index ends up equal to the size and the first page stays.
            int index = 0;
            for (Profil profil : allProfil) {
                if (id_profil == profil.getId())
                    break;
                index++;
            }

            // Page 0 is already showing, so only a later match needs a page change.
            if(index != 0 && index < allProfil.size())
                mViewPager.setCurrentItem(index);
        }
    }

    private void updateUIVariant(){
        // Finds the current page's profile and its variant; returns when the pager has no valid
        // page.
        Profil profil = mAdapter.getProfilAt(mViewPager.getCurrentItem());
        if(profil == null)
            return;

        Variant variant = allVariant.get(profil.getId());

        // The bounds depend on the variant's behavior, whether it is static, and whether the
        // device is a NaoPlusVirtualDevice.
        borneAutonomie = Autonomie.getBorneAutonomie(variant.getBehavior(),
                                                           (variant instanceof StaticVariant),
                                                           (mVirtualDevice instanceof NaoPlusVirtualDevice));

        int current_autonomyGuaranteed = variant.getAutonomyGuaranteed();

        ((TextView)findViewById(R.id.variant_activity_current_autonomy)).setText(HoursUtils.getHours(current_autonomyGuaranteed));

        SeekBar seekBar = (SeekBar) findViewById(R.id.variant_activity_seekbar);

        seekBar.setMax(borneAutonomie[1] - borneAutonomie[0]);

        // Maps autonomy onto the inverted scale, then rounds progress down to a multiple of 15.
        // With bounds {60, 600} and autonomy 200, progress 400 becomes 390, which reads back as
        // autonomy 210.
        int progressToSet = (seekBar.getMax() - current_autonomyGuaranteed + borneAutonomie[0]);
        progressToSet = progressToSet - progressToSet%15;
        seekBar.setProgress(progressToSet);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to autonomy. Rounding down to 15 can drop below the lower
                // bound, so the result is clamped: with a lower bound of 50, 59 rounds to 45 and
                // becomes 50.
                int newAutonomie = (seekBar.getMax() - progress + borneAutonomie[0]);//on a pas le droit d'être en dessous de la valeur minimum

                //ROUNDER à 15 minutes
                if(newAutonomie >= borneAutonomie[0]) {
                    newAutonomie = newAutonomie - newAutonomie % 15;
                    if(newAutonomie < borneAutonomie[0])
                        newAutonomie = borneAutonomie[0];
                }else
                    newAutonomie = borneAutonomie[0];

                // A refused user drag is snapped back to originalProgress. That setProgress
                // re-enters this listener with fromUser false, so it cannot loop.
                if(newAutonomie <= blockedValue){
                    if(fromUser)
                        seekBar.setProgress(originalProgress);
                    return;
                }
                // The accepted position becomes the fallback for the next refusal.
                originalProgress = seekBar.getProgress();

                // Pushes the value to the visible page's fragment through the adapter, then
                // updates the label.
                mAdapter.setAutonomieGarantie(newAutonomie);
                ((TextView)findViewById(R.id.variant_activity_current_autonomy)).setText(HoursUtils.getHours(newAutonomie));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records the position at drag start so a refused move can return there.
                originalProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.variant_activity_annuler:
                finish();
                break;
            case R.id.variant_activity_enregistrer:
                Intent intentToReturn = new Intent();

                Profil profil = mAdapter.getProfilAt(mViewPager.getCurrentItem());
                // Without a valid page, the activity stays open and no result is set.
                if(profil == null)
                    return;

                Variant variant = allVariant.get(profil.getId());

                intentToReturn.putExtra(INTENT_OUT_ID_VARIANT_COPIEE, variant.getId());
                intentToReturn.putExtra(INTENT_OUT_ID_PROFIL_COPIE, profil.getId());

                // Remembering the profile per level lets the next opening at this level preselect
                // it in onCreate.
                if(isStatic)
                    ID_PROF_STAT[mLevel - 1] = profil.getId();
                else
                    ID_PROF_DYN[mLevel - 1] = profil.getId();

                // Recomputes autonomy from the seek bar rather than from the label, rounding down
                // to 15 again.
                int current_autonomyGuaranteed = (((SeekBar)findViewById(R.id.variant_activity_seekbar)).getMax() - ((SeekBar)findViewById(R.id.variant_activity_seekbar)).getProgress() + borneAutonomie[0]);
                current_autonomyGuaranteed = current_autonomyGuaranteed - current_autonomyGuaranteed%15;//ROUND
                intentToReturn.putExtra(INTENT_OUT_AUTONOMIE, current_autonomyGuaranteed);

                intentToReturn.putExtra(INTENT_IS_STATIC_VARIANT, isStatic);

                // Echoes the incoming level with the same default of 1.
                intentToReturn.putExtra(INTENT_LEVEL, getIntent().getIntExtra(INTENT_LEVEL, 1));

                setResult(RESULT_OK, intentToReturn);
                finish();
                break;
        }
    }

    @Override
    public void useCursor(int id, Cursor cursor) {

    }

    @Override
    public <T extends Model> void useData(int id, T data) {

    }

    /**
     * Refreshes one page view. It regenerates the variant's derived data with VariantGenerator,
     * shows the variant's distance for this device, and picks beam drawables.
     */
    public void setUI(View page, Variant variant){
        int distance = 0;

        if(variant instanceof StaticVariant) {
            VariantGenerator.updateStaticVariant((StaticVariant) variant, null);
            distance = variant.getDistance(null, getVirtualDevice());
        } else {
            if(variant instanceof DynamicVariant) {
                VariantGenerator.updateDynamicVariant((DynamicVariant) variant, null);
                distance = variant.getDistance(null, getVirtualDevice());
            }
        }

        // A distance of 0 is shown as a question mark instead of a formatted value.
        if(distance == 0)
            ((TextView)page.findViewById(R.id.profil_fragment_variant_distance)).setText("?");
        else
            ((TextView)page.findViewById(R.id.profil_fragment_variant_distance)).setText(getString(R.string.distance, distance));


        // Static variants report fixed beam powers; dynamic ones report their maximum thresholds.
        // After clamping, each power names a drawable by rounding to the nearest hundred and
        // dividing by ten: 340 gives pointu30, 50 gives pointu10 and 1000 gives pointu100.
        int narrow, wide;
        if(variant instanceof StaticVariant){
            StaticVariant varStatic = (StaticVariant)variant;
            narrow    = varStatic.getBeamPowerNarrow();
            wide      = varStatic.getBeamPowerWide();
        } else {
            narrow = ((DynamicVariant) variant).getBeamNarrowThresholdMax();
            wide   = ((DynamicVariant) variant).getBeamWideThresholdMax();
        }

        // clamp beam powers to the range covered by the drawables
        if(narrow > 0 && narrow < 50)
            narrow = 50;
        else if(narrow > 1000)
            narrow = 1000;

        // Zero or negative powers skip the clamp, so 0 maps to the large0 drawable.
        if(wide > 0 && wide < 50)
            wide = 50;
        else if(wide > 1000)
            wide = 1000;

        ((ImageView)page.findViewById(R.id.profil_fragment_variant_pointu)).setImageResource(getResources().getIdentifier("pointu" + ((int)(narrow/100f + 0.5f)*10), "drawable", getPackageName()));
        ((ImageView)page.findViewById(R.id.profil_fragment_variant_large)).setImageResource(getResources().getIdentifier("large" + ((int)(wide/100f + 0.5f)*10), "drawable", getPackageName()));
    }

    /**
     * Pager adapter over the fetched profiles. Each page fragment gets its profile and the
     * matching variant from allVariant, and the adapter keeps the latest fragment per position so
     * seek bar changes can reach the visible page.
     */
    public class ProfilAdapter extends FragmentStatePagerAdapter{

        private final ArrayList<Profil> allProfils;
        /**
         * Maps a page position to the last fragment getItem created for it.
         */
        private final SparseArray<ProfilFragmentForVariant> allFragment = new SparseArray<>();

        public ProfilAdapter(FragmentManager fm, ArrayList<Profil> allProfils){
            super(fm);
            this.allProfils = allProfils;
        }

        @Override
        public Fragment getItem(int position) {
            Profil profil = allProfils.get(position);

            ProfilFragmentForVariant profilFragmentForVariant = ProfilFragmentForVariant.getInstance(profil, allVariant.get(profil.getId()));
            allFragment.put(position, profilFragmentForVariant);
            return profilFragmentForVariant;
        }

        @Override
        public int getCount() {
            return allProfils.size();
        }

        public Profil getProfilAt(int index){
            // Callers treat null as "no current page" and skip their work.
            if(allProfils == null || allProfils.size() == 0)
                return null;

            if(index < 0 || index >= allProfils.size())
                return null;

            return allProfils.get(index);
        }

        public ArrayList<Profil> getAllProfils(){
            return allProfils;
        }

        public void setAutonomieGarantie(int autonomieMinimun){
            // Only a page whose fragment already exists is updated. The fragment applies the value
            // to its variant and returns it, and setUI then redraws that fragment's view.
            ProfilFragmentForVariant profilFragmentForVariant = allFragment.get(mViewPager.getCurrentItem());
            if (profilFragmentForVariant == null)
                return;

            Variant variant = allFragment.get(mViewPager.getCurrentItem())
                    .setAutonomieGarantie(autonomieMinimun);

            setUI(profilFragmentForVariant.getView(), variant);
        }
    }
}
