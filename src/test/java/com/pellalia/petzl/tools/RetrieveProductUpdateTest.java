/*
 * Runs the RetrieveProductUpdate task against a local UpdateServer and checks the list it hands to
 * its delegate. The catalogue address comes from a system property that each test sets and
 * tearDown clears, and the server made in setUp is stopped after each test. retrieve runs the task
 * with a RecordingTabHost as delegate and waits until the list arrives, so a test can read offers
 * right after it returns. One test serves two images and follows an offer's URL back to its file;
 * the other points at a closed port and expects an empty list.
 */
package com.pellalia.petzl.tools;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RetrieveProductUpdateTest {

    /** Keeps the list the task hands over instead of matching it against a lamp. */
    public static class RecordingTabHost extends TabHostActivity {
        /**
         * Null until the task calls notifyProductsUpdates, which is how retrieve knows the task
         * has finished.
         */
        ArrayList<ProductUpdate> offers;

        @Override
        public void notifyProductsUpdates(ArrayList<ProductUpdate> updtList) {
            offers = updtList;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private RecordingTabHost tabHost;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = new UpdateServer();
        // The activity is only created, without running its lifecycle, since the task needs
        // nothing more than a delegate to call.
        tabHost = Robolectric.buildActivity(RecordingTabHost.class).get();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps one test's catalogue address from reaching the next test.
        System.clearProperty(RetrieveProductUpdate.URL_PROPERTY);
        server.stop();
    }

    private void retrieve() {
        RetrieveProductUpdate task = new RetrieveProductUpdate();
        task.setDelegate(tabHost);
        task.execute();
        // The task delivers its result asynchronously, so the test waits until offers is set
        // instead of reading it right after execute.
        AppState.waitFor(() -> tabHost.offers != null);
    }

    @Test
    public void servedOffersReachTheTabHost() throws Exception {
        // The images are written to temporary files so their MD5 can be compared with what the
        // server reports and later serves.
        File lamp = folder.newFile("lamp.hex");
        Files.write(lamp.toPath(), ":0400000001020304F2\n:00000001FF\n".getBytes());
        File battery = folder.newFile("battery.hex");
        Files.write(battery.toPath(), ":0100000055AA\n:00000001FF\n".getBytes());
        // The first image is mandatory and the second is not, and the offers are expected in the
        // order the images were added.
        server.addImage("1A0C", "2.3", true, lamp);
        server.addImage("5441", "1.12", false, battery);
        System.setProperty(RetrieveProductUpdate.URL_PROPERTY, server.getCatalogueUrl());

        retrieve();

        assertEquals(2, tabHost.offers.size());
        ProductUpdate offer = tabHost.offers.get(0);
        assertEquals("1A0C", offer.getFirmID());
        assertEquals("2.3", offer.getVersion());
        assertTrue(offer.isUpdateMandatory());
        // The offer's checksum must be the MD5 of the file as written, and the file downloaded
        // from its URL must hash the same, so the server serves the image unchanged.
        assertEquals(BleUtils.calculateMD5(lamp), offer.getChecksum());
        File served = new File(folder.getRoot(), "served.hex");
        // try-with-resources closes the download stream before the copied file is hashed.
        try (InputStream input = new URL(offer.getUrl()).openStream()) {
            Files.copy(input, served.toPath());
        }
        assertEquals(offer.getChecksum(), BleUtils.calculateMD5(served));
        assertEquals("1.12", tabHost.offers.get(1).getVersion());
        assertFalse(tabHost.offers.get(1).isUpdateMandatory());
    }

    @Test
    public void unreachableCatalogueGivesAnEmptyList() {
        // Port 1 on the loopback address normally has no listener, so the connection fails and the
        // task must still hand over an empty list rather than null.
        System.setProperty(RetrieveProductUpdate.URL_PROPERTY, "http://127.0.0.1:1/catalogue.xml");
        retrieve();
        assertTrue(tabHost.offers.isEmpty());
    }
}
