/*
 * Drives MainActivity under Robolectric against an in-process ApiServer, covering the home feed
 * and its retry, registration and sign-in, member validation, news management, announcements,
 * private messages and the room calendar. serve() starts the server on BASE's port before AppTest
 * builds the activity, and stop() closes it after each test. Any step that sends a request goes
 * through tap() or await(), which run the main looper until the app's loading view is GONE, so
 * assertions see the answer. Form fields and spinners are addressed by their position in the view
 * tree, and the session lives in app.prefs under "cookie".
 */
package fr.dorbevio.epierre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.ApiServer;

/** The jobs that call the API, against the stand-in of stubs/ on the port that BASE names. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest extends AppTest {
    /**
     * Seeded by ApiServer's constructor as an approved admin, so every test can sign in with them
     * to reach the staff and admin screens.
     */
    static final String ADMIN = "admin@dorbevio.test", PASSWORD = "mot-de-passe-admin";

    /**
     * Taken relative to today so it always falls inside the server's window of today plus the next
     * 13 days; it is the one booked day of room 2.
     */
    static final LocalDate BOOKED = LocalDate.now().plusDays(2);
    ApiServer server;

    @Override void serve() throws Exception {
        // The server reads this file once, in its constructor, so it has to be written before
        // start; room "2" holds BOOKED as its only booked day.
        Path bookings = Files.createTempFile("bookings", ".json"); Files.writeString(bookings, "{\"2\": [\"" + BOOKED + "\"]}");
        // The port comes from BASE, so the app's requests reach this server; launch() calls
        // serve() before building the activity, so the startup requests already find it listening.
        server = ApiServer.start(URI.create(MainActivity.BASE).getPort(), ADMIN, PASSWORD, bookings);
    }
    /**
     * Frees the port, so the next test's serve() can bind the same one.
     */
    @After public void stop() { server.stop(); }

    /** Runs the main looper until the pending calls have answered. */
    void await() throws InterruptedException { for (int tries = 0; tries < 500; tries++) { idle(); if (app.loading.getVisibility() == View.GONE) return; Thread.sleep(10); } fail("Pas de réponse."); }
    /**
     * For actions that send a request; click() alone suits actions that stay local, such as
     * opening a form or a dialog.
     */
    void tap(String text) throws InterruptedException { click(text); await(); }
    /**
     * Counts every EditText under app.root in depth-first order, hidden ones included, so an index
     * depends on the screen's layout order.
     */
    EditText field(int index) { return (EditText) views(view -> view instanceof EditText).get(index); }
    /**
     * A null value skips its field and keeps its text, so a later call can change only the third
     * field while keeping the first two.
     */
    void fill(String... values) { for (int index = 0; index < values.length; index++) if (values[index] != null) field(index).setText(values[index]); }
    Spinner spinner(int index) { return (Spinner) views(view -> view instanceof Spinner).get(index); }
    /**
     * The sign-in form's first two EditTexts take the e-mail and the password.
     */
    void login(String email, String password) throws InterruptedException { tap("Membres"); fill(email, password); tap("Se connecter"); }
    /** Types into the open message dialog and sends. */
    AlertDialog send(String text) throws InterruptedException {
        // Searches the dialog's own view rather than app.root, because the dialog's content is not
        // in the activity's tree; the first EditText there is the message box.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); ((EditText) views(shadowOf(dialog).getView(), view -> view instanceof EditText, new ArrayList<>()).get(0)).setText(text);
        // Returns the dialog so callers can check isShowing(): it stays open when the text is
        // refused and closes after a successful send.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(); return dialog;
    }
    /**
     * Signing out has to clear the stored cookie and bring back the sign-in button.
     */
    void logout() throws InterruptedException { tap("Membres"); tap("Se déconnecter"); assertNull(app.prefs.getString("cookie", null)); assertTrue(shows("Se connecter")); }

    /**
     * The first await lets the startup news request finish; the server starts with no news, so the
     * home shows its waiting text.
     */
    @Test public void homeShowsTheWaitingTextThenTheErrorAndRetry() throws Exception {
        await(); assertTrue(shows("Les prochaines nouvelles et manifestations seront annoncées ici."));
        // With the server stopped, reloading the home fails, so the retry button replaces the
        // waiting text.
        server.stop(); tap("Accueil"); assertTrue(shows("Réessayer")); assertFalse(shows("Les prochaines nouvelles"));
    }

    @Test public void registrationValidationSignInAndWorkspace() throws Exception {
        await(); tap("Membres"); click("Demander un accès membre");
        // "trop-court" has fewer than 12 characters; the refusal shown differs from the server's
        // wording, so it comes from the app's own check.
        fill("Claire Martin", "claire@dorbevio.test", "trop-court"); tap("Demander mon accès"); assertTrue(shows("Choisis un mot de passe d’au moins 12 caractères."));
        fill(null, null, "un-mot-de-passe-solide"); tap("Demander mon accès"); assertTrue(shows("Demande envoyée."));
        // Relies on the form keeping the name and e-mail after a success, so the same address is
        // sent again and the server answers 409.
        fill(null, null, "un-mot-de-passe-solide"); tap("Demander mon accès"); assertTrue(shows("Cette adresse e-mail est déjà inscrite."));
        // A newly registered account is pending, so the server refuses the login with 403 until an
        // admin approves it.
        click("J’ai déjà un compte"); fill("claire@dorbevio.test", "un-mot-de-passe-solide"); tap("Se connecter"); assertTrue(shows("Ton accès attend encore la validation"));

        // The stored cookie is the one from the server's Set-Cookie header on login.
        fill(ADMIN, PASSWORD); tap("Se connecter"); assertTrue(app.prefs.getString("cookie", "").startsWith("dorbevio_session="));
        assertTrue(shows("Bonjour, Administrateur.") && shows("Gérer les actualités"));
        // The screen has one spinner for role and one for access, the two this test sets.
        tap("Valider les membres & rôles"); assertEquals(2, views(view -> view instanceof Spinner).size());
        // click, not tap: saving first opens a confirmation dialog, and the request only leaves
        // when its positive button is pressed.
        spinner(0).setSelection(1); spinner(1).setSelection(1); click("Enregistrer");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Claire Martin : Présidente, Validé."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); await(); assertEquals("Accès enregistré.", ShadowToast.getTextOfLatestToast());
        logout();

        // The new role is a staff role, so it can manage news but cannot validate members, which
        // only the admin role can.
        login("claire@dorbevio.test", "un-mot-de-passe-solide"); assertTrue(shows("Bonjour, Claire Martin.") && shows("Présidente") && shows("Gérer les actualités"));
        assertFalse(shows("Valider les membres")); logout();
        // After signing out from the Membres tab, back returns to the home tab rather than closing
        // the app.
        app.onBackPressed(); assertEquals("Accueil", app.tab);
    }

    @Test public void staffPublishesNewsAndKeepsDraftsOffHome() throws Exception {
        await(); login(ADMIN, PASSWORD); tap("Gérer les actualités"); click("Nouvelle actualité");
        // A two-character title is under the three the server requires; the form stays open, so
        // the next fill reuses it.
        fill("Ab", "La fête des vendanges revient dans la cour du domaine."); click("Enregistrer"); assertEquals("Renseigne un titre et un texte.", ShadowToast.getTextOfLatestToast());
        // The third field is the event date; clicking it opens a DatePickerDialog instead of
        // typing.
        fill("Fête des vendanges"); field(2).performClick();
        // DatePicker months count from zero, so month 8 is written as 09 in the field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog(); picker.updateDate(2027, 8, 18); picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("2027-09-18", field(2).getText().toString());
        // Index 1 of the visibility spinner publishes the item, which is why it later appears on
        // the home.
        spinner(0).setSelection(1); tap("Enregistrer"); assertEquals("Actualité enregistrée.", ShadowToast.getTextOfLatestToast());
        // Clearing the date sends an empty event_date, which the server stores as null.
        click("Nouvelle actualité"); fill("Brouillon du bureau", "À relire avant publication.", "2027-01-02"); click("Effacer la date");
        assertEquals("", field(2).getText().toString()); tap("Enregistrer");
        // The staff list shows drafts and published items side by side with their labels.
        assertTrue(shows("Brouillon") && shows("Brouillon du bureau") && shows("Publié") && shows("Fête des vendanges"));
        // The home fetches only published news, so the draft must be absent while the published
        // item shows its formatted event date.
        tap("Accueil"); assertTrue(shows("Fête des vendanges") && shows("RENDEZ-VOUS · 18 septembre 2027") && shows("Publié le "));
        assertFalse(shows("Brouillon du bureau"));
    }

    @Test public void announcementsTakeRepliesFromMembers() throws Exception {
        // Adds an approved member directly, skipping registration and validation.
        server.add("Paul Girard", "paul@dorbevio.test", "mot-de-passe-de-paul", "membre", "approved");
        await(); login(ADMIN, PASSWORD); tap("Annonces & réponses"); assertTrue(shows("Aucune annonce pour le moment."));
        // A blank text trims to empty and 4001 characters exceed 4000; the app refuses both before
        // sending and keeps the dialog open, and reset() makes sure the second check does not read
        // the first toast.
        click("Publier une annonce aux membres"); for (String text : new String[]{"   ", "x".repeat(4001)}) { assertTrue(send(text).isShowing()); assertEquals("Écris un message de 1 à 4 000 caractères.", ShadowToast.getTextOfLatestToast()); ShadowToast.reset(); }
        assertFalse(send("Assemblée générale samedi à 10 h.").isShowing());
        assertTrue(shows("Assemblée générale samedi à 10 h.")); logout();
        // A member outside the staff roles is not offered the button to publish announcements.
        login("paul@dorbevio.test", "mot-de-passe-de-paul"); tap("Annonces & réponses"); assertFalse(shows("Publier une annonce"));
        // A reply to an announcement has no recipient on the server, so every member sees it, and
        // the admin finds it after signing back in.
        tap("Répondre"); send("J’y serai."); assertTrue(shows("↳ Réponse") && shows("J’y serai.")); logout();
        login(ADMIN, PASSWORD); tap("Annonces & réponses"); assertTrue(shows("Assemblée générale") && shows("↳ Réponse") && shows("J’y serai."));
    }

    @Test public void privateMessagesReachOnlyTheirCounterpart() throws Exception {
        await(); login(ADMIN, PASSWORD); tap("Messages privés"); click("Écrire un message privé");
        // The admin is the only approved member at this point, so there is nobody to write to.
        assertEquals("Aucun destinataire disponible pour le moment.", ShadowToast.getTextOfLatestToast());
        server.add("Paul Girard", "paul@dorbevio.test", "mot-de-passe-de-paul", "membre", "approved"); server.add("Léa Roux", "lea@dorbevio.test", "mot-de-passe-de-lea", "tresorier", "approved");
        // Leaving the tab and coming back makes the screen fetch again, so the two members added
        // meanwhile are offered.
        tap("Membres"); tap("Messages privés"); click("Écrire un message privé");
        // Picks the first recipient offered, the member added first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle(); send("Bonjour Paul, peux-tu ouvrir la grange dimanche ?");
        assertTrue(shows("Privé avec Paul Girard") && shows("Bonjour Paul")); logout();
        login("paul@dorbevio.test", "mot-de-passe-de-paul"); tap("Messages privés"); assertTrue(shows("Privé avec Administrateur") && shows("Bonjour Paul"));
        // The server sends the reply to the other party of the thread, here back to the admin.
        tap("Répondre"); send("Oui, à 9 h."); assertTrue(shows("↳ Réponse") && shows("Oui, à 9 h.")); logout();
        // A third member is neither author nor recipient of the thread, so the server's visibility
        // rule hides both messages.
        login("lea@dorbevio.test", "mot-de-passe-de-lea"); tap("Messages privés"); assertTrue(shows("Aucun échange privé pour le moment.")); assertFalse(shows("Bonjour Paul") || shows("Oui, à 9 h."));
    }

    @Test public void roomCalendarListsTheNextFourteenDays() throws Exception {
        // Room 1 has no bookings, so all 14 days are free.
        await(); tap("Chambres"); assertEquals(1, app.room); assertEquals(14, texts(".+ · Libre").size());
        // Selecting index 1 loads room 2, whose single booked day leaves 13 free lines.
        spinner(0).setSelection(1); idle(); await(); assertEquals(13, texts(".+ · Libre").size());
        // The booked line must be exactly the one for BOOKED, in the app's date format.
        assertEquals(List.of(find(app.date(BOOKED.toString()) + " · Réservé")), texts(".+ · Réservé"));
    }
}
