/*
 * Tests WelcomeActivity, the manifest's launcher: each of its three buttons starts MainActivity
 * with a start-path extra and finishes, and its gallery is built from the api/app-welcome answer.
 * It also holds the static helpers launch, waitFor and serve, which MainActivityTest reuses.
 * Gallery tests write JSON into the served temporary folder, launch the activity and then poll the
 * main looper until the gallery or its images change. Gallery visibility is the signal: GONE when
 * the answer is absent, too large or arrives too late.
 */
package dk.pelranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private SiteStub stub;

    @Before
    public void startSite() throws Exception {
        stub = new SiteStub(site.getRoot().toPath());
    }

    @After
    public void stopSite() {
        stub.close();
    }

    /** Creates the manifest's launcher activity from the launch intent, as the host does. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so the test follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until done holds or the time is up. */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // The loop checks done before each sleep, so a condition already true costs nothing. On
        // timeout it returns silently, so callers must assert afterwards.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Each 20 ms pass drains the main looper so that callbacks posted from other threads
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void serve(TemporaryFolder site, String path, String body) throws Exception {
        // The path is relative to the root, so "api/app-version" is served at /api/app-version;
        // the parent folders are created first and any earlier content is replaced.
        Path file = site.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, body.getBytes("UTF-8"));
    }

    @Test
    public void buttonsOpenMainActivityWithTheirStartPath() throws Exception {
        // buttons[i] pairs with paths[i]: explore opens "/", register "/register" and login
        // "/login".
        int[] buttons = {R.id.welcomeExplore, R.id.welcomeRegister, R.id.welcomeLogin};
        String[] paths = {"/", "/register", "/login"};
        for (int i = 0; i < buttons.length; i++) {
            // A new activity is launched for each button because each click finishes the previous
            // one.
            Activity welcome = launch();
            welcome.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(paths[i], started.getStringExtra("pelranex_start_path"));
            assertTrue(welcome.isFinishing());
        }
    }

    @Test
    public void galleryShowsEightValidItemsAndOpensTheTappedListing() throws Exception {
        Files.createDirectories(site.getRoot().toPath().resolve("images"));
        // The real sofa.png is copied in so that the https image URLs load an actual picture.
        Files.copy(Paths.get("stubs/site/images/sofa.png"), site.getRoot().toPath().resolve("images/sofa.png"));
        // The first two items are invalid: one has an http image and the other a two-segment
        // listing URL. They are followed by nine valid sofas, 0 to 8. The gallery skips the
        // invalid items and keeps eight, so tile 0 is Sofa 0, tile 7 is Sofa 7, and sofa-8 is
        // dropped.
        StringBuilder items = new StringBuilder("{\"image\":\"http://www.marketplace.example/images/sofa.png\",\"url\":\"/listings/http\",\"title\":\"x\"},"
            + "{\"image\":\"https://www.marketplace.example/images/sofa.png\",\"url\":\"/listings/a/b\",\"title\":\"x\"}");
        for (int i = 0; i < 9; i++) {
            items.append(",{\"image\":\"https://www.marketplace.example/images/sofa.png\",\"url\":\"/listings/sofa-" + i + "\",\"title\":\"Sofa " + i + "\"}");
        }
        serve(site, "api/app-welcome", "{\"items\":[" + items + "]}");

        Activity welcome = launch();
        GridLayout gallery = welcome.findViewById(R.id.welcomeGallery);
        waitFor(() -> gallery.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(8, gallery.getChildCount());
        assertEquals("Sofa 0", gallery.getChildAt(0).getContentDescription());
        assertEquals("Sofa 7", gallery.getChildAt(7).getContentDescription());

        // Tile 1 is sofa-1. The test waits for its image so that the click acts on a loaded tile.
        ImageView tile = (ImageView) gallery.getChildAt(1);
        waitFor(() -> tile.getDrawable() != null, 5000);
        assertNotNull(tile.getDrawable());
        tile.performClick();
        assertEquals("/listings/sofa-1", shadowOf(welcome).getNextStartedActivity().getStringExtra("pelranex_start_path"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void galleryStaysHiddenWithoutAnAnswerOrWithTooLargeAnAnswer() throws Exception {
        // With no answer file the stub sends 404, and the gallery must stay GONE.
        GridLayout missing = launch().findViewById(R.id.welcomeGallery);
        waitFor(() -> false, 2000);
        assertEquals(View.GONE, missing.getVisibility());

        // A 40,000-character title makes the answer too large, and the gallery must stay hidden.
        String padding = new String(new char[40_000]).replace('\0', 'x');
        serve(site, "api/app-welcome", "{\"items\":[{\"image\":\"https://www.marketplace.example/images/sofa.png\","
            + "\"url\":\"/listings/sofa-1\",\"title\":\"" + padding + "\"}]}");
        GridLayout tooLarge = launch().findViewById(R.id.welcomeGallery);
        waitFor(() -> false, 2000);
        assertEquals(View.GONE, tooLarge.getVisibility());
    }

    @Test
    public void galleryAnswerAfterTheScreenClosedIsDropped() throws Exception {
        serve(site, "api/app-welcome", "{\"items\":[{\"image\":\"https://www.marketplace.example/images/sofa.png\",\"url\":\"/listings/sofa-1\"}]}");
        // Only create runs, and the login click finishes the activity before the gallery answer
        // comes back.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).create();
        welcome.get().findViewById(R.id.welcomeLogin).performClick();
        // The answer waits in the main looper until the screen is destroyed.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        // Destroying the activity before idling makes the queued answer run against a closed
        // screen, and the test passes if that throws nothing.
        welcome.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
