/*
 * Shows the variants (levels) of one lamp profile as an expandable list, with one group per
 * variant and one child row holding its distance and behavior. Variants arrive asynchronously
 * through the DBFragment callbacks: useDatas delivers the profile's list, and useData delivers a
 * single variant fetched after the editing activity returns. Both keep the variants in
 * mVarianteDuProfilCourant, and every change rebuilds all rows through generateViewFromData.
 * Between onResume and onPause the fragment observes the activity's virtual device and refreshes
 * remaining autonomy from battery reports at most once every 30 seconds. Custom profiles get
 * editable rows, empty "add level" rows that pad the list to three, and deletion through
 * suppressionListener.
 */
package com.pellalia.petzl.fragments.subfragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pellalia.dbmodule.DBFragment;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.adapters.AutonomyExpandableListAdapter;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.calculators.VariantGenerator;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.objects.AutonomyExpandableChildRow;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;
import com.pellalia.petzl.tools.HoursUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

public class ExpandableVariantFragment extends DBFragment implements Observer {
    private static final String ARG_ID_PROFIL = "profil";
    private static final String ARG_IS_VARIANT_DYNAMIC = "dynamic";
    private static final String ARG_VARIANTS = "variants";

    /**
     * Request codes handed to the DBFragment loaders: REQUEST_VARIANT answers with a list in
     * useDatas, and REQUEST_VARIANT_UPDATE answers with one model in useData.
     */
    private static final int REQUEST_VARIANT = 0;
    private static final int REQUEST_VARIANT_UPDATE = 1;

    /**
     * 30 seconds in milliseconds, the shortest gap allowed between two battery-driven refreshes in
     * updateBattery.
     */
    private static final long MIN_TIME_UPDATE_UI_FROM_BATTERY = 30 * 1000;

	private ExpandableListView mExpandableListView;
    private long idProfil;
    private boolean isVariantDynamic;
    private boolean isProfilView;
    private boolean isCustomProfil;
    private boolean isDuplication;

	private BatteryInfo lastBatteryInfo;
	
	private int lastExpandedGroup = -1;

    private AutonomyExpandableListAdapter mAdapter;
    private ArrayList<Variant> mVarianteDuProfilCourant;
    /**
     * Index 0 holds the profile's dynamic variants and index 1 its static ones, as
     * suppressionListener reads them.
     */
    private SparseArray<ArrayList<Variant>> allVariantProfil;

    /**
     * Keeps the result intent from onActivityResult until the asynchronous useData callback, which
     * reads the level, autonomy and profile id extras from it.
     */
    private Intent dataFromActivityResult;

    /**
     * Time of the last battery-driven refresh. onResume resets it to 0, so the first report after
     * resuming always refreshes the rows.
     */
    private long lastUpdateUiFromBattery;

    /**
     * Only idProfil and isVariantDynamic go into the arguments bundle, and the variant list into
     * the saved state. The other fields are set directly and are lost if the system recreates the
     * fragment, leaving allVariantProfil null and the flags false.
     */
    public static ExpandableVariantFragment newInstance(boolean isProfilView, long idProfil, boolean isVariantDynamic,
                                                        boolean isCustomProfil, boolean isDuplication, ArrayList<Variant> mVarianteDuProfilCourant,
                                                        SparseArray<ArrayList<Variant>> allVariantProfil) {
        ExpandableVariantFragment fragment = new ExpandableVariantFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID_PROFIL, idProfil);
        args.putBoolean(ARG_IS_VARIANT_DYNAMIC, isVariantDynamic);
        fragment.setArguments(args);
        fragment.isProfilView = isProfilView;
        fragment.idProfil = idProfil;
        fragment.isVariantDynamic = isVariantDynamic;
        fragment.isCustomProfil = isCustomProfil;
        fragment.isDuplication = isDuplication;
        fragment.mVarianteDuProfilCourant = mVarianteDuProfilCourant;
        fragment.allVariantProfil = allVariantProfil;
        return fragment;
    }
	
	public ExpandableVariantFragment () {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set instance parameters
        if (getArguments() != null) {
        	idProfil = getArguments().getLong(ARG_ID_PROFIL);
            isVariantDynamic = getArguments().getBoolean(ARG_IS_VARIANT_DYNAMIC);
        }
        // Restore
		if (savedInstanceState != null) {
			// The saved state is read after the arguments, so a restored idProfil overrides the
			// one from the arguments.
			idProfil = savedInstanceState.getLong(ARG_ID_PROFIL);
			// Restores the list written by onSaveInstanceState. The other fields set by
			// newInstance are not restored here.
			mVarianteDuProfilCourant = (ArrayList<Variant>) savedInstanceState.getSerializable(ARG_VARIANTS);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save
		super.onSaveInstanceState(outState);
		outState.putLong(ARG_ID_PROFIL, idProfil);
		outState.putSerializable(ARG_VARIANTS, mVarianteDuProfilCourant);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_autonomy_expandable_list, container, false);
        mExpandableListView = (ExpandableListView)root.findViewById(R.id.autonomy_expandable);
		// mExpandableListView must be assigned before this call, because loadData can call
		// generateViewFromData synchronously when idProfil is 0.
		loadData();
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		lastUpdateUiFromBattery = 0;
		// Assumes the host is a LampActivity. With no virtual device, no observer is registered
		// and no battery reports reach update().
		final Observable observable = ((LampActivity)getActivity()).getVirtualDevice();
		if (observable != null)  {
			observable.addObserver(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		final Observable observable = ((LampActivity)getActivity()).getVirtualDevice();
		if (observable != null)  {
			// Pairs with the registration in onResume, so no battery callbacks reach this fragment
			// while it is paused.
			observable.deleteObserver(this);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the adapter's variant activity is handled. The copied variant
        // is fetched by its id and comes back in useData under REQUEST_VARIANT_UPDATE. A missing
        // id extra yields 0.
        if (requestCode == AutonomyExpandableListAdapter.REQUEST_VARIANT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            dataFromActivityResult = data;
            if (isVariantDynamic) {
                DynamicVariant.getById(this, DynamicVariant.class,
                        data.getLongExtra("id variant copi\u00e9e", 0), REQUEST_VARIANT_UPDATE);
            } else {
                StaticVariant.getById(ExpandableVariantFragment.this, StaticVariant.class,
                        data.getLongExtra("id variant copi\u00e9e", 0), REQUEST_VARIANT_UPDATE);
            }

        }
    }

    @Override
	public void useCursor(int requestCode, Cursor cursor) {}

	@Override
	public <T extends Model> void useData(int requestCode, T data) {
		if (requestCode == REQUEST_VARIANT_UPDATE) {
			if (data != null) {
                // Missing extras default to level 1 and autonomy 0.
                int level = dataFromActivityResult.getIntExtra("level", 1);
                int autonomyGuaranteed = dataFromActivityResult.getIntExtra("autonomie", 0);
                Variant variantToUpdate;
                // A level within the list overwrites the existing variant's values but keeps its
                // id; the fetched row is the template's own and stays. A higher level appends a
                // clone instead.
                if ((level - 1) < mVarianteDuProfilCourant.size()) {
                    // Example: with three variants, level 2 overwrites index 1, while level 4
                    // falls to the else branch and appends a clone.
                    variantToUpdate = mVarianteDuProfilCourant.get(level -1);
                    long id = variantToUpdate.getId();
                    Variant detachedVariant = (Variant)data;
                    variantToUpdate.setValues(detachedVariant.getValues());
                    // Re-applies the id read before setValues, so the list entry keeps its own id
                    // whatever the copied values contain.
                    variantToUpdate.setId(id);
                } else {
                    variantToUpdate = (Variant) data.getClone();
                    mVarianteDuProfilCourant.add(variantToUpdate);
                }
                variantToUpdate.setAutonomyGuaranteed(autonomyGuaranteed);
                variantToUpdate.setLevel(level);
                // The profile id extra is applied only when it is non-zero. Otherwise the variant
                // keeps its current profile id.
                if (dataFromActivityResult.getLongExtra("id profil copi\u00e9", 0) != 0) {
                    variantToUpdate.setIdProfil(dataFromActivityResult.getLongExtra("id profil copi\u00e9", 0));
                }
                // Recomputes the variant through the generator that matches its concrete type. Any
                // other Variant subclass skips this step.
                if (variantToUpdate instanceof StaticVariant) {
                    VariantGenerator.updateStaticVariant((StaticVariant)variantToUpdate, null);
                } else if (variantToUpdate instanceof  DynamicVariant) {
                    VariantGenerator.updateDynamicVariant((DynamicVariant)variantToUpdate, null);
                }
                // Re-sorts by guaranteed autonomy using the TreeMap's ascending keys. Variants
                // with the same autonomy share one key, so only the last one in list order is
                // kept.
                TreeMap<Integer, Variant> sortedVariants = new TreeMap<Integer, Variant>();
                for (Variant v : mVarianteDuProfilCourant) {
                    sortedVariants.put(v.getAutonomyGuaranteed(), v);
                }
                mVarianteDuProfilCourant.clear();
                int sortedLevel = sortedVariants.size();
                // Walks the keys from lowest to highest, inserting each variant at the front while
                // counting the level down. Example: autonomies 2, 5 and 9 become the list [9, 5,
                // 2] with levels 1, 2 and 3, so the highest autonomy is level 1.
                for (Integer i : sortedVariants.keySet()) {
                    Variant variant = sortedVariants.get(i);
                    variant.setLevel(sortedLevel);
                    mVarianteDuProfilCourant.add(0, variant);
                    sortedLevel--;
                }
                generateViewFromData();
			}
		}
	}

	@Override
	public <T extends Model> void useDatas(int requestCode, ArrayList<T> datas) {
		if (requestCode == REQUEST_VARIANT) {
            // Reuses the list object across calls and replaces its contents with the loaded
            // variants.
            if (mVarianteDuProfilCourant == null) {
                mVarianteDuProfilCourant = new ArrayList<Variant>();
            }
            mVarianteDuProfilCourant.clear();
            for (T item : datas) {
                Variant v;
                if (isDuplication) {
                    // When duplicating, each loaded model is replaced by its getClone() result, so
                    // edits go to the clones and not to the fetched objects.
                    v = (Variant) item.getClone();
                } else {
                    v = (Variant) item;
                }
                mVarianteDuProfilCourant.add(v);
            }
			generateViewFromData();
		}
	}

    private void loadData() {
		// Battery info is requested only until a first report has been stored in lastBatteryInfo.
		// The reply comes back through update().
		if (lastBatteryInfo == null) {
			final LampVirtualDevice virtualDevice = ((LampActivity)this.getActivity()).getVirtualDevice();
			if (virtualDevice != null) {
				virtualDevice.requestBatteryInfo();
			}
		}
        // idProfil 0 means there is no profile to query, so rows are built directly from
        // mVarianteDuProfilCourant. That list must already be set, either by newInstance or from
        // saved state.
        if (idProfil == 0) {
            generateViewFromData();
        } else {
            if (isVariantDynamic) {
            DynamicVariant.getFromIdProfil(this, idProfil, REQUEST_VARIANT);
            } else {
            StaticVariant.getFromIdProfil(this, idProfil, REQUEST_VARIANT);
            }
        }
    }
	
	private void updateBattery(BatteryInfo batteryInfo) {
        // True once at least 30 s have passed since the last refresh. For example, a refresh at 0
        // ms followed by a report at 20 000 ms is skipped.
        boolean bShouldUpdateUI = System.currentTimeMillis() - lastUpdateUiFromBattery < MIN_TIME_UPDATE_UI_FROM_BATTERY ? false : true;
        if ( bShouldUpdateUI && (mAdapter != null) ) {
			for (final AutonomyExpandableParentRow parent : mAdapter.getData()) {
                // Each row holds its own variant. The empty "add level" rows have none and are
                // skipped.
                Variant variant = parent.getVariant();
                if (variant != null) {
                    int autonomy = variant.getAutonomieRestante(batteryInfo);
                    // A remaining autonomy of 0 or less shows the question-mark string instead of
                    // hours.
                    parent.setAutonomyValue(autonomy > 0 ? HoursUtils.getHours(autonomy) : getString(R.string.symbole_point_interrogation));
                    parent.getChildren().get(0).setDistance(
                            variant.getDistance(null, ((LampActivity) getActivity()).getVirtualDevice()));
				}
			}
			// Posting to the list view runs notifyDataSetChanged on the view's UI thread after the
			// row values have been changed.
			mExpandableListView.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
            lastUpdateUiFromBattery = System.currentTimeMillis();
		}

		// Stored even when the refresh was throttled, so loadData stops requesting battery info
		// once any report has arrived.
		lastBatteryInfo = batteryInfo;
	}

    private void generateViewFromData() {
        final ArrayList<AutonomyExpandableParentRow> pairs;
        pairs = new ArrayList<AutonomyExpandableParentRow>(3);
        // Variants with a guaranteed autonomy of 0 get no row at all, and level counts only the
        // variants that remain.
        List<Variant> variantsWithoutEmpty = new ArrayList<Variant>();
        int level = 0;
        for (Variant variant : mVarianteDuProfilCourant) {
            if (variant.getAutonomyGuaranteed() != 0) {
                variantsWithoutEmpty.add(variant);
            }
        }
        for (Variant variant : variantsWithoutEmpty) {
            AutonomyExpandableParentRow parent = new AutonomyExpandableParentRow();
            int idRes;
            // The label depends on the row position. Custom profiles use level_1 to level_3. Other
            // profiles use value_1 to value_3, except that the second row uses value_3 when the
            // behavior is 4 or 5. A fourth or later row gets id 0.
            switch (level) {
                case 0:
                    idRes = isCustomProfil ? R.string.level_1 : R.string.value_1;
                    break;
                case 1:
                    if (isCustomProfil) {
                        idRes = R.string.level_2;
                    } else {
                        if (variant.getBehavior() == 5 || variant.getBehavior() == 4) {
                            idRes = R.string.value_3;
                        } else {
                            idRes = R.string.value_2;
                        }
                    }
                    break;
                case 2:
                    idRes = isCustomProfil ? R.string.level_3 : R.string.value_3;
                    break;
                default:
                    idRes = 0;
                    break;
            }

            parent.setVariant(variant);
            parent.setIsModifiable(isCustomProfil);
            parent.setIsStaticVariant(!isVariantDynamic);
            try {
                // getString(0) throws for the id 0 given to rows past the third, and the catch
                // leaves those rows without a label.
                parent.setModeLabel(getString(idRes));
            } catch (Exception e) {

            }
            parent.setOnSuppressionListener(suppressionListener);
            ArrayList<AutonomyExpandableChildRow> subMode = new ArrayList<AutonomyExpandableChildRow>();
            AutonomyExpandableChildRow child = new AutonomyExpandableChildRow();
            // Each parent has exactly one child, which updateBattery later refreshes through
            // getChildren().get(0).
            child.setDistance(variant.getDistance(null, ((LampActivity) getActivity()).getVirtualDevice()));
            child.setBehavior(variant.getBehavior());
            subMode.add(child);
            parent.setChildren(subMode);
            parent.setIsEmpty(false);
            pairs.add(parent);
            level++;
        }
        // Custom profiles always show three rows. Example: two variants plus one empty "add level"
        // row, which has no variant.
        if (isCustomProfil) {
            while (pairs.size() < 3) {
                AutonomyExpandableParentRow parent = new AutonomyExpandableParentRow();
                parent.setModeLabel(getString(R.string.add_level_edition));
                parent.setIsModifiable(true);
                parent.setIsStaticVariant(!isVariantDynamic);
                parent.setIsEmpty(true);
                pairs.add(parent);
            }
        }
        // The adapter is created once, and later rebuilds only swap its data.
        if (mAdapter == null) {
            mAdapter = new AutonomyExpandableListAdapter(this, false);
            mAdapter.setData(pairs);
            mExpandableListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(pairs);
            mAdapter.notifyDataSetChanged();
        }
        mExpandableListView.setItemsCanFocus(false);
        // For a non-custom profile view, the first three groups are expanded, and clicks re-expand
        // and return true so groups never collapse.
        if (isProfilView && !isCustomProfil) {
            mExpandableListView.expandGroup(0);
            mExpandableListView.expandGroup(1);
            mExpandableListView.expandGroup(2);
            mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    mExpandableListView.expandGroup(groupPosition);
                    return true;
                }
            });
        } else {
            // Otherwise clicks fall through to the default handling, but the expand listener
            // collapses every group as soon as it opens, so the groups stay closed.
            mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return false;
                }
            });

            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    mExpandableListView.collapseGroup(groupPosition);
                }
            });
        }
    }

	private final AutonomyExpandableParentRow.OnSuppressionListener suppressionListener = new AutonomyExpandableParentRow.OnSuppressionListener() {

		@Override
		public void onSupression(Variant variant) {
            ArrayList<Variant> dynamicVariants = allVariantProfil.get(0),
                                staticVariants = allVariantProfil.get(1);
            // The variant is removed only while the profile has more than one dynamic or more than
            // one static variant. Otherwise a dialog is shown instead. Only
            // mVarianteDuProfilCourant is changed, not allVariantProfil.
            if (dynamicVariants.size() > 1 || staticVariants.size() > 1) {
                mVarianteDuProfilCourant.remove(variant);
                generateViewFromData();
            } else {
                CustomAlertDialog.getAlertDialog(getActivity(), R.string.no_variants,
                        R.string.no_level_pop_up_message, 0, null, null).show();
            }
		}
	};
	

	@Override
	public void update(Observable observable, Object data) {
		// Assumes every notification from the virtual device carries a BleResponseData. Only
		// battery reports are acted on.
		final BleResponseData responseData = (BleResponseData) data;
		// Type 5: battery information
		if (responseData.getType() == BleResponseData.BATTERY_INFO) {
			updateBattery((BatteryInfo) responseData.getData());
		}
		
	}

    public boolean isProfilView() {
        return isProfilView;
    }

    public void setIsProfilView(boolean isProfilView) {
        this.isProfilView = isProfilView;
    }
}
