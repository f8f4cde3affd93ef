/*
 * Drives the More tab of the tab host through Robolectric: each test taps one row of its list and
 * checks the screen or intent that the tap starts. setUp resets the app state, builds the host,
 * moves its pager to the fifth page, runs the main looper so the page's views exist, and clears
 * intents started so far. After that, click sees only what its own tap starts. Row 0 must start
 * nothing, while rows 2 to 5 open about, help, a support mail chooser and the privacy policy.
 */
package com.pellalia.petzl.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.AProposActivity;
import com.pellalia.petzl.activities.HelpActivity;
import com.pellalia.petzl.activities.PrivacyPolicyActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.activities.TabHostActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The items of the More tab, with no lamp: about, help and FAQ, support mail and privacy policy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusFragmentTest {

    private TabHostActivity tabHost;

    @Before
    public void setUp() {
        // Runs before the host is built, so the host starts from the reset AppState and tests do
        // not see one another's state.
        AppState.reset();
        tabHost = TabHostActivityTest.tabHost(true, true).setup().get();
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(4);
        // Runs the pending main-looper tasks so the page switch has happened and the list's rows
        // exist before a test taps them.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops intents started while the host was built, so getNextStartedActivity in click
        // returns only what a test's own tap started.
        shadowOf(tabHost).clearNextStartedActivities();
    }

    /**
     * Taps the list row at index item and returns the next intent the host started, which is null
     * when the tap started no activity.
     */
    private Intent click(int item) {
        ((ListView) tabHost.findViewById(R.id.plus_fragment_liste)).getChildAt(item).performClick();
        return shadowOf(tabHost).getNextStartedActivity();
    }

    /**
     * Fails unless the intent targets type, then builds and sets up that activity with the intent
     * so the test can read its views; a null intent ends the test with a NullPointerException.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void myLampNeedsALamp() {
        // With no lamp, tapping this row must start no activity, so the next started intent is
        // null.
        assertNull(click(0));
    }

    @Test
    public void aboutShowsTheVersion() {
        // The expected text is fixed, so this assertion must change with any change of the app's
        // version or build number.
        AProposActivity about = open(AProposActivity.class, click(2));
        assertEquals("Version 0.402 build 264", ((TextView) about.findViewById(R.id.apropos_activity_version_text)).getText().toString());
    }

    @Test
    public void helpShowsTheGuideAndOpensTheFaqInTheUsersLanguage() {
        HelpActivity help = open(HelpActivity.class, click(3));
        assertEquals(help.getString(R.string.live_info), ((TextView) help.findViewById(R.id.help_activity_version_text)).getText().toString());
        // The content view's first child is the help layout's root, and its last child is the
        // control that opens the FAQ.
        ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The default locale is saved and restored in finally, because Locale.setDefault changes
        // it for the whole JVM and would leak into later tests.
        Locale locale = Locale.getDefault();
        try {
            String[] urls = new String[3];
            // French and German each have their own FAQ path, while Japanese expects the English
            // page.
            Locale[] languages = {Locale.FRENCH, Locale.GERMAN, Locale.JAPANESE};
            for (int i = 0; i < urls.length; i++) {
                Locale.setDefault(languages[i]);
                // The same page is tapped after each setDefault, so the URL must be chosen at tap
                // time, not when the screen was built.
                page.getChildAt(page.getChildCount() - 1).performClick();
                Intent browser = shadowOf(help).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                urls[i] = browser.getDataString();
            }
            assertArrayEquals(new String[]{
                    "http://www.headlamp-brand.example/fr/Sport/FAQ?f=PERFORMANCE_headlamps",
                    "http://www.headlamp-brand.example/de/Sport/Haufige-Fragen?f=PERFORMANCE_headlamps",
                    "http://www.headlamp-brand.example/en/Sport/FAQ?f=PERFORMANCE_headlamps"}, urls);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void supportMailGoesToSupportWithNoLampInfo() {
        // Row 4 wraps the mail in a chooser intent, and the mail itself travels as the chooser's
        // EXTRA_INTENT.
        Intent chooser = click(4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The rfc822 type asks for apps that handle mail messages.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@mailbox.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("MyPetzl Light - Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no lamp the body must be an empty string, not null.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyPolicyShowsItsText() {
        // Both sides are turned into plain strings, so styling that getText keeps on the resource
        // text is not compared.
        PrivacyPolicyActivity privacy = open(PrivacyPolicyActivity.class, click(5));
        assertEquals(privacy.getText(R.string.privacy_text).toString(), ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString());
    }
}
