package com.pellalia.petzl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.activities.ProfilActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.activities.VariantActivity;
import com.pellalia.petzl.adapters.CursorAdapterProfilesFragment;
import com.pellalia.petzl.custom_widgets.JuxtaposateView;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.Variant;
import com.pellalia.petzl.fragments.subfragments.ExpandableVariantFragment;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.stubs.StandInLamp;
import com.pellalia.petzl.tools.LightUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static com.pellalia.petzl.AppDriver.answer;
import static com.pellalia.petzl.AppDriver.idleFor;
import static com.pellalia.petzl.AppDriver.lamp;
import static com.pellalia.petzl.AppDriver.markedCurrent;
import static com.pellalia.petzl.AppDriver.text;
import static com.pellalia.petzl.AppDriver.waitFor;
import static com.pellalia.petzl.AppDriver.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profiles from their screens, with the stand-in lamp connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Rule
    public final AppDriver driver = new AppDriver();
    private StandInLamp lamp;

    @Test
    public void factoryListOfFirstModelHasCurrentProfileFirstAndMarked() {
        browse("154A", "[Trekking, Multi-activity, Mountaineering, Trail-running, Bivouac]");
    }

    @Test
    public void factoryListOfSecondModelHasCurrentProfileFirstAndMarked() {
        browse("1A2D", "[Trekking, Multi-activity, Mountaineering, Trail-running, Bivouac, Mountain biking]");
    }

    /**
     * The custom profiles on show when the app went to the background and the lamp away: back in
     * the app, the factory profiles show.
     */
    @Test
    public void customProfilesCloseWhenTheLampLeftInTheBackground() {
        TabHostActivity tabHost = connect("154A");
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(1);
        ViewPager pages = tabHost.findViewById(R.id.all_profiles_fragment_view_pager);
        // Page 1 of the profiles pager is the custom list.
        pages.setCurrentItem(1);
        idleFor(0);
        // Paused before the lamp leaves, so the loss happens while the app is in the background.
        driver.screens.peek().pause();
        lamp.goOutOfRange();
        waitFor(() -> tabHost.getBLEService().getStatus() != BluetoothLeService.STATE_CONNECTED);
        driver.screens.peek().resume();
        idleFor(0);
        assertEquals(0, pages.getCurrentItem());
    }

    /**
     * From a list row: the lamp gets the profile's name and slots, then 65 01, and the state
     * tab shows what the app reads back.
     */
    @Test
    public void loadsProfileFromListRow() {
        TabHostActivity tabHost = connect("154A");
        int before = lamp.requests.size();
        row(list(tabHost, false), "Bivouac").findViewById(R.id.profiles_fragment_item_charger).performClick();
        answer(R.string.question_charger_profil, true);

        waitFor(() -> "Bivouac".equals(text(tabHost, R.id.lamp_state_name_profil)));
        // Loading from the list returns to the state tab, page 0.
        assertEquals(0, ((ViewPager) tabHost.findViewById(R.id.pager)).getCurrentItem());
        // The name goes out as UTF-16 little-endian, two bytes per character. The 47 characters of
        // hex cover 16 bytes: the two-byte code plus the 7 characters of "Bivouac".
        assertEquals("74 20 42 00 69 00 76 00 6F 00 75 00 61 00 63 00", LampFeaturesTest.hex(lamp.requests.get(before)).substring(0, 47));
        // First the name, then the nine slot writes in this order, then 65 01, then 73 20.
        assertEquals("7420 7421 7422 7426 7427 7428 7423 7424 7425 6501 7320", codes(before, 11));
        // First model, 16-bit fields little-endian: static narrow, wide, autonomy, behaviour;
        // dynamic behaviour, start, narrow max, wide max, wide max when narrow is max, reading
        // threshold, 0, autonomy.
        assertTrue(LampFeaturesTest.hex(lamp.requests.get(before + 3)).startsWith("74 26 00 00 6C 00 08 07 05 00"));
        assertTrue(LampFeaturesTest.hex(lamp.requests.get(before + 6)).startsWith("74 23 05 02 00 00 A6 00 00 00 14 00 08 07 00"));
        // 1800 is the 08 07 of the 7426 request, read little-endian as 0x0708.
        assertEquals(1800, tabHost.getVirtualDevice().getProfil().getStaticVariantes().get(1).getAutonomieGarantie());
        // Loading a factory profile makes its own row current and adds no custom row.
        assertEquals(db(tabHost, "SELECT _id FROM profil WHERE name = 'Bivouac' AND productModel = 'tikkarxp'"),
                Collections.singletonList(String.valueOf(LightUtils.getIdCurrentProfil())));
        assertEquals("[0]", db(tabHost, "SELECT COUNT(*) FROM profil WHERE isCustom = 1").toString());
    }

    /**
     * A factory profile's screen, in the phone's language.
     */
    @Test
    @Config(qualifiers = "fr")
    public void profileScreenShowsNameDescriptionPictureAndLevels() {
        TabHostActivity tabHost = connect("154A");
        ((JuxtaposateView) row(list(tabHost, false), "Alpinisme")).getTopView().performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);

        waitFor(() -> "Alpinisme".equals(text(screen, R.id.profil_name)) && levels(screen, true).size() == 3);
        assertTrue(text(screen, R.id.profil_description).contains("pour l'alpinisme"));
        waitFor(() -> ((ImageView) screen.findViewById(R.id.profil_image)).getDrawable() != null);
        assertEquals("[16h00, 8h00, 3h00]", levels(screen, true).toString());
        assertEquals("[16h00, 8h00, 3h00]", levels(screen, false).toString());
        // A factory profile's name can't be edited, while a copy's name can.
        assertFalse(screen.findViewById(R.id.profil_name).isEnabled());
        assertTrue(screen.findViewById(R.id.profil_charger).isShown() && screen.findViewById(R.id.profil_dupliquer).isShown());
    }

    /**
     * From the profile's screen, on the second model: the screen closes once the lamp holds
     * the profile.
     */
    @Test
    public void loadsProfileFromItsScreen() {
        TabHostActivity tabHost = connect("1A2D");
        ((JuxtaposateView) row(list(tabHost, false), "Mountaineering")).getTopView().performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        waitFor(() -> "Mountaineering".equals(text(screen, R.id.profil_name)));
        int before = lamp.requests.size();
        screen.findViewById(R.id.profil_charger).performClick();
        answer(R.string.question_charger_profil, true);

        close(screen);
        waitFor(() -> "Mountaineering".equals(text(tabHost, R.id.lamp_state_name_profil)));
        assertEquals("7420 7421 7422 7426 7427 7428 7423 7424 7425 6501 7320", codes(before, 11));
        // Second model, the same slots big-endian.
        assertTrue(LampFeaturesTest.hex(lamp.requests.get(before + 3)).startsWith("74 26 00 26 00 1E 04 38 02 00"));
        // In the 7426 request above, 04 38 read big-endian is 0x0438 = 1080.
        assertTrue(LampFeaturesTest.hex(lamp.requests.get(before + 6)).startsWith("74 23 02 02 00 47 00 39 00 00 14 00 04 B0 00"));
    }

    /**
     * The lamp's current profile duplicated from the state tab, saved without loading it.
     */
    @Test
    public void duplicatesLampsProfileAsMyProfile() {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> {
            assertTrue(screen.findViewById(R.id.profil_name).isEnabled());
            assertEquals("[20h00, 12h00, 6h00]", levels(screen, true).toString());
            assertEquals("[20h00, 10h00, 4h00]", levels(screen, false).toString());
        });
        // The copy was saved without loading it, so the lamp still holds Trekking.
        assertEquals("Trekking", text(tabHost, R.id.lamp_state_name_profil));
    }

    /**
     * When the lamp holds a custom "My ..." profile: the copy opens with that name and its
     * levels.
     */
    @Test
    public void duplicatesLampsCustomProfileUnderItsName() {
        StandInLamp glacier = lamp(1, "154A", true);
        glacier.setProfileName("My Glacier", true);
        TabHostActivity tabHost = connect(glacier);
        tabHost.findViewById(R.id.lamp_state_duplicate).performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        waitFor(() -> "My Glacier".equals(text(screen, R.id.profil_name)) && levels(screen, false).size() == 3);
        assertEquals("[20h00, 12h00, 6h00]", levels(screen, true).toString());
    }

    /**
     * A lamp's custom profile whose first constant level has no autonomy: once the battery is
     * known, each level row of the state tab and of the copy's screen tells its own level's
     * remaining autonomy.
     */
    @Test
    public void levelRowsKeepTheirOwnLevelsBesideALevelWithoutAutonomy() {
        StandInLamp glacier = lamp(1, "154A", true);
        glacier.setProfileName("My Glacier", true);
        // Constant level 1 is emptied on the lamp before the app connects.
        glacier.clearConstantLevel(1);
        TabHostActivity tabHost = connect(glacier);
        waitFor(() -> AppDriver.level(tabHost, 1, 1).getAutonomyValue() != null);
        String remaining = "[" + AppDriver.level(tabHost, 1, 0).getAutonomyValue() + ", " + AppDriver.level(tabHost, 1, 1).getAutonomyValue() + "]";
        assertEquals("[7h30, 3h00]", remaining);

        tabHost.findViewById(R.id.lamp_state_duplicate).performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        // Only two constant levels: the one cleared on the lamp shows as no level in the copy.
        waitFor(() -> levels(screen, false).size() == 2
                && ((AutonomyExpandableParentRow) levelList(screen, false).getExpandableListAdapter().getGroup(1)).getAutonomyValue() != null);
        ExpandableListAdapter rows = levelList(screen, false).getExpandableListAdapter();
        assertEquals(remaining, "[" + ((AutonomyExpandableParentRow) rows.getGroup(0)).getAutonomyValue() + ", "
                + ((AutonomyExpandableParentRow) rows.getGroup(1)).getAutonomyValue() + "]");
    }

    /**
     * A custom profile opened from its row ("modify") is renamed, gets the camera's photo
     * and loses levels (not the last one of both pages: the no-level dialog), then is saved and
     * loaded.
     */
    @Test
    public void editsCustomProfileAndLoadsIt() throws Exception {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> { });
        ProfilActivity screen = modifyMyTrekking(tabHost);
        ((EditText) screen.findViewById(R.id.profil_name)).setText("My Dawn");
        takePhoto(screen);
        // Rows are deleted from the bottom up. Each tap empties a row, and the list keeps its
        // three rows.
        deleteLevel(screen, true, 2);
        deleteLevel(screen, true, 1);
        deleteLevel(screen, false, 2);
        deleteLevel(screen, false, 1);
        deleteLevel(screen, false, 0);
        // Emptying the constant page's last row brings up the no-level dialog. The level stays, as
        // the checks below show.
        answer(R.string.no_variants, true);
        assertEquals("[20h00]", levels(screen, true).toString());
        assertEquals("[20h00]", levels(screen, false).toString());
        int before = lamp.requests.size();
        screen.findViewById(R.id.profil_enregistrer).performClick();
        answer(R.string.do_you_want_load, true);
        close(screen);

        waitFor(() -> "My Dawn".equals(text(tabHost, R.id.lamp_state_name_profil)));
        assertEquals("7420 7421 7422 7426 7427 7428 7423 7424 7425 6501", codes(before, 10));
        // The one level left, shown as 20h00, reads 1200 (in minutes). The deleted slot reads 0.
        assertEquals(1200, tabHost.getVirtualDevice().getProfil().getStaticVariantes().get(1).getAutonomieGarantie());
        assertEquals(0, tabHost.getVirtualDevice().getProfil().getStaticVariantes().get(2).getAutonomieGarantie());
        String image = db(tabHost, "SELECT image_name FROM profil WHERE name = 'My Dawn'").get(0);
        // The photo's middle band on the row, the whole photo behind the state tab.
        Bitmap front = BitmapFactory.decodeFile(tabHost.getFileStreamPath(image).getPath());
        Bitmap back = BitmapFactory.decodeFile(tabHost.getFileStreamPath("back_" + image).getPath());
        // 75 is a quarter of the photo's 300 rows.
        assertEquals("400x75 400x300", front.getWidth() + "x" + front.getHeight() + " " + back.getWidth() + "x" + back.getHeight());
        // Still one custom row: saving the edited copy updated it rather than adding another.
        assertEquals("[1]", db(tabHost, "SELECT COUNT(*) FROM profil WHERE isCustom = 1").toString());
    }

    /**
     * On the lamp's own custom profile: renamed, it is saved and loaded again without asking,
     * and stays one row, current, under its new name.
     */
    @Test
    public void renamesLampsCustomProfileInPlace() {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> { });
        row(list(tabHost, true), "My Trekking").findViewById(R.id.profiles_fragment_item_charger).performClick();
        answer(R.string.question_charger_profil, true);
        waitFor(() -> "My Trekking".equals(text(tabHost, R.id.lamp_state_name_profil)) && markedCurrent(list(tabHost, true), "My Trekking"));
        // Kept to check that the row keeps its _id through the rename.
        String id = String.valueOf(LightUtils.getIdCurrentProfil());
        ProfilActivity screen = modifyMyTrekking(tabHost);
        ((EditText) screen.findViewById(R.id.profil_name)).setText("My Dusk");
        screen.findViewById(R.id.profil_enregistrer).performClick();
        close(screen);

        ListView custom = list(tabHost, true);
        waitFor(() -> "My Dusk".equals(text(tabHost, R.id.lamp_state_name_profil)) && markedCurrent(custom, "My Dusk"));
        waitFor(() -> {
            idleFor(100);
            return !tabHost.getSupportLoaderManager().hasRunningLoaders();
        });
        // The _id is the same as before the rename: the row was updated, not replaced.
        assertEquals(Collections.singletonList(id + " My Dusk"), db(tabHost, "SELECT _id || ' ' || name FROM profil WHERE isCustom = 1"));
        assertEquals(id, String.valueOf(LightUtils.getIdCurrentProfil()));
        assertEquals(Collections.singletonList("My Dusk"), names(custom));
    }

    /**
     * A custom profile renamed in case only (the name query also finds its old spelling) is
     * saved, and stays one row.
     */
    @Test
    public void renamesCustomProfileInCaseOnly() {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> { });
        ProfilActivity screen = modifyMyTrekking(tabHost);
        ((EditText) screen.findViewById(R.id.profil_name)).setText("My trekking");
        screen.findViewById(R.id.profil_enregistrer).performClick();
        answer(R.string.do_you_want_load, false);
        close(screen);

        waitFor(() -> names(list(tabHost, true)).equals(Collections.singletonList("My trekking")));
        assertEquals("[1]", db(tabHost, "SELECT COUNT(*) FROM profil WHERE isCustom = 1").toString());
    }

    /**
     * A custom profile deleted from its row goes with its levels and its picture.
     */
    @Test
    public void deletesCustomProfileFromItsRow() {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> { });
        String image = db(tabHost, "SELECT image_name FROM profil WHERE isCustom = 1").get(0);
        // The picture file exists before the delete, so its absence afterwards shows that the
        // delete removed it.
        waitFor(() -> tabHost.getFileStreamPath(image).exists());
        row(list(tabHost, true), "My Trekking").findViewById(R.id.profiles_fragment_item_delete).performClick();

        waitFor(() -> names(list(tabHost, true)).isEmpty());
        // The three counts are joined as text: 11 profiles, 33 static rows and 33 dynamic rows,
        // with the copy and its levels gone.
        waitFor(() -> db(tabHost, "SELECT (SELECT COUNT(*) FROM profil) || (SELECT COUNT(*) FROM static_variant)"
                + " || (SELECT COUNT(*) FROM dynamic_variant)").toString().equals("[113333]"));
        assertFalse(tabHost.getFileStreamPath(image).exists());
    }

    /**
     * A row the list takes back for another profile shows that one: the late picture of the
     * profile it showed before doesn't mark it, and in a list of both kinds a custom profile's
     * row has its delete button.
     */
    @Test
    public void rowTakenBackShowsItsNewProfile() {
        TabHostActivity tabHost = connect("154A");
        saveCopyOfCurrent(tabHost, screen -> { });
        ListView list = list(tabHost, false);
        List<Runnable> pictures = new ArrayList<>();
        // Picture tasks are held instead of run, so their order can be chosen: the row's second
        // profile first, then the late picture of its first.
        ShadowPausedAsyncTask.overrideExecutor(pictures::add);
        View row = list.getAdapter().getView(0, null, list);
        // The same row view is bound again, for position 1.
        list.getAdapter().getView(1, row, list);
        ShadowPausedAsyncTask.overrideExecutor(null);
        pictures.get(1).run();
        idleFor(0);
        pictures.get(0).run();
        idleFor(0);
        assertEquals("Multi-activity", text(row, R.id.profiles_fragment_item_name));
        // Position 0 is Trekking, the lamp's profile. Its late picture must not mark the row that
        // now shows Multi-activity.
        assertFalse(markedCurrent(row, "Multi-activity"));

        CursorAdapterProfilesFragment both = new CursorAdapterProfilesFragment(tabHost, profiles(tabHost, "isCustom = 0"), null);
        list.setAdapter(both);
        waitFor(() -> {
            idleFor(50);
            return list.getChildCount() > 0 && list.getChildAt(0).isShown();
        });
        // The where text is pasted after "AND". "1" keeps every row, and the ORDER BY puts custom
        // profiles first.
        both.changeCursor(profiles(tabHost, "1 ORDER BY isCustom DESC, _id"));
        list.setSelection(0);
        waitFor(() -> {
            idleFor(50);
            return list.getChildCount() > 0 && "My Trekking".equals(text(list.getChildAt(0), R.id.profiles_fragment_item_name));
        });
        // The reused row, now showing a custom profile, has its delete button.
        assertNotNull(list.getChildAt(0).findViewById(R.id.profiles_fragment_item_delete));
    }

    /**
     * On the second model: a new profile can't be saved without a level on each
     * page; it gets them from VariantActivity's templates, and is saved and loaded.
     */
    @Test
    public void createsProfileWithLevelsAndLoadsIt() {
        TabHostActivity tabHost = connect("1A2D");
        ((View) list(tabHost, true).getParent()).findViewById(R.id.profiles_fragment_layout_ajouter).performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        ((EditText) screen.findViewById(R.id.profil_name)).setText("My Night");
        // Saving with no level on either page brings up the no-level dialog. Answered no, it keeps
        // the screen open for the levels added next.
        screen.findViewById(R.id.profil_enregistrer).performClick();
        answer(R.string.no_variants, false);

        // Template page 5 for the reactive level and page 1 for the constant one, so the second
        // model must offer at least six pages.
        String reactive = addLevel(screen, true, 0, 5);
        String constant = addLevel(screen, false, 0, 1);
        assertEquals("[" + reactive + "]", levels(screen, true).toString());
        assertEquals("[" + constant + "]", levels(screen, false).toString());
        int before = lamp.requests.size();
        screen.findViewById(R.id.profil_enregistrer).performClick();
        answer(R.string.do_you_want_load, true);
        close(screen);

        waitFor(() -> "My Night".equals(text(tabHost, R.id.lamp_state_name_profil)));
        assertEquals("74 22 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01", LampFeaturesTest.hex(lamp.requests.get(before + 2)));
        ListView custom = list(tabHost, true);
        waitFor(() -> names(custom).equals(Collections.singletonList("My Night")) && markedCurrent(custom, "My Night"));
    }

    /**
     * A level of a profile being edited takes another template and a longer autonomy; the
     * rows re-sort by autonomy and the template profile keeps its levels.
     */
    @Test
    public void levelTakesTemplateAndAutonomyAndRowsResort() {
        TabHostActivity tabHost = connect("154A");
        ProfilActivity screen = duplicateCurrent(tabHost);
        ExpandableListView reactive = levelList(screen, true);
        waitFor(() -> {
            idleFor(10);
            return reactive.getChildCount() == 3;
        });
        reactive.getChildAt(2).findViewById(R.id.custom_variant_item_modifier).performClick();
        String autonomy = pickTemplate(0);

        // The template's autonomy at the slider top is longer than 20h00, so the changed row sorts
        // first.
        waitFor(() -> levels(screen, true).toString().equals("[" + autonomy + ", 20h00, 12h00]"));
        for (int i = 0; i < 3; i++) {
            Variant variant = ((AutonomyExpandableParentRow) reactive.getExpandableListAdapter().getGroup(i)).getVariant();
            assertEquals(i == 0 ? 1 : 4, variant.getBehavior());
            // Levels are renumbered 1 to 3 in the new order, and only the changed one has
            // behaviour 1.
            assertEquals(i + 1, variant.getLevel());
        }
        idleFor(100);
        // The template profile still has its 3 reactive rows.
        assertEquals("[3]", db(tabHost, "SELECT COUNT(*) FROM dynamic_variant d, profil p WHERE d.id_profil = p._id"
                + " AND p.name = 'Multi-Activities' AND p.productModel = 'tikkarxp'").toString());
    }

    /**
     * The "My " rule of a custom profile's name: an edit that removes the prefix is undone.
     */
    @Test
    public void customProfileNameKeepsMyPrefix() {
        driver.openTabHost();
        ProfilActivity screen = Robolectric.buildActivity(ProfilActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.profil_name);
        assertEquals("My ", name.getText().toString());
        name.setText("Night");
        idleFor(0);
        assertEquals("My ", name.getText().toString());
        name.setText("My Night");
        idleFor(0);
        // Removing the "M" is undone whole, and the text returns to "My Night".
        name.getText().delete(0, 1);
        idleFor(0);
        assertEquals("My Night", name.getText().toString());
    }

    /**
     * The factory list of the lamp's model, the lamp's profile first and marked.
     */
    private void browse(String fid, String names) {
        TabHostActivity tabHost = connect(fid);
        ListView list = list(tabHost, false);
        assertEquals(names, names(list).toString());
        waitFor(() -> markedCurrent(list, "Trekking") && !markedCurrent(list, "Multi-activity"));
    }

    /**
     * The codes (first two bytes) of n requests the lamp received from that one on.
     */
    private String codes(int from, int n) {
        StringBuilder codes = new StringBuilder();
        for (byte[] request : lamp.requests.subList(from, from + n)) {
            // %02X prints a Byte unsigned, so byte -90 prints "A6". A one-byte request shows 00
            // for its second byte.
            codes.append(String.format(" %02X%02X", request[0], request.length > 1 ? request[1] : 0));
        }
        // Drops the leading space. n must be at least 1, or there is no space to drop.
        return codes.substring(1);
    }

    /**
     * The app launched with a paired lamp of that model around, which holds the factory profile
     * Trekking.
     */
    private TabHostActivity connect(String fid) {
        return connect(lamp(1, fid, true));
    }

    private TabHostActivity connect(StandInLamp lamp) {
        // Kept for codes() and for the tests that read lamp.requests.
        this.lamp = lamp;
        TabHostActivity tabHost = driver.launch();
        // Waits for "Lamp 1", so any lamp passed here must be built as number 1.
        waitForState(tabHost, "Lamp 1");
        // Waits until the lamp's profile is matched to a database row, so the lists can mark it.
        waitFor(() -> LightUtils.getIdCurrentProfil() != 0);
        return tabHost;
    }

    /**
     * Duplicates the lamp's profile from the state tab (checked on its screen) and saves the copy
     * without loading it.
     */
    private void saveCopyOfCurrent(TabHostActivity tabHost, Consumer<ProfilActivity> check) {
        ProfilActivity screen = duplicateCurrent(tabHost);
        check.accept(screen);
        screen.findViewById(R.id.profil_enregistrer).performClick();
        answer(R.string.do_you_want_load, false);
        close(screen);
        waitFor(() -> names(list(tabHost, true)).equals(Collections.singletonList("My Trekking")));
        // Both profiles with three levels a page, written by the time the list shows the copy.
        waitFor(() -> db(tabHost, "SELECT p.isCustom || ':' || COUNT(*) FROM profil p, static_variant s, dynamic_variant d"
                + " WHERE s.id_profil = p._id AND d.id_profil = p._id AND p.name LIKE '%Trekking' AND p.productModel = 'tikkarxp' GROUP BY p._id")
                .toString().equals("[0:9, 1:9]"));
    }

    /**
     * The screen finishes (once the app's queries and the lamp have answered) and the one below
     * comes back.
     */
    private void close(Activity screen) {
        // Idles the main looper between checks so that queries and lamp answers can arrive.
        waitFor(() -> {
            idleFor(50);
            return screen.isFinishing();
        });
        driver.back();
    }

    /**
     * The camera app the photo button opens writes a 400 x 300 picture where the app asked.
     */
    private static void takePhoto(ProfilActivity screen) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers a camera app so that the capture intent resolves to an activity.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        screen.findViewById(R.id.profil_icone_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // The picture goes to the URI the app put in EXTRA_OUTPUT. The result intent itself
        // carries no data.
        try (OutputStream out = screen.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Taps the hidden delete button of a level row (its listeners are set once the row is laid
     * out).
     */
    private static void deleteLevel(ProfilActivity screen, boolean dynamic, int row) {
        ExpandableListView list = levelList(screen, dynamic);
        waitFor(() -> {
            idleFor(10);
            return list.getChildCount() == 3;
        });
        list.getChildAt(row).findViewById(R.id.custom_variant_item_supprimer).performClick();
        idleFor(10);
    }

    /**
     * The state tab's duplicate button: the lamp's profile opens as "My ...".
     */
    private ProfilActivity duplicateCurrent(TabHostActivity tabHost) {
        tabHost.findViewById(R.id.lamp_state_duplicate).performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        waitFor(() -> "My Trekking".equals(text(screen, R.id.profil_name)) && levels(screen, false).size() == 3);
        return screen;
    }

    /**
     * The custom "My Trekking" row's modify button: the profile opens with its levels.
     */
    private ProfilActivity modifyMyTrekking(TabHostActivity tabHost) {
        row(list(tabHost, true), "My Trekking").findViewById(R.id.profiles_fragment_item_dupliquer).performClick();
        ProfilActivity screen = driver.follow(ProfilActivity.class);
        waitFor(() -> "My Trekking".equals(text(screen, R.id.profil_name)) && levels(screen, false).size() == 3);
        return screen;
    }

    /**
     * Taps row n of a level page of the profile screen (on an empty row, its "+"), picks the
     * template page in VariantActivity with the slider at its top (the longest autonomy), saves,
     * and returns the autonomy it showed.
     */
    private String addLevel(ProfilActivity screen, boolean dynamic, int row, int template) {
        levelList(screen, dynamic).getChildAt(row).findViewById(R.id.custom_variant_item_layout_top).performClick();
        String autonomy = pickTemplate(template);
        waitFor(() -> levels(screen, dynamic).contains(autonomy));
        return autonomy;
    }

    private String pickTemplate(int template) {
        VariantActivity variant = driver.follow(VariantActivity.class);
        ViewPager pages = variant.findViewById(R.id.variant_activity_view_pager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > template);
        pages.setCurrentItem(template);
        ((SeekBar) variant.findViewById(R.id.variant_activity_seekbar)).setProgress(0);
        String autonomy = text(variant, R.id.variant_activity_current_autonomy);
        // The page shown (not the first one alive) tells the level's distance.
        View page = ((Fragment) ((FragmentStatePagerAdapter) pages.getAdapter()).instantiateItem(pages, template)).getView();
        assertFalse(text(page, R.id.profil_fragment_variant_distance).isEmpty());
        variant.findViewById(R.id.variant_activity_enregistrer).performClick();
        close(variant);
        return autonomy;
    }

    /**
     * The level list of a profile screen's reactive (dynamic) or constant page.
     */
    private static ExpandableListView levelList(ProfilActivity screen, boolean dynamic) {
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // Pages the pager keeps without a view are passed over.
            if (page instanceof ExpandableVariantFragment && page.getArguments().getBoolean("dynamic") == dynamic && page.getView() != null) {
                return page.getView().findViewById(R.id.autonomy_expandable);
            }
        }
        // Returns null when the page has no view yet, and levels() then returns an empty list.
        return null;
    }

    /**
     * The list of the profiles tab: factory or custom.
     */
    private static ListView list(TabHostActivity tabHost, boolean custom) {
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(1);
        ListView[] found = new ListView[1];
        waitFor(() -> {
            ViewGroup pages = tabHost.findViewById(R.id.all_profiles_fragment_view_pager);
            for (int i = 0; i < pages.getChildCount(); i++) {
                View page = pages.getChildAt(i);
                // The custom page is the one whose add button shows; the factory page hides it.
                if (page.findViewById(R.id.profiles_fragment_layout_ajouter).isShown() == custom) {
                    found[0] = page.findViewById(R.id.profiles_fragment_liste);
                }
            }
            return found[0] != null && found[0].getAdapter() != null;
        });
        return found[0];
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getTrad gives the name as the list shows it, so under fr the factory names are
            // translated.
            names.add(Model.getElement((Cursor) list.getAdapter().getItem(i), Profil.class).getTrad());
        }
        return names;
    }

    /**
     * The row of that profile, as the list binds it.
     */
    private static View row(ListView list, String name) {
        int position = names(list).indexOf(name);
        // The name must be listed, since indexOf gives -1 otherwise.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The autonomy of each level row of a profile screen's reactive (dynamic) or constant page.
     */
    private static List<String> levels(ProfilActivity screen, boolean dynamic) {
        List<String> levels = new ArrayList<>();
        ExpandableListView list = levelList(screen, dynamic);
        ExpandableListAdapter rows = list == null ? null : list.getExpandableListAdapter();
        for (int i = 0; rows != null && i < rows.getGroupCount(); i++) {
            AutonomyExpandableParentRow row = (AutonomyExpandableParentRow) rows.getGroup(i);
            // Empty rows, those showing only their "+", are not counted.
            if (!row.isEmpty()) {
                levels.add(row.getAutonomyMax());
            }
        }
        return levels;
    }

    private static Cursor profiles(TabHostActivity activity, String where) {
        return SQLiteDatabase.openDatabase(activity.getDatabasePath("petzl1b.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("SELECT * FROM profil WHERE productModel = 'tikkarxp' AND " + where, null);
    }

    private static List<String> db(TabHostActivity activity, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("petzl1b.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        // Only the first column is read, as text.
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        // Each call opens and closes its own read-only connection.
        db.close();
        return rows;
    }
}
