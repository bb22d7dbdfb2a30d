package dk.pelranex.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, not a test: it serves stubs/site, creates the launcher
 * activity and prints the welcome screen. Run it with mvn -B test -Dtest=WelcomeStart.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeStart {
    @Test
    public void start() throws Exception {
        try (SiteStub site = new SiteStub(Paths.get("stubs/site"))) {
            Activity welcome = WelcomeActivityTest.launch();
            GridLayout gallery = welcome.findViewById(R.id.welcomeGallery);
            WelcomeActivityTest.waitFor(() -> gallery.getVisibility() == View.VISIBLE, 5000);
            for (int id : new int[] {R.id.welcomeExplore, R.id.welcomeRegister, R.id.welcomeLogin}) {
                System.out.println("Button: " + ((Button) welcome.findViewById(id)).getText());
            }
            for (int i = 0; i < gallery.getChildCount(); i++) {
                System.out.println("Tile: " + gallery.getChildAt(i).getContentDescription());
            }
            System.out.println("Gallery visible: " + (gallery.getVisibility() == View.VISIBLE));
        }
    }
}
