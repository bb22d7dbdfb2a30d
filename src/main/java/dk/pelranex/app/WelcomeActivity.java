/*
 * Shows a welcome screen whose buttons and gallery tiles each pass a start path to MainActivity
 * and finish this screen. On create it fetches a JSON item list from the site's welcome endpoint
 * on a four-thread pool. It keeps at most eight items with an https image and a listing path, then
 * hands them to the UI thread. showGallery adds one tile per item and queues each image download
 * on the same pool. onDestroy shuts the pool down, so pending downloads stop and a late gallery
 * result is dropped.
 */
package dk.pelranex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    private static final String SITE = "https://www.marketplace.example";
    /**
     * Shared by the gallery request and every image download, so at most four run at once.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(4);

    /**
     * One accepted entry: the image to fetch, the listing path opened on tap, and the title used
     * as content description.
     */
    private static class GalleryItem {
        final String imageUrl;
        final String path;
        final String title;
        GalleryItem(String imageUrl, String path, String title) {
            this.imageUrl = imageUrl; this.path = path; this.title = title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button explore = findViewById(R.id.welcomeExplore);
        Button register = findViewById(R.id.welcomeRegister);
        Button login = findViewById(R.id.welcomeLogin);
        // "/" is sent as is; MainActivity treats it as having no start path.
        explore.setOnClickListener(v -> openPelranex("/"));
        register.setOnClickListener(v -> openPelranex("/register"));
        login.setOnClickListener(v -> openPelranex("/login"));

        loadGallery();
    }

    private void loadGallery() {
        loader.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(SITE + "/api/app-welcome").openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                // Any non-200 status ends the task without touching the UI.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                final byte[] payloadBytes;
                try (InputStream input = c.getInputStream()) {
                    // A body over 40,000 bytes throws, is swallowed by the catch, and no gallery
                    // appears.
                    payloadBytes = readLimited(input, 40_000);
                }
                final JSONArray itemsJson = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8)).getJSONArray("items");

                final List<GalleryItem> items = new ArrayList<>();
                // Only accepted items count toward the eight; with ten items where the third is
                // invalid, items 1, 2 and 4 to 9 are kept.
                for (int i = 0; i < itemsJson.length() && items.size() < 8; i++) {
                    JSONObject item = itemsJson.getJSONObject(i);
                    String image = item.optString("image");
                    String path = item.optString("url");
                    // optString returns "" for a missing key, which fails both checks; the path
                    // pattern matches the one MainActivity allows.
                    if (!image.startsWith("https://") || !path.matches("/listings/[a-zA-Z0-9-]+")) continue;
                    items.add(new GalleryItem(image, path, item.optString("title")));
                }
                // An empty result posts nothing, so the gallery is never filled.
                if (!items.isEmpty()) runOnUiThread(() -> showGallery(items));
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    /**
     * Each chunk is checked before it is written, so the output never exceeds maxSize; with 39,000
     * bytes buffered, a 4,096-byte read gives 43,096 > 40,000 and throws.
     */
    private byte[] readLimited(InputStream input, int maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int read;
        while ((read = input.read(data)) != -1) {
            if (out.size() + read > maxSize) throw new IOException("Response too large");
            out.write(data, 0, read);
        }
        return out.toByteArray();
    }

    private void showGallery(List<GalleryItem> items) {
        // An answer that comes after onDestroy is dropped: the loader takes no more tasks.
        if (loader.isShutdown()) return;
        GridLayout gallery = findViewById(R.id.welcomeGallery);
        // Converts 67 dp and 3 dp to pixels; at density 3 that is 201 px high with 9 px margins.
        int size = (int) (getResources().getDisplayMetrics().density * 67f);
        int margin = (int) (getResources().getDisplayMetrics().density * 3f);
        for (GalleryItem item : items) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(item.title);
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setColor(Color.rgb(229, 213, 201));
            placeholder.setCornerRadius(14 * getResources().getDisplayMetrics().density);
            image.setBackground(placeholder);
            // Clipping to the outline lets the bitmap follow the rounded placeholder's corners.
            image.setClipToOutline(true);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 makes tiles split the row width equally.
            params.width = 0;
            params.height = size;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(margin, margin, margin, margin);
            gallery.addView(image, params);
            image.setOnClickListener(v -> openPelranex(item.path));

            // The tile is already attached, so the placeholder shows until the bitmap arrives.
            loader.execute(() -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(item.imageUrl).openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    final Bitmap bitmap;
                    try (InputStream input = c.getInputStream()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 decodes at half width and height, a quarter of the
                        // pixels.
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                    // decodeStream gives null for undecodable data, and the tile keeps its
                    // placeholder.
                    if (bitmap != null) runOnUiThread(() -> image.setImageBitmap(bitmap));
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
            });
        }
        // The gallery becomes visible only after all tiles are added.
        gallery.setVisibility(View.VISIBLE);
    }

    private void openPelranex(String path) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("pelranex_start_path", path);
        startActivity(intent);
        // Finishing means Back from MainActivity does not return to this screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts running tasks, drops queued ones, and makes isShutdown true for
        // the check in showGallery.
        loader.shutdownNow();
        super.onDestroy();
    }
}
