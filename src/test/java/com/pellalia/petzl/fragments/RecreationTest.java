/*
 * Checks that fragments rebuilt by ActivityController.recreate, which destroys the activity and
 * creates a new one from its saved state, come back with their content. One test adds a profile
 * page to a plain FragmentActivity under a tag and finds it again by that tag after recreation.
 * The other recreates the profile screen and counts its expandable variant pages. setUp resets the
 * app state and builds a tab host whose instance is not kept.
 */
package com.pellalia.petzl.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.activities.TabHostActivityTest;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.fragments.subfragments.ExpandableVariantFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Screens whose pages the system recreates, as on rotation: the pages keep what they were made
 * with.
 */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest {

    @Before
    public void setUp() {
        AppState.reset();
        // The result is not kept; each test builds the activity it recreates.
        TabHostActivityTest.tabHost(true, true).setup();
    }

    @Test
    public void templatePageKeepsItsProfile() {
        Profil profil = new Profil();
        profil.setName("Trekking");
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the page at once, so it is in the fragment manager before recreate saves
        // the state.
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ProfilFragmentForVariant.getInstance(profil, new StaticVariant()), "page").commitNow();

        screen.recreate();
        // The fragment found by tag after recreate is the rebuilt one, so its title shows whether
        // the profile given to getInstance survived.
        Fragment page = screen.get().getSupportFragmentManager().findFragmentByTag("page");
        assertEquals("Trekking", ((TextView) page.getView().findViewById(R.id.profil_fragment_variant_titre)).getText().toString());
    }

    @Test
    public void newProfilesLevelPagesSurvive() {
        ActivityController<ProfilActivity> screen = Robolectric.buildActivity(ProfilActivity.class).setup();

        screen.recreate();
        // Only ExpandableVariantFragment pages are counted, each must have its list adapter again
        // after recreation, and exactly two must be found.
        int pages = 0;
        for (Fragment page : screen.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof ExpandableVariantFragment) {
                assertNotNull(((ExpandableListView) page.getView().findViewById(R.id.autonomy_expandable)).getExpandableListAdapter());
                pages++;
            }
        }
        assertEquals(2, pages);
    }
}
