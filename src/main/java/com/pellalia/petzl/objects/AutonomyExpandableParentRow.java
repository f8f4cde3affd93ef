/*
 * Holds what one expandable autonomy-list group shows: a mode label, autonomy text, an id array,
 * its child rows and several display flags. Each row is backed by a stored Variant, a
 * VirtualVariant, or neither. getAutonomyMax formats the guaranteed autonomy of whichever one is
 * set through HoursUtils. The OnSuppressionListener is only stored and returned here, never
 * invoked by this class.
 */
package com.pellalia.petzl.objects;

import com.pellalia.petzl.appliances.virtualProfil.VirtualVariant;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.tools.HoursUtils;

import java.util.ArrayList;

/**
 * The type AutonomyExpandableParentRow
 */
public class AutonomyExpandableParentRow {

    /* Attributes */

    // Parent
    private String mModeLabel;
    private String mAutonomyValue;
    private int[] ids;
    // Children
    private ArrayList<AutonomyExpandableChildRow> mChildren;

    private boolean isChecked;
    private boolean isModifiable;
    private boolean isStaticVariant;
    private boolean isEmpty;

    private AutonomyExpandableParentRow.OnSuppressionListener onSuppressionListener;

    private Variant mVariant;
    private VirtualVariant mVirtualVariant;

    /* Accessors */

    public String getModeLabel() {
        return mModeLabel;
    }

    public void setModeLabel(String mModeLabel) {
        this.mModeLabel = mModeLabel;
    }

    public String getAutonomyValue() {
        return mAutonomyValue;
    }

    public void setAutonomyValue(String mAutonomyValue) {
        this.mAutonomyValue = mAutonomyValue;
    }

    public ArrayList<AutonomyExpandableChildRow> getChildren() {
        return mChildren;
    }

    public void setChildren(ArrayList<AutonomyExpandableChildRow> mChildren) {
        this.mChildren = mChildren;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * The stored Variant takes precedence when both are set; with neither set, the result is an
     * empty string rather than null.
     */
    public String getAutonomyMax() {
        String result = "";
        if (mVariant != null) {
            result = HoursUtils.getHours(mVariant.getAutonomyGuaranteed());
        } else if (mVirtualVariant != null) {
            result = HoursUtils.getHours(mVirtualVariant.getAutonomieGarantie());
        }
        return result;
    }

    public Variant getVariant() {
        return mVariant;
    }

    public void setVariant(Variant variant) {
        mVariant = variant;
    }

    public OnSuppressionListener getOnSuppressionListener() {
        return onSuppressionListener;
    }

    public void setOnSuppressionListener(OnSuppressionListener onSuppressionListener) {
        this.onSuppressionListener = onSuppressionListener;
    }

    public boolean isModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }

    public boolean isStaticVariant() {
        return isStaticVariant;
    }

    public void setIsStaticVariant(boolean isStaticVariant) {
        this.isStaticVariant = isStaticVariant;
    }

    /**
     * There is no matching getter, so the virtual variant is read only by getAutonomyMax.
     */
    public void setVirtualVariant(VirtualVariant mVirtualVariant) {
        this.mVirtualVariant = mVirtualVariant;
    }

    public int[] getIds() {
        return ids;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    /**
     * The callback receives a Variant, so it can report only rows backed by a stored Variant, not
     * a VirtualVariant.
     */
    public interface OnSuppressionListener {
        void onSupression(Variant variant);
    }

}
