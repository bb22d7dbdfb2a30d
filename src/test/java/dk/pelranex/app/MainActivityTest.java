/*
 * Tests MainActivity under Robolectric in two areas: which start URL the Capacitor bridge's
 * WebView loads, and the update dialog driven by the api/app-version answer. Each test gets an
 * empty temporary folder that a SiteStub serves, so a test must write its JSON with serve before
 * it opens the activity. fromWelcome reaches MainActivity through a real welcome button, so it
 * uses the intent that button builds. The dialog tests poll the main looper with waitFor because
 * the version answer arrives only after setup has returned.
 */
package dk.pelranex.app;

import static dk.pelranex.app.WelcomeActivityTest.serve;
import static dk.pelranex.app.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://www.marketplace.example";
    /**
     * Root of the served files; since it starts empty for each test, an unwritten api path answers
     * 404.
     */
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private SiteStub stub;

    @Before
    public void startSite() throws Exception {
        // A device has a WebView installed, which Capacitor's bridge asks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The stub is closed in stopSite so the next test's stub can bind the same address again.
        stub = new SiteStub(site.getRoot().toPath());
    }

    @After
    public void stopSite() {
        stub.close();
    }

    /** Opens MainActivity with the intent that a welcome button starts. */
    private static ActivityController<MainActivity> fromWelcome(int button) throws Exception {
        Activity welcome = WelcomeActivityTest.launch();
        welcome.findViewById(button).performClick();
        // getNextStartedActivity returns the intent the click started, with the start-path extra
        // the button set.
        return open(shadowOf(welcome).getNextStartedActivity());
    }

    private static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs the work posted during setup, such as the first load, before the test reads
        // the URL.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String loadedUrl(ActivityController<MainActivity> main) {
        // getLastLoadedUrl gives the most recent URL passed to loadUrl on the bridge's WebView.
        return shadowOf(main.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // If no dialog shows within 5000 ms, this returns null and the caller's first dialog call
        // throws.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startPathLoadsInTheBridgeOnlyOnFirstCreation() throws Exception {
        ActivityController<MainActivity> main = fromWelcome(R.id.welcomeLogin);
        assertEquals(SITE + "/login", loadedUrl(main));

        // After recreation the bridge loads SITE rather than /login, so the start path counts only
        // on the first creation.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE, loadedUrl(main));
    }

    @Test
    public void onlyLoginRegisterAndListingPathsAreLoaded() {
        // Each row is a start path and its expected URL. Single-segment listings and /register
        // pass through. Two-segment listings, query strings, other paths and "/" all fall back to
        // plain SITE, with no trailing slash.
        String[][] cases = {
            {"/listings/abc-1", SITE + "/listings/abc-1"}, {"/register", SITE + "/register"},
            {"/listings/a/b", SITE}, {"/listings/abc-1?x=1", SITE}, {"/admin", SITE}, {"/", SITE},
        };
        for (String[] pathAndUrl : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pelranex_start_path", pathAndUrl[0]);
            // The path doubles as the failure message, so a failing row is named.
            assertEquals(pathAndUrl[0], pathAndUrl[1], loadedUrl(open(intent)));
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialogThatOpensTheDownload() throws Exception {
        // versionCode 2 is above the installed one, because the last test shows that 1 gives no
        // dialog.
        serve(site, "api/app-version", "{\"versionCode\":2,\"downloadUrl\":\"" + SITE + "/marketplace.apk\",\"message\":\"Version 2 er klar\"}");
        MainActivity main = fromWelcome(R.id.welcomeExplore).get();

        AlertDialog dialog = awaitDialog();
        assertEquals("Ny opdatering til Marketplace", shadowOf(dialog).getTitle());
        assertEquals("Version 2 er klar", shadowOf(dialog).getMessage());
        assertEquals("Senere", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The positive button starts an ACTION_VIEW intent on downloadUrl, and idling lets that
        // start happen before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(SITE + "/marketplace.apk", download.getDataString());
    }

    @Test
    public void belowTheMinimumVersionTheDialogCannotBeDismissed() throws Exception {
        // A minimumVersionCode above the installed version makes the update forced: the dialog has
        // no visible "Senere" button and cannot be cancelled by back or by an outside touch.
        serve(site, "api/app-version", "{\"versionCode\":3,\"minimumVersionCode\":2,\"downloadUrl\":\"" + SITE + "/marketplace.apk\"}");
        fromWelcome(R.id.welcomeExplore);

        AlertDialog dialog = awaitDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void noDialogForAnHttpUrlOrTheInstalledVersion() throws Exception {
        // The first answer is newer but offers an http download, and the second has the installed
        // versionCode, so neither may show a dialog.
        String[] answers = {
            "{\"versionCode\":2,\"downloadUrl\":\"http://www.marketplace.example/marketplace.apk\"}",
            "{\"versionCode\":1,\"downloadUrl\":\"" + SITE + "/marketplace.apk\"}",
        };
        for (String answer : answers) {
            // serve overwrites the same file, so the second case replaces the first answer.
            serve(site, "api/app-version", answer);
            fromWelcome(R.id.welcomeExplore);
            // A condition that is always false makes waitFor spend the full 2000 ms, which gives a
            // late dialog time to appear.
            waitFor(() -> false, 2000);
            assertNull(answer, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
