/*
 * Holder for one child row of the autonomy list, a distance and a behavior value, set and read
 * through accessors with no checks.
 */
package com.pellalia.petzl.objects;

/**
 * The type AutonomyExpandableChildRow
 * @see AutonomyExpandableParentRow
 */
public class AutonomyExpandableChildRow {

    /* Attributes */

    // Children
    private int mDistance;
    private int behavior;

    /* Accessors */

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int mDistance) {
        this.mDistance = mDistance;
    }
    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }
}
