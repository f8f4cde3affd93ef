/*
 * Abstract DBFragment base for screens that keep a current variant index, -1 until set, and can
 * change or clear the selected variant.
 */
package com.pellalia.petzl.fragments;

import com.pellalia.dbmodule.DBFragment;

public abstract class FragmentVariant extends DBFragment {

    protected static final String ARG_CURRENT_VARIANT = "currentMode";

    protected int mCurrentVariant = -1;

    public FragmentVariant() {
    }

    public abstract void changeVariant(int realPosition);

    public abstract void unselectedAllVariant();

}
