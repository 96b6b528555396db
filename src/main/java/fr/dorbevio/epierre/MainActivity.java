/*
 * An app for a heritage site and its association, built entirely in code in one activity. onCreate
 * builds a header, a progress strip, a content host and a five-button bottom bar. Each tab or
 * sub-page starts with begin(), which clears the host and creates a fresh scrolling body that the
 * label, title, paragraph, button and card helpers append to. Network calls go through request(),
 * which runs on a three-thread pool, sends the stored session cookie and posts the result to the
 * main thread only while the generation counter is unchanged. Tour stops and extra pages come from
 * bundled JSON assets, and a stop is shown in a WebView with speech through TextToSpeech. The tab
 * and screen fields drive back navigation.
 */
package fr.dorbevio.epierre;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * The association's address. The system property dorbevio.base points the app at another server, such as
     * the stand-in in stubs/.
     */
    static final String BASE = System.getProperty("dorbevio.base", "https://domaine-patrimoine.example");
    /**
     * Colour constants are packed ARGB ints.
     */
    static final int BG = 0xFFF1EDE3, INK = 0xFF292E28, PAPER = 0xFFFFFCF5, RED = 0xFFA84D36;
    /**
     * Receives the parsed JSON reply on the main thread, and only after a successful request whose
     * page is still displayed.
     */
    interface Done { void run(JSONObject data); }
    /**
     * Shared by request() and roomImage(); onDestroy calls shutdownNow, so tasks still queued are
     * dropped.
     */
    final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper; background tasks post every view change through it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * points holds the tour stops from visite.json, content holds the extra pages from
     * contenus.json, and directory holds the member list last fetched for private messages; each
     * starts empty, so a failed load leaves the loops over it with nothing to draw.
     */
    SharedPreferences prefs; JSONArray points = new JSONArray(), content = new JSONArray(), directory = new JSONArray();
    /**
     * voiceReady turns true only after the engine has initialised and accepted a usable French
     * voice; speak() refuses to run until then.
     */
    TextToSpeech voice; boolean voiceReady;
    /**
     * body is replaced on every begin() call, so helpers that add to body always write into the
     * page currently shown; web is non-null only while a tour stop is displayed.
     */
    LinearLayout root, nav, body; FrameLayout host; TextView heading; ProgressBar loading; WebView web;
    /**
     * tab is the selected bottom-bar entry and screen names the page on display; onBackPressed
     * compares the two to decide where to go.
     */
    String tab = "Accueil", screen = "Accueil";
    /**
     * Bumped by begin() and onDestroy(); async work captures it at start and discards its result
     * if it has changed, so a late reply never draws onto a newer page.
     */
    int generation;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Private preferences file; it holds only the session cookie, under the key "cookie".
        prefs = getSharedPreferences("session", MODE_PRIVATE);
        try {
            // If either asset fails to load or parse, the catch shows a toast; points may already
            // be filled while content stays an empty array.
            points = new JSONArray(asset("visite.json"));
            content = new JSONArray(asset("contenus.json"));
        } catch (Exception error) { toast("Le parcours n’a pas pu être chargé."); }
        // Initialisation is asynchronous; until this listener runs with SUCCESS, voiceReady stays
        // false and speak() only shows a hint.
        voice = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = voice.setLanguage(Locale.FRANCE);
                // setLanguage returns 0, 1 or 2 (LANG_AVAILABLE up to LANG_COUNTRY_VAR_AVAILABLE)
                // when the language is usable, and negative codes when data is missing or the
                // language is unsupported, so this test accepts any usable French voice.
                voiceReady = result >= TextToSpeech.LANG_AVAILABLE;
                voice.setSpeechRate(.92f);
            }
        });

        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the system bar insets so the header and bottom bar are not drawn under
        // the status or navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(16), dp(8), dp(16), dp(8));
        ImageView brand = new ImageView(this);
        // If the logo asset cannot be read, the ImageView simply stays empty.
        try (InputStream image = getAssets().open("logo.png")) { brand.setImageDrawable(Drawable.createFromStream(image, null)); } catch (Exception ignored) {}
        brand.setContentDescription("Logo du Dorbevio d’Épierre");
        top.addView(brand, new LinearLayout.LayoutParams(dp(64), dp(50)));
        LinearLayout name = new LinearLayout(this); name.setOrientation(LinearLayout.VERTICAL); name.setPadding(dp(12), 0, 0, 0);
        name.addView(text("DORBEVIO D’ÉPIERRE", 16, true));
        // heading keeps a reference because begin() overwrites this subtitle with each page's name
        // in upper case.
        heading = text("CERDON · PATRIMOINE VIVANT", 10, false); name.addView(heading);
        top.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(top);
        // Indeterminate strip shown while a request is in flight; request() shows it and the reply
        // callback or begin() hides it.
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); loading.setIndeterminate(true); loading.setVisibility(View.GONE);
        root.addView(loading, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        // Height 0 with weight 1 makes the host take all the space between the header and the
        // bottom bar.
        host = new FrameLayout(this); root.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        nav = new LinearLayout(this); nav.setPadding(dp(3), dp(5), dp(3), dp(5));
        // These labels double as keys: select() highlights the button whose text equals its
        // argument and switches on the same strings.
        for (String label : new String[]{"Accueil", "Visite", "Chambres", "Membres", "Plus"}) {
            Button button = new Button(this); button.setText(label); button.setTextSize(11); button.setMinWidth(0); button.setPadding(0,0,0,0);
            button.setAllCaps(false); button.setBackgroundColor(BG); button.setTextColor(INK); button.setOnClickListener(v -> select(label));
            nav.addView(button, new LinearLayout.LayoutParams(0, dp(52), 1));
        }
        // Only the tab survives recreation, through onSaveInstanceState; a sub-page open at that
        // moment reopens as its tab's root.
        root.addView(nav); setContentView(root); select(saved == null ? "Accueil" : saved.getString("tab", "Accueil"));
    }
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(16) is (int)(44 + .5) = 44
     * and dp(3) is (int)(8.25 + .5) = 8.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    String asset(String name) throws IOException { try (InputStream input = getAssets().open(name)) { return new String(read(input), StandardCharsets.UTF_8); } }
    /**
     * Copies in 8 KiB chunks until read returns -1; closing the stream is left to the caller.
     */
    byte[] read(InputStream input) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int size; while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size); return output.toByteArray(); }
    /**
     * Base factory for every text view; line spacing adds dp(4) on top of the font's own spacing.
     */
    TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(INK); view.setTextSize(size); view.setLineSpacing(dp(4), 1);
        if (bold) view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); return view;
    }
    void label(String value) { TextView view = text(value, 12, true); view.setTextColor(RED); view.setPadding(0,dp(14),0,dp(8)); body.addView(view); }
    void title(String value) { TextView view = text(value, 36, true); view.setPadding(0,dp(8),0,dp(16)); body.addView(view); }
    void paragraph(String value) { TextView view = text(value, 16, false); view.setTextIsSelectable(true); view.setPadding(0,dp(6),0,dp(15)); body.addView(view); }
    /**
     * Rounded rectangle with 16dp corners, used for action buttons, cards, map pins and role
     * badges.
     */
    GradientDrawable background(int color) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(16)); return shape; }
    /**
     * Returns the button so callers such as auth() can disable it while a request runs.
     */
    Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(PAPER); button.setTextSize(14);
        button.setBackground(background(RED)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.setMargins(0,dp(6),0,dp(6));
        parent.addView(button, params); button.setOnClickListener(v -> action.run()); return button;
    }
    void button(String value, Runnable action) { button(body, value, action); }
    /**
     * The card is attached to body at once and returned empty, so views added to it later still
     * appear in this position.
     */
    LinearLayout card() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18),dp(18),dp(18),dp(18));
        card.setBackground(background(PAPER)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0,dp(7),0,dp(12));
        body.addView(card, params); return card;
    }
    /**
     * The generation bump comes first so replies to earlier requests are ignored; speech and the
     * old WebView are stopped before the views are removed, and body is replaced so the page
     * helpers target the new page. The progress strip is hidden because any pending reply will now
     * be dropped.
     */
    void begin(String value) {
        generation++; screen = value; if (voice != null) voice.stop();
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        host.removeAllViews(); heading.setText(value.toUpperCase(Locale.FRANCE));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(22),dp(12),dp(22),dp(30));
        scroll.addView(body); host.addView(scroll); loading.setVisibility(View.GONE);
    }
    /**
     * Any value other than the four named tabs opens home(); when the value matches no button
     * text, no button is highlighted.
     */
    void select(String value) {
        tab = value;
        for (int index = 0; index < nav.getChildCount(); index++) {
            Button button = (Button) nav.getChildAt(index); boolean selected = button.getText().equals(value);
            button.setTextColor(selected ? RED : INK); button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        switch (value) {
            case "Visite": visits(); break;
            case "Chambres": rooms(); break;
            case "Membres": members(); break;
            case "Plus": more(); break;
            default: home();
        }
        // Root pages carry longer titles than their tab, so screen is set back to the tab name
        // for onBackPressed to see the root.
        screen = value;
    }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Only https, mailto, tel and geo links are handed to other apps; any other scheme, http or a
     * missing scheme included, is ignored without a message.
     */
    void external(String value) {
        Uri uri = Uri.parse(value);
        if (!Arrays.asList("https", "mailto", "tel", "geo").contains(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException error) { toast("Aucune application ne peut ouvrir ce lien."); }
    }

    /**
     * Default failure handling shows the message as a long toast.
     */
    void request(String endpoint, JSONObject request, Done done) { request(endpoint, request, done, message -> toast(message)); }
    void request(String endpoint, JSONObject request, Done done, Failed fail) {
        // The generation and cookie are read on the main thread before the task is queued, so the
        // task uses the values current when the call was made.
        int localGeneration = generation; loading.setVisibility(View.VISIBLE); String cookie = prefs.getString("cookie", "");
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE + "/api/" + endpoint).openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx reply reaches the status checks below
                // instead of being chased to another host.
                connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
                if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                // A null request means GET; any non-null body, even the empty object from json(),
                // makes a POST with a JSON body and an Origin header.
                if (request != null) {
                    connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setRequestProperty("Origin", BASE); connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) { output.write(request.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                int status = connection.getResponseCode();
                // Error replies are read from getErrorStream, which can be null; the next line
                // turns that case into "Service indisponible."
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream == null) throw new IOException("Service indisponible.");
                JSONObject json;
                // Every reply body, error ones included, must parse as a JSON object; a body that
                // does not parse throws JSONException and ends in the generic connection message.
                try (InputStream input = stream) { json = new JSONObject(new String(read(input), StandardCharsets.UTF_8)); }
                // The server's "error" field becomes the text shown to the user, with a fallback
                // when it is absent.
                if (status >= 400) throw new IOException(json.optString("error", "Service indisponible."));
                // Checked after parsing, so a 3xx with a JSON body gives this message while a 3xx
                // without one gives the generic connection message.
                if (status >= 300) throw new IOException("Adresse du service modifiée.");
                // Only the session cookie is kept, without its attributes.
                String received = connection.getHeaderField("Set-Cookie");
                // getHeaderField returns only the last Set-Cookie header, and only a value
                // starting with dorbevio_session= replaces the stored cookie. Example:
                // "dorbevio_session=x; Path=/" is stored as "dorbevio_session=x".
                if (received != null && received.startsWith("dorbevio_session=")) prefs.edit().putString("cookie", received.split(";")[0]).apply();
                // The callback runs only if the activity is alive and no begin() has happened
                // since the call; otherwise the result is dropped and the strip stays as begin()
                // left it.
                ui.post(() -> { if (!isDestroyed() && localGeneration == generation) { loading.setVisibility(View.GONE); done.run(json); } });
            } catch (Exception error) {
                // Only IOException messages, including those built from the server's error field,
                // reach the user; any other exception, or an IOException without a message, shows
                // the generic connection text.
                String message = error instanceof IOException && error.getMessage() != null ? error.getMessage() : "Connexion impossible. Vérifie ton accès Internet puis réessaie.";
                ui.post(() -> { if (!isDestroyed() && localGeneration == generation) { loading.setVisibility(View.GONE); fail.run(message); } });
            } finally {
                // Runs on success and on failure alike, releasing the connection.
                if (connection != null) connection.disconnect();
            }
        });
    }
    /**
     * Receives a user-facing French message on the main thread when a request fails.
     */
    interface Failed { void run(String message); }

    /**
     * Builds an object from alternating key and value arguments, keys as Strings: json("a", 1,
     * "b", null) gives {"a":1,"b":null}, because null becomes JSONObject.NULL so the key is still
     * sent. A JSONException stops the loop and keeps the pairs put before it.
     */
    JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1] == null ? JSONObject.NULL : values[index + 1]); }
        catch (JSONException ignored) {}
        return object;
    }
    /**
     * Shows a bundled image at a fixed height; if the asset cannot be read, an empty space of that
     * height remains.
     */
    void image(String name, int height) {
        ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream input = getAssets().open(name)) { image.setImageDrawable(Drawable.createFromStream(input, null)); } catch (Exception ignored) {}
        body.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
    }
    /**
     * The hidden placeholder is added to body at once so it keeps its place among the views added
     * after it; it becomes visible only if the download decodes and the page is still current, and
     * any failure leaves it hidden.
     */
    void roomImage(String url, String description) {
        int localGeneration = generation; ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription(description); image.setVisibility(View.GONE);
        body.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(210)));
        io.execute(() -> {
            HttpURLConnection connection = null; Bitmap bitmap = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
                // decodeStream returns null for data it cannot decode, which the posted check
                // handles.
                try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                Bitmap result = bitmap;
                ui.post(() -> { if (localGeneration == generation && !isDestroyed() && result != null) { image.setImageBitmap(result); image.setVisibility(View.VISIBLE); } });
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    void home() {
        begin("Accueil"); label("UN LIEU VIVANT, AU CŒUR DE L’AIN"); title("Épierre,\nun domaine à vivre.");
        image("batiment.png", 220);
        paragraph("Des pierres, des histoires, des rencontres. Bienvenue au Dorbevio d’Épierre, à Cerdon.");
        button("Commencer la visite →", () -> select("Visite"));
        label("LA VIE DU DORBEVIO"); title("Actualités"); newsList();
    }
    /**
     * The status line is shown while loading, removed on success, and reused for the empty and
     * failure cases.
     */
    void newsList() {
        TextView status = text("Chargement des actualités…", 15, false); body.addView(status);
        // Captures this page's body for the callbacks; the generation check in request() ensures
        // they run only while it is still shown.
        LinearLayout parent = body;
        request("news", null, data -> {
            parent.removeView(status); JSONArray items = data.optJSONArray("news");
            // A missing or empty list puts the status line back with a placeholder text instead of
            // cards.
            if (items == null || items.length() == 0) { status.setText("Les prochaines nouvelles et manifestations seront annoncées ici. Revenez bientôt !"); parent.addView(status); return; }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index); LinearLayout card = card(); String date = item.optString("event_date", "");
                // A JSON null comes back from optString as the text "null", so both that and an
                // empty string mean no event date.
                if (!date.isEmpty() && !date.equals("null")) card.addView(text("RENDEZ-VOUS · " + date(date), 12, true));
                card.addView(text(item.optString("title"), 27, true)); card.addView(text(item.optString("body"), 16, false));
                card.addView(text("Publié le " + date(item.optString("created_at")), 12, false));
            }
        }, message -> { status.setText(message); button(parent, "Réessayer", this::home); });
    }
    /**
     * Takes the first ten characters as an ISO yyyy-MM-dd date and formats it in French as day,
     * month name and year; a shorter or unparsable value comes back unchanged.
     */
    String date(String value) {
        try { return LocalDate.parse(value.substring(0, 10)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRANCE)); }
        catch (Exception ignored) { return value; }
    }

    void visits() {
        // The tab root; each stop opened from here is a sub-page, so back returns to this list.
        begin("Visite interactive"); label("14 ÉTAPES À DÉCOUVRIR"); title("Explorez le domaine.");
        paragraph("Choisissez une étape sur la carte ou dans la liste. Les pages illustrées et la lecture vocale sont disponibles sans réseau si une voix française est installée.");
        FrameLayout frame = new FrameLayout(this); ImageView map = new ImageView(this);
        try (InputStream input = getAssets().open("carte.jpg")) { map.setImageDrawable(Drawable.createFromStream(input, null)); } catch (Exception ignored) {}
        map.setScaleType(ImageView.ScaleType.FIT_XY); frame.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        body.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT,dp(260)));
        // Pin positions on the map, in percent of its width and height.
        float[][] anchors = {{64.5f,55.7f},{76,57.2f},{75.6f,62.2f},{59.5f,58.3f},{72.4f,59.1f},{40,25.3f},{44.9f,42.2f},{98.2f,57},{61.2f,47.1f},{44.6f,55.4f},{67.9f,72.4f},{32.1f,41.6f},{24.9f,48.3f},{14.7f,56.5f}};
        // Posted so the frame has been laid out and its width and height are known; pins are
        // matched to anchors by index, so the n-th entry of visite.json uses the n-th anchor.
        frame.post(() -> {
            for (int index = 0; index < points.length(); index++) {
                JSONObject point = points.optJSONObject(index); Button pin = new Button(this); pin.setText(point.optString("id")); pin.setTextColor(Color.WHITE);
                pin.setTextSize(9); pin.setPadding(0,0,0,0); pin.setMinWidth(0); pin.setMinimumWidth(0);
                // Pin colour depends on the category: one colour for "caves", one for "etage", and
                // a third for anything else.
                pin.setBackground(background(point.optString("category").equals("caves") ? 0xFF27833A : point.optString("category").equals("etage") ? 0xFF2456B4 : 0xFFB74430));
                pin.setContentDescription(point.optString("id") + " : " + point.optString("title"));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(36),dp(36));
                // Centres a 36dp pin on its anchor: with a 1000×700 px frame at density 2, dp(18)
                // = 36, so anchor (64.5, 55.7) gives left = 645 − 36 = 609 and top = (int)389.9 −
                // 36 = 353.
                int left = (int) (frame.getWidth() * anchors[index][0] / 100) - dp(18), top = (int) (frame.getHeight() * anchors[index][1] / 100) - dp(18);
                // Only the left edge is clamped into [0, width − 36dp]: on that frame, anchor 98.2
                // gives 982 − 36 = 946, clamped to 1000 − 72 = 928; top is used as computed.
                params.leftMargin = Math.max(0, Math.min(frame.getWidth() - dp(36), left)); params.topMargin = top;
                frame.addView(pin, params); pin.setOnClickListener(v -> visit(point));
            }
        });
        // Lists the same stops as full-width buttons under the map, each opening the same page as
        // its pin.
        for (int index = 0; index < points.length(); index++) { JSONObject point = points.optJSONObject(index); button(point.optString("id") + " · " + point.optString("title"), () -> visit(point)); }
    }
    /**
     * Splits the text into chunks under the engine's input limit minus 100 and queues them with
     * QUEUE_ADD after stop(), so only this text plays, in order. If the limit were 4000, a
     * 5000-character text whose last space before index 3900 is at 3890 becomes chunks [0, 3890)
     * and [3890, 5000).
     */
    void speak(String value) {
        if (!voiceReady) { toast("Installe ou active une voix française dans les paramètres de synthèse vocale de ton téléphone."); return; }
        voice.stop(); int maximum = TextToSpeech.getMaxSpeechInputLength() - 100;
        for (int start = 0; start < value.length(); ) {
            int end = Math.min(value.length(), start + maximum);
            // lastIndexOf searches at or before end; when no space lies after start, the chunk is
            // cut at exactly maximum characters.
            if (end < value.length()) { int space = value.lastIndexOf(' ', end); if (space > start) end = space; }
            voice.speak(value.substring(start, end), TextToSpeech.QUEUE_ADD, null, "dorbevio-" + start); start = end;
        }
    }
    /**
     * begin() first destroys any previous WebView and bumps the generation; the host is then
     * cleared again because this page replaces begin()'s scroll view with controls above a
     * WebView.
     */
    void visit(JSONObject point) {
        begin(point.optString("title")); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout controls = new LinearLayout(this); controls.setPadding(dp(8),0,dp(8),0);
        Button listen = new Button(this); listen.setText("Écouter l’histoire"); listen.setAllCaps(false); controls.addView(listen, new LinearLayout.LayoutParams(0,dp(52),1));
        listen.setOnClickListener(v -> speak(point.optString("speech")));
        Button stop = new Button(this); stop.setText("Arrêter"); controls.addView(stop);
        stop.setOnClickListener(v -> voice.stop()); page.addView(controls);
        web = new WebView(this); web.setBackgroundColor(BG); WebSettings settings = web.getSettings();
        // JavaScript stays on for the bundled pages and the script injected below; DOM storage,
        // file access and content access are turned off.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // On bundled tour pages, hides the page's own voice buttons and replaces its
                // status text, so speech is driven only by the app's Écouter and Arrêter buttons.
                if (url.startsWith("file:///android_asset/visite/")) view.evaluateJavascript("(function(){var p=document.getElementById('playVoice'),s=document.getElementById('stopVoice');if(p)p.style.display='none';if(s)s.style.display='none';var v=document.getElementById('voiceStatus');if(v)v.textContent='Utilisez les boutons Écouter / Arrêter de l’application.';})()", null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links inside the bundled tour folder load in the WebView; any other URL is
                // blocked here and, for top-level navigation only, passed to external(), which
                // applies its scheme filter.
                String url = request.getUrl().toString(); if (url.startsWith("file:///android_asset/visite/")) return false;
                if (request.isForMainFrame()) external(url); return true;
            }
        });
        // The stop's "file" value is appended to the asset root, so the injected script above runs
        // only for files under /visite/.
        page.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); host.removeAllViews(); host.addView(page); web.loadUrl("file:///android_asset" + point.optString("file"));
    }

    void rooms() {
        begin("Maison Rosalie"); label("PRENDRE LE TEMPS À CERDON"); title("Une parenthèse\nchez Rosalie.");
        paragraph("Quatre suites avec salle de bains privative, dans une ancienne ferme du domaine. Petit déjeuner, parking et Wi-Fi. Une parenthèse au calme pour découvrir Cerdon et ses alentours.");
        roomImage("https://static.apidae-tourisme.com/filestore/objets-touristiques/documents/164/141/17272228/CHAMBRE%2BBEIGE%2BCITRON.jpg", "Chambre aux tons beige et citron");
        roomImage("https://static.apidae-tourisme.com/filestore/objets-touristiques/documents/165/141/17272229/CHAMBRE%2BORIENTALE.jpg", "Chambre à la décoration orientale");
        paragraph("Photographies : Aintourisme / Apidae.");
        label("PRÉPARER VOTRE SÉJOUR"); paragraph("Appelez Maison Rosalie pour connaître les disponibilités et réserver directement avec l’établissement.");
        LinearLayout target = new LinearLayout(this); target.setOrientation(LinearLayout.VERTICAL);
        // A selection stores the suite number and reloads its calendar into target; the Spinner
        // also reports its initial selection, so Suite 1 loads without a tap.
        spinner(body, "Chambre", new String[]{"Suite 1", "Suite 2", "Suite 3", "Suite 4"}).setOnItemSelectedListener(new RoomSelectionListener(this, target)); body.addView(target);
        button("Appeler pour réserver · 06 00 00 00 00", () -> external("tel:+33600000000"));
        button("Voir les chambres sur Booking", () -> external("https://www.booking.com/hotel/fr/maison-rosalie.fr.html"));
    }

    /**
     * The suite chosen in rooms(), one-based. RoomSelectionListener sets it before calendar() runs.
     */
    int room;
    /**
     * Each reply replaces the list, and a reply for a suite no longer chosen is dropped, so quick
     * changes never mix two calendars.
     */
    void calendar(LinearLayout target) {
        // The requested suite is captured so the reply can be compared with the suite chosen when
        // it arrives.
        int asked = room;
        // Calls rooms/1 to rooms/4 and lists each day as its French date followed by Libre or
        // Réservé.
        request("rooms/" + room, null, data -> { if (asked != room) return; target.removeAllViews(); JSONArray days = data.optJSONArray("days");
            for (int index = 0; index < days.length(); index++) { JSONObject day = days.optJSONObject(index); target.addView(text(date(day.optString("date")) + " · " + (day.optBoolean("free") ? "Libre" : "Réservé"), 15, false)); } });
    }

    /**
     * Tab root listing one button per entry of contenus.json plus fixed links; every sub-page is
     * drawn inline through begin(), so back returns here.
     */
    void more() {
        begin("Le domaine & l’association"); title("L’histoire continue.");
        for (int index = 0; index < content.length(); index++) {
            JSONObject item = content.optJSONObject(index);
            button(item.optString("title"), () -> { begin(item.optString("title")); title(item.optString("title")); paragraph(item.optString("text"));
                // Only the entry with id "mecenat" gets the extra download and contact buttons.
                if (item.optString("id").equals("mecenat")) { button("Télécharger le dossier de mécénat", () -> external(BASE + "/documents/dossier-mecenat-dorbevio-epierre.pdf")); button("Contacter l’association", () -> external("mailto:contact@domaine-patrimoine.example")); } });
        }
        button("Notre chaîne YouTube", () -> external("https://www.youtube.com/@PatrimoineExemple"));
        // The address page offers a geo: link whose query is the postal address, for a map app to
        // resolve.
        button("Nous trouver", () -> { begin("Nous trouver"); title("Rendez-vous à Cerdon."); paragraph("12 chemin des Vignes\n01450 Cerdon\n\nPropriétaire : M. Jean Dupont\nPrésidente : Mme Marie Martin"); button("Ouvrir l’itinéraire", () -> external("geo:0,0?q=12+chemin+des+Vignes+01450+Cerdon")); button("Écrire à l’association", () -> external("mailto:contact@domaine-patrimoine.example")); });
        button("À propos & confidentialité", () -> { begin("À propos"); title("Dorbevio d’Épierre"); paragraph("Version 1.0.2\n\nApplication gratuite de découverte du domaine et de la vie associative.\n\nLes actualités et comptes sont communs au site domaine-patrimoine.example. Un accès Internet est nécessaire pour les actualités et les échanges. Les étapes de visite sont incluses dans l’application.\n\nAucun accès à votre appareil photo, vos contacts ou votre position n’est demandé. La session de connexion est conservée dans l’espace privé de l’application et peut être effacée par déconnexion. Les noms, adresses e-mail et messages envoyés sont enregistrés sur le service de l’association. Les échanges privés sont accessibles à leur auteur et à leur destinataire.\n\nPour demander une correction ou la suppression d’un compte, écrivez à l’association.\n\nPhotographies et textes du parcours : crédits conservés dans les pages originales."); button("Contacter l’association", () -> external("mailto:contact@domaine-patrimoine.example")); });
    }

    /**
     * Adds a bold label and then an input; the field is single-line unless the input type includes
     * TYPE_TEXT_FLAG_MULTI_LINE.
     */
    EditText field(LinearLayout parent, String label, String value, int type) { parent.addView(text(label, 14, true)); EditText input = new EditText(this); input.setText(value); input.setTextColor(INK); input.setTextSize(16); input.setInputType(type); input.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0); input.setPadding(dp(10),dp(8),dp(10),dp(8)); parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return input; }
    /**
     * Adds a bold label and a dropdown of the given options; returned so callers can set the
     * selection or a listener.
     */
    Spinner spinner(LinearLayout parent, String label, String[] options) { parent.addView(text(label,14,true)); Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options)); parent.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50))); return spinner; }
    /**
     * True only when a member is loaded and their role is admin or presidente.
     */
    boolean staff() { return me != null && Arrays.asList("admin", "presidente").contains(me.optString("role")); }
    /**
     * Maps role codes to French titles; "membre" and any unknown code both give "Membre".
     */
    String roleName(String role) { switch (role) { case "admin": return "Administrateur"; case "presidente": return "Présidente"; case "vice-president": return "Vice-président"; case "tresorier": return "Trésorier"; case "secretaire": return "Secrétaire"; default: return "Membre"; } }
    /**
     * Role badge: gold for admin and presidente, silver, bronze and copper for the three officer
     * roles, black for the rest.
     */
    void badge(LinearLayout parent, String role) { TextView badge=text(roleName(role),13,true); int color=role.equals("admin")||role.equals("presidente")?0xFFD5B04C:role.equals("vice-president")?0xFFC0C0C0:role.equals("tresorier")?0xFFB78042:role.equals("secretaire")?0xFFB87353:Color.BLACK; badge.setTextColor(role.equals("membre")?Color.WHITE:Color.BLACK); badge.setBackground(background(color)); badge.setPadding(dp(12),dp(6),dp(12),dp(6)); parent.addView(badge); }

    /**
     * The signed-in member from the "me" reply, or null when logged out; staff(), workspace() and
     * the message pages read it.
     */
    JSONObject me;
    /**
     * A reply without a member object means no valid session, so the login form is shown. Either
     * page is the Membres tab's root.
     */
    void members() { begin("Espace membres"); title("On se retrouve ici."); paragraph("L’inscription est validée par l’administrateur de l’association."); request("me", null, data -> { me=data.optJSONObject("member"); if (me == null) auth(false); else workspace(); screen = tab; }, message -> { paragraph(message); button("Réessayer", this::members); }); }
    /**
     * One form serves both login and registration; the name field exists only when registering,
     * and the name sent is empty otherwise.
     */
    void auth(boolean register) { begin(register?"Devenir membre":"Connexion"); title(register?"Rejoindre l’association.":"Bienvenue parmi nous."); final EditText nameField = register?field(body,"Votre nom","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS):null; final EditText emailField=field(body,"Adresse e-mail","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); final EditText passwordField=field(body,"Mot de passe"+(register?" (12 caractères minimum)":""),"",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); final TextView status=text("",14,false); body.addView(status); final Button[] action=new Button[1];
        // The 12-character minimum is checked here only when registering; the button is disabled
        // until the reply. A login success reloads members(), which finds the cookie stored by
        // request(); a registration success shows the server's message and re-enables the button.
        // The email is trimmed, the password is not.
        action[0]=button(body,register?"Demander mon accès":"Se connecter", () -> { String password=passwordField.getText().toString(); if(register&&password.length()<12){status.setText("Choisis un mot de passe d’au moins 12 caractères.");return;} action[0].setEnabled(false); request(register?"register":"login", json("name",nameField==null?"":nameField.getText().toString(),"email",emailField.getText().toString().trim(),"password",password), data -> { passwordField.setText(""); if(register){status.setText(data.optString("message"));action[0].setEnabled(true);}else members(); }, message -> { status.setText(message); action[0].setEnabled(true); }); });
        // Switches between the two forms by redrawing with the opposite mode.
        button(register?"J’ai déjà un compte":"Demander un accès membre", () -> auth(!register)); }
    /**
     * Buttons depend on the role: staff also manage news, and only admin validates accounts.
     * Logout posts an empty object, and the stored cookie is removed only once that call succeeds.
     */
    void workspace() { begin("Espace membres"); title("Bonjour, "+me.optString("name")+"."); badge(body,me.optString("role")); button("Annonces & réponses", () -> messages(false)); button("Messages privés", () -> messages(true)); if(staff()) button("Gérer les actualités", this::manageNews); if(me.optString("role").equals("admin")) button("Valider les membres & rôles", this::accounts); button("Se déconnecter", () -> request("logout", json(), data -> { prefs.edit().remove("cookie").apply(); me=null; members(); })); }

    /**
     * Any status other than published or draft is labelled Archivé; each card's Modifier opens the
     * editor with that item.
     */
    void manageNews() { begin("Gestion des actualités"); title("Les nouvelles du Dorbevio."); button("Nouvelle actualité", () -> editNews(null)); request("news/manage",null,data -> { JSONArray list=data.optJSONArray("news"); for(int index=0;index<list.length();index++){ JSONObject item=list.optJSONObject(index); LinearLayout card=card(); card.addView(text(item.optString("status").equals("published")?"Publié":item.optString("status").equals("draft")?"Brouillon":"Archivé",12,true)); card.addView(text(item.optString("title"),25,true)); button(card,"Modifier",()->editNews(item)); }}); }
    /**
     * A null item means a new article, sent with a JSON null id. The date field is not focusable,
     * so only the picker or the clear button change it, and a stored "null" shows as empty. Saving
     * requires a title of at least 3 characters and a non-blank text, then returns to the list.
     */
    void editNews(JSONObject item) { begin("Rédiger une actualité"); title(item==null?"À la une.":"Modifier l’actualité."); EditText title=field(body,"Titre",item==null?"":item.optString("title"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); EditText text=field(body,"Texte",item==null?"":item.optString("body"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); EditText date=field(body,"Date de manifestation (facultatif)",item==null?"":item.optString("event_date","").replace("null",""),InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE|InputType.TYPE_DATETIME_VARIATION_NORMAL); date.setFocusable(false); date.setOnClickListener(v->pickDate(date)); String[] statuses={"draft","published","archived"}; Spinner visibility=spinner(body,"Visibilité",new String[]{"Brouillon","Publié sur le site et l’application","Archivé"}); if(item!=null) visibility.setSelection(Arrays.asList(statuses).indexOf(item.optString("status"))); button("Enregistrer",()->{ if(title.getText().length()<3||text.getText().toString().trim().isEmpty()){toast("Renseigne un titre et un texte."); return;} request("news",json("id",item==null?null:item.optString("id"),"title",title.getText().toString(),"body",text.getText().toString(),"event_date",date.getText().toString(),"status",statuses[visibility.getSelectedItemPosition()]),data->{toast("Actualité enregistrée.");manageNews();}); }); button("Effacer la date",()->date.setText("")); }
    /**
     * Starts from the field's ISO date, or today if it does not parse; DatePickerDialog months
     * count from 0, hence the −1 going in and +1 coming out, and the result is written back as
     * yyyy-MM-dd.
     */
    void pickDate(EditText target) { LocalDate initial; try{initial=LocalDate.parse(target.getText());}catch(Exception error){initial=LocalDate.now();} new DatePickerDialog(this,(picker,year,month,day)->target.setText(LocalDate.of(year,month+1,day).toString()),initial.getYear(),initial.getMonthValue()-1,initial.getDayOfMonth()).show(); }

    /**
     * The admin's own card shows no controls, so the admin cannot change their own role or access
     * here. Saving asks for confirmation, posts id, role and status, then reloads the list.
     */
    void accounts() { begin("Valider les membres"); title("Les membres de l’association."); request("members",null,data -> { JSONArray list=data.optJSONArray("members"); for(int index=0;index<list.length();index++){ JSONObject member=list.optJSONObject(index); LinearLayout card=card(); card.addView(text(member.optString("name"),23,true)); card.addView(text(member.optString("email"),14,false)); badge(card,member.optString("role")); if(member.optString("id").equals(me.optString("id"))) continue; String[] roles={"admin","presidente","vice-president","tresorier","secretaire","membre"}; String[] names=Arrays.stream(roles).map(this::roleName).toArray(String[]::new); Spinner role=spinner(card,"Rôle",names); role.setSelection(Arrays.asList(roles).indexOf(member.optString("role"))); String[] statuses={"pending","approved","suspended"}; Spinner access=spinner(card,"Accès",new String[]{"En attente","Validé","Suspendu"}); access.setSelection(Arrays.asList(statuses).indexOf(member.optString("status"))); button(card,"Enregistrer",()->new AlertDialog.Builder(this).setTitle("Enregistrer l’accès ?").setMessage(member.optString("name")+" : "+names[role.getSelectedItemPosition()]+", "+access.getSelectedItem().toString()+". Vérifie son identité et son adhésion.").setNegativeButton("Annuler",null).setPositiveButton("Enregistrer",(dialog,which)->request("members",json("id",member.optString("id"),"role",roles[role.getSelectedItemPosition()],"status",statuses[access.getSelectedItemPosition()]),saved->{toast("Accès enregistré.");accounts();})).show()); } }); }
    /**
     * Private mode loads the directory first so loadMessages can name the other party;
     * announcement mode lets staff post, then lists messages.
     */
    void messages(boolean privateMode) { begin(privateMode?"Messages privés":"Annonces & réponses"); title(privateMode?"Vos échanges privés.":"La vie des membres."); if(privateMode) request("directory", null, data -> { directory=data.optJSONArray("members"); button("Écrire un message privé", () -> chooseRecipient(directory)); loadMessages(true); }); else { if(staff()) button("Publier une annonce aux membres", () -> compose(null,null,()->messages(false))); loadMessages(false); } }
    /**
     * Keeps two parallel lists, the members other than oneself and their display names, so the
     * dialog's index picks the matching member; with no one else listed, a toast is shown instead.
     */
    void chooseRecipient(JSONArray list) { final ArrayList<JSONObject> members=new ArrayList<>(); ArrayList<String> names=new ArrayList<>(); for(int index=0;index<list.length();index++){ JSONObject member=list.optJSONObject(index); if(!member.optString("id").equals(me.optString("id"))){members.add(member);names.add(member.optString("name")+" · "+roleName(member.optString("role")));}} if(members.isEmpty()){toast("Aucun destinataire disponible pour le moment.");return;} new AlertDialog.Builder(this).setTitle("Destinataire").setItems(names.toArray(new String[0]),(dialog,which)->compose(null,members.get(which).optString("id"),()->messages(true))).show(); }
    /**
     * One reply holds every message. Only top-level ones (null parent_id) of the requested kind
     * (recipient_id set for private) become cards, and replies are found by matching parent_id and
     * then reversed: a list r2, r1, m gives r2, r1 under m, shown as r1, r2. In private mode the
     * other party is the recipient when the member wrote the message and the author otherwise, and
     * that person gets the reply.
     */
    void loadMessages(boolean privateMode) { request("messages",null,data -> { JSONArray list=data.optJSONArray("messages"); int shown=0; for(int index=0;index<list.length();index++){ JSONObject message=list.optJSONObject(index); boolean privateMessage=!message.isNull("recipient_id"); if(!message.isNull("parent_id")||privateMessage!=privateMode)continue; shown++; LinearLayout card=card(); if(privateMode){ String other=message.optString("author_id").equals(me.optString("id"))?message.optString("recipient_id"):message.optString("author_id"); String recipient="Votre interlocuteur"; for(int member=0;member<directory.length();member++){JSONObject item=directory.optJSONObject(member); if(item.optString("id").equals(other)){recipient=item.optString("name"); break;}} card.addView(text("Privé avec "+recipient,13,true)); } messageView(card,message); ArrayList<JSONObject> replies=new ArrayList<>(); for(int replyIndex=0;replyIndex<list.length();replyIndex++){JSONObject reply=list.optJSONObject(replyIndex); if(reply.optString("parent_id").equals(message.optString("id"))) replies.add(reply);} Collections.reverse(replies); for(JSONObject reply:replies){card.addView(text("↳ Réponse",12,true));messageView(card,reply);} String recipient=privateMode?(message.optString("author_id").equals(me.optString("id"))?message.optString("recipient_id"):message.optString("author_id")):null; button(card,"Répondre",()->compose(message.optString("id"),recipient,()->messages(privateMode))); } if(shown==0) paragraph(privateMode?"Aucun échange privé pour le moment.":"Aucune annonce pour le moment."); }); }
    /**
     * Draws one message: author, role badge, date and a selectable body.
     */
    void messageView(LinearLayout parent, JSONObject message) { parent.addView(text(message.optString("author_name"),19,true)); badge(parent,message.optString("author_role")); parent.addView(text(date(message.optString("created_at")),11,false)); TextView body=text(message.optString("body"),16,false); body.setPadding(0,dp(10),0,dp(16)); body.setTextIsSelectable(true); parent.addView(body); }
    /**
     * The Envoyer listener is set in the show listener so the dialog stays open on invalid input;
     * the trimmed text must have 1 to 4000 characters. Null parent and recipient are sent as JSON
     * null, which makes an announcement; success dismisses and runs after to reload, and failure
     * re-enables the button.
     */
    void compose(String parent, String recipient, Runnable after) { LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(12),dp(20),dp(12)); EditText input=field(content,"Votre message","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(4); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(parent==null?(recipient==null?"Annonce aux membres":"Message privé"):"Répondre").setView(content).setNegativeButton("Annuler",null).setPositiveButton("Envoyer",null).create(); dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String value=input.getText().toString().trim(); if(value.isEmpty()||value.length()>4000){toast("Écris un message de 1 à 4 000 caractères.");return;} dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); request("messages",json("body",value,"parent_id",parent,"recipient_id",recipient),data->{dialog.dismiss();after.run();},error->{toast(error);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);});})); dialog.show(); }

    /**
     * A sub-page returns to its tab's root, a tab root other than Accueil returns to Accueil, and
     * only Accueil lets the system handle back.
     */
    @Override public void onBackPressed() { if(!screen.equals(tab)){select(tab);return;} if(!tab.equals("Accueil")){select("Accueil");return;} super.onBackPressed(); }
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putString("tab",tab); super.onSaveInstanceState(saved); }
    /**
     * Pausing stops speech and pauses the WebView; resuming restarts only the WebView.
     */
    @Override protected void onPause() { super.onPause(); if(voice!=null) voice.stop(); if(web!=null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if(web!=null) web.onResume(); }
    /**
     * The generation bump makes callbacks already posted skip their work, and shutdownNow
     * interrupts running requests and drops queued ones.
     */
    @Override protected void onDestroy() { generation++; if(voice!=null){voice.stop();voice.shutdown();} if(web!=null)web.destroy(); io.shutdownNow(); super.onDestroy(); }
}
