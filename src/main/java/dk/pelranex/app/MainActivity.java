/*
 * Hosts the app's Capacitor bridge and, on each creation, starts a background check of the site's
 * app-version endpoint. On a fresh launch only, it may move the bridge's WebView to a start path
 * from the launching intent, but only when that path has one of a few allowed forms. The update
 * check runs on its own thread, compares the server's versionCode with the installed one, and
 * posts a dialog to the main looper. Installed versions below the server's minimum get a dialog
 * with no way to dismiss it.
 */
package dk.pelranex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the early returns, so the check also runs when the activity is recreated.
        checkForUpdates();

        // A saved state means recreation; returning keeps the WebView where it was instead of
        // loading the start path again.
        if (savedInstanceState != null) return;
        String startPath = getIntent().getStringExtra("pelranex_start_path");
        // A missing extra or "/" leaves the bridge on its default page.
        if (startPath == null || startPath.equals("/")) return;

        // matches() must cover the whole string, so "/listings/abc-12" passes while
        // "/listings/abc/edit" and "/listings/" fail.
        boolean allowedPath = startPath.equals("/login")
            || startPath.equals("/register")
            || startPath.matches("/listings/[a-zA-Z0-9-]+");
        if (!allowedPath) return;

        final WebView webView = getBridge().getWebView();
        // Posted so the load runs on the UI thread through the WebView's message queue.
        webView.post(() -> webView.loadUrl("https://www.marketplace.example" + startPath));
    }

    private void checkForUpdates() {
        // Network work stays off the main thread, where Android forbids it.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://www.marketplace.example/api/app-version").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "application/json");

                // A non-200 status ends the check quietly; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                String payload;
                try (InputStream input = connection.getInputStream();
                     Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
                    payload = scanner.hasNext() ? scanner.next() : "";
                }

                JSONObject info = new JSONObject(payload);
                // getInt throws when versionCode is absent; the other fields fall back to
                // defaults, with minimum 1.
                int latestVersion = info.getInt("versionCode");
                int minimumVersion = info.optInt("minimumVersionCode", 1);
                String downloadUrl = info.optString("downloadUrl", "");
                String message = info.optString("message", "En ny version af Marketplace er klar.");

                PackageInfo installedInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int installedVersion = (int) installedInfo.getLongVersionCode();
                // Example: latest 12 and installed 12 returns without a dialog; so does a
                // non-https or empty download URL.
                if (latestVersion <= installedVersion || !downloadUrl.startsWith("https://")) return;

                // Installed versions below the minimum get a dialog that cannot be dismissed
                boolean forceUpdate = installedVersion < minimumVersion;
                // The dialog is built on the main looper because views may only be touched there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The activity may have finished while the request ran, so no dialog is built
                    // then.
                    if (isFinishing() || isDestroyed()) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Ny opdatering til Marketplace")
                        .setMessage(message)
                        .setPositiveButton("Hent opdatering", (dialog, which) -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            startActivity(browserIntent);
                        });
                    // Only optional updates get a button that simply dismisses.
                    if (!forceUpdate) builder.setNegativeButton("Senere", null);

                    AlertDialog dialog = builder.create();
                    // Back press and outside touch follow the same flag, so a forced dialog closes
                    // only through its download button.
                    dialog.setCancelable(!forceUpdate);
                    dialog.setCanceledOnTouchOutside(!forceUpdate);
                    dialog.show();
                });
            } catch (Exception error) {
                // Network, JSON and package lookup failures are only logged.
                Log.w("MarketplaceUpdate", "Kunne ikke kontrollere appversion", error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
