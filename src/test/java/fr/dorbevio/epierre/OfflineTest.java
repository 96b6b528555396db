/*
 * Checks what MainActivity does without a server: navigation and back handling, including after
 * recreation, the visit's pins and step pages loaded from assets, text-to-speech, the room and
 * association screens, and the filtering of links that would leave the app. Launches are read
 * through opened() and speech through ShadowTextToSpeech. The WebView's client is driven directly,
 * since the shadowed WebView only records what it is asked to load.
 */
package fr.dorbevio.epierre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no API: navigation, the visit, speech, the association pages and the links that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    /**
     * Returns the client's shouldOverrideUrlLoading answer for a GET with a gesture: false lets
     * the WebView load the URL, true means the app handled or refused it; mainFrame tells
     * top-level navigation from a subframe.
     */
    boolean link(String url, boolean mainFrame) {
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        return client.shouldOverrideUrlLoading(app.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void startsAndNavigates() {
        assertEquals("ACCUEIL", app.heading.getText().toString());
        click("Commencer la visite"); assertEquals("Visite", app.tab);
        click("1 · "); assertEquals("L’entrée du domaine", app.screen);
        // Back from a step returns to its tab, after which screen and tab are equal again.
        app.onBackPressed(); assertEquals("VISITE INTERACTIVE", app.heading.getText().toString()); assertEquals(app.tab, app.screen);
        // recreate() replaces the activity object, so app has to be read again; the tab survives.
        controller.recreate(); app = controller.get(); assertEquals("Visite", app.tab);
        app.onBackPressed(); assertEquals("Accueil", app.tab);
        // Back on the home tab finishes the activity.
        app.onBackPressed(); assertTrue(app.isFinishing());
    }

    @Test public void visitShowsOnePinAndOneButtonPerStep() {
        click("Visite");
        // Each of the 14 steps has a pin whose content description is its number, " : " and a
        // name.
        assertEquals(14, views(view -> view.getContentDescription() != null && view.getContentDescription().toString().matches("\\d+ : .+")).size());
        assertEquals(14, texts("\\d+ · .+").size());
        int[] colours = new int[3]; int index = 0;
        // matches() covers the whole text, so texts("1") finds the pin labelled 1 and not 14; pins
        // 1, 4 and 6 must each have a different fill colour.
        for (String pin : new String[]{"1", "4", "6"}) colours[index++] = ((GradientDrawable) texts(pin).get(0).getBackground()).getColor().getDefaultColor();
        assertTrue(colours[0] != colours[1] && colours[1] != colours[2] && colours[0] != colours[2]);
    }

    @Test public void stepPageLoadsItsAssetAndFiltersLinks() throws Exception {
        click("Visite"); click("4 · ");
        assertEquals("file:///android_asset/visite/04.html", shadowOf(app.web).getLastLoadedUrl());
        // The step page must carry the playVoice element that the injected script works with.
        assertTrue(app.asset("visite/04.html").contains("id=\"playVoice\""));
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, "file:///android_asset/visite/04.html");
        // onPageFinished is called by hand, since nothing renders the page; the app then evaluates
        // a script that hides an element.
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("p.style.display='none'"));
        // Another asset loads inside the WebView (false) and opens nothing.
        assertFalse(link("file:///android_asset/visite/05.html", true)); assertNull(opened());
        // An https link in the main frame is handed to an outside viewer, and the WebView does not
        // load it.
        assertTrue(link("https://example.org/", true)); assertEquals("https://example.org/", opened());
        // Plain http and https in a subframe are both stopped (true) without opening anything.
        assertTrue(link("http://example.org/", true)); assertTrue(link("https://example.org/frame", false)); assertNull(opened());
    }

    @Test public void listenSpeaksTheStepInChunksAndStops() {
        // Marks French as available and fires the init callback, so the app treats the engine as
        // ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE); shadowOf(app.voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click("Visite"); click("2 · "); click("Écouter l’histoire");
        // Step 2 speaks the "speech" field of points at index 1.
        assertEquals(app.points.optJSONObject(1).optString("speech"), shadowOf(app.voice).getLastSpokenText());
        click("Arrêter"); assertTrue(shadowOf(app.voice).isStopped());
        // 1000 copies of "pierre " trimmed give 6999 characters; Android's speech input limit is
        // 4000, so the app splits at most 3900 characters per chunk into two.
        String words = "pierre ".repeat(1000).trim(); app.speak(words);
        // Only the last two utterances belong to this call, since the step was spoken before.
        List<String> chunks = shadowOf(app.voice).getSpokenTextList(); chunks = chunks.subList(chunks.size() - 2, chunks.size());
        assertTrue(chunks.get(0).length() <= TextToSpeech.getMaxSpeechInputLength() - 100 && chunks.get(0).endsWith("pierre"));
        // The first chunk ends on a whole word, and joining both chunks gives back the exact text,
        // so the space at the cut goes to the second chunk.
        assertEquals(words, chunks.get(0) + chunks.get(1));
    }

    @Test public void withoutAFrenchVoiceOnlyTheToastShows() {
        // Without addLanguageAvailability no French voice exists, so nothing is spoken and a toast
        // asks for one.
        shadowOf(app.voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click("Visite"); click("2 · "); click("Écouter l’histoire");
        assertNull(shadowOf(app.voice).getLastSpokenText()); assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Installe ou active une voix française"));
    }

    @Test public void roomsShowNoPhotoWhileNoneArrivesAndOfferTheirLinks() {
        click("Chambres");
        // Both room photos stay GONE, as no photo arrives.
        assertEquals(2, views(view -> view instanceof ImageView && view.getContentDescription().toString().startsWith("Chambre ") && view.getVisibility() == View.GONE).size());
        click("Appeler pour réserver"); assertEquals("tel:+33600000000", opened());
        click("Voir les chambres sur Booking"); assertTrue(opened().startsWith("https://www.booking.com/"));
        Spinner spinner = (Spinner) views(view -> view instanceof Spinner).get(0);
        // app.room counts from 1, so spinner index 1 is room 2.
        spinner.setSelection(1); idle(); assertEquals(2, app.room);
    }

    @Test public void associationPagesOpenTheirLinks() {
        click("Plus");
        // Opens every content page by its title and goes back after each except the last, which
        // stays open for the link clicks below.
        for (int index = 0; index < app.content.length(); index++) { String title = app.content.optJSONObject(index).optString("title"); click(title); assertEquals(title, app.screen); if (index < app.content.length() - 1) app.onBackPressed(); }
        // The file lies on the association's server: external() lets it leave only over https, not over the tests' http.
        String file = MainActivity.BASE + "/documents/dossier-mecenat-dorbevio-epierre.pdf";
        click("Télécharger le dossier de mécénat"); assertEquals(file.startsWith("https:") ? file : null, opened());
        click("Contacter l’association"); assertEquals("mailto:contact@domaine-patrimoine.example", opened());
        app.onBackPressed(); click("Notre chaîne YouTube"); assertTrue(opened().startsWith("https://www.youtube.com/"));
        // The itinerary opens a geo: URI with a query, leaving the choice of map to the device.
        click("Nous trouver"); click("Ouvrir l’itinéraire"); assertTrue(opened().startsWith("geo:0,0?q="));
        click("Écrire à l’association"); assertTrue(opened().startsWith("mailto:"));
        app.onBackPressed(); click("À propos"); click("Contacter l’association"); assertTrue(opened().startsWith("mailto:"));
    }

    @Test public void externalIgnoresOtherSchemesAndToastsWithoutAViewer() {
        // http, javascript: and text without a scheme are all ignored: nothing is launched.
        app.external("http://example.org/"); app.external("javascript:alert(1)"); app.external("sans schéma"); assertNull(opened());
        // From here Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent; tel: has none, so the app must catch it and show its toast.
        shadowOf(app.getApplication()).checkActivities(true);
        app.external("tel:+33600000000"); assertEquals("Aucune application ne peut ouvrir ce lien.", ShadowToast.getTextOfLatestToast());
    }
}
