/*
 * Shows a two-row list of red light levels and marks the active one, taking the starting choice
 * from the connected lamp. onCreateView builds the RedAdapter from two string resources and a
 * selection array derived from mCurrentVariant. changeVariant and unselectedAllVariant later swap
 * that array through the same adapter, so they only take effect after onCreateView has run.
 */
package com.pellalia.petzl.fragments.subfragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.adapters.RedAdapter;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.tikkaR.TikkaRGeneralInfo;
import com.pellalia.petzl.fragments.FragmentVariant;

import java.util.ArrayList;

/**
 * The type RedListFragment
 * @see FragmentVariant
 */
public class RedListFragment extends FragmentVariant {

    /* Attributes */

    private RedAdapter mAdapter;
    /* Constructors */

    public RedListFragment() {
        // Mandatory empty constructor
    }

    /**
     * The arguments bundle is empty but set, so getArguments() returns non-null for this fragment.
     */
    public static RedListFragment newInstance() {
        RedListFragment fragment = new RedListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_red_list, null);
        ArrayList<String> elements = new ArrayList<String>() {{
            add(getString(R.string.cell_red_1));
            add(getString(R.string.cell_red_2));
        }};

        // The host activity must be a LampActivity or this cast throws; with no virtual device
        // yet, mCurrentVariant keeps whatever value it already had.
        LampVirtualDevice lampVirtualDevice = ((LampActivity) getActivity()).getVirtualDevice();
        if (lampVirtualDevice != null) {
            GeneralInfo generalInfo = lampVirtualDevice.getGeneralInfo();
            if (generalInfo instanceof TikkaRGeneralInfo) {
                TikkaRGeneralInfo info = (TikkaRGeneralInfo) generalInfo;
                if (info.isRed()) {
                    // Device variant numbers start at 1 while list rows start at 0, so variant 2
                    // becomes index 1 and selects the second row; this is applied only when the
                    // lamp reports red mode.
                    mCurrentVariant = info.getNumeroVariant() - 1;
                }
            }
        }
        // Maps the index to one checked row: 0 gives {true,false}, 1 gives {false,true}, and any
        // other value leaves both rows unchecked.
        boolean[] selection = mCurrentVariant == 0 ? new boolean[]{true, false} : mCurrentVariant == 1 ? new boolean[]{false, true} : new boolean[]{false, false};
        mAdapter = new RedAdapter(elements, selection, getActivity().getBaseContext());
        ListView redListView = (ListView) view.findViewById(R.id.fragment_red_list);
        redListView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Change the selection of the red level list
     *
     * @param newPosition New index of the active cell
     */
    @Override
    public void changeVariant(int newPosition) {
        // Calls made before onCreateView find mAdapter null, and the caught exception turns them
        // into no-ops; positions other than 0 and 1 leave the selection unchanged.
        try {
            if (newPosition == 0) {
                mAdapter.changeSelection(new boolean[]{true, false});
            } else if (newPosition == 1) {
                mAdapter.changeSelection(new boolean[]{false, true});
            }
        } catch (NullPointerException e) {
            // Adapter not created yet
        }
    }

    @Override
    public void unselectedAllVariant() {
        if (mAdapter != null) {
            mAdapter.changeSelection(new boolean[]{false, false});
        }
    }

    @Override
    public <T extends Model> void useData(int requestCode, T data) {
    }

    @Override
    public <T extends Model> void useDatas(int requestCode, ArrayList<T> datas) {
    }

    @Override
    public void useCursor(int requestCode, Cursor c) {
    }
}
