/*
 * Robolectric tests that drive the resident's write actions through the Ui helper against a test
 * Server: filing requests and defects, voting, browsing account units, saving settings and
 * changing the password. One Server is shared by the class. Tests that change the billing plan or
 * a password start their own Server in try-with-resources, so the shared one keeps its state. Most
 * tests sign in through eva, tap controls by their visible Czech labels and check outcomes with
 * toastAfter, which compares Robolectric's count of shown toasts before and after an action.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J12–J17: requests, defects, polls, account with units, settings and password, as a resident. */
@RunWith(RobolectricTestRunner.class)
public class ResidentActionsTest {
    /** A 1×1 PNG, the photo the picker hands back. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Shared by every test in the class: created in start before the first test and closed in stop
     * after the last.
     */
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    /**
     * Files a new request with a photo, opens its attachment, replies to an existing request, then
     * closes that request and checks that the thread becomes read-only.
     */
    @Test public void requestWithPhotoReplyAndClose() throws IOException {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("Požadavky na výbor");
        ui.await("Hlučná ventilace v suterénu");
        ui.tap("Nový požadavek");
        ui.type("Zpráva", "Z kohoutku na chodbě kape voda.");
        ui.tap("Odeslat požadavek");
        // The first submit has a message but no subject, so it must fail with the field error and
        // send nothing.
        assertEquals("Vyplňte povinné pole.", ui.field("Předmět").getError().toString());
        ui.type("Předmět", "Kapající kohoutek");
        attachPhoto(ui, "kohoutek.png");
        assertEquals("Požadavek byl odeslán.", toastAfter(() -> ui.tap("Odeslat požadavek")));
        ui.await("Moje požadavky");
        ui.tap("Kapající kohoutek");
        ui.await("Z kohoutku na chodbě kape voda.");
        // Tapping the attachment name opens the file viewer, recognised by its "Uložit soubor"
        // action; the two Zpět taps lead back to the request list.
        ui.tap("kohoutek.png");
        ui.await("Uložit soubor");
        ui.tap("Zpět");
        ui.tap("Zpět");
        ui.tap("Hlučná ventilace v suterénu");
        ui.await("Děkujeme, servis je objednaný.");
        ui.type("Zpráva", "Hluk trvá i po servisu.");
        ui.tap("Odeslat odpověď");
        ui.await("Hluk trvá i po servisu.");
        List<String> thread = ui.texts();
        // Checks the thread order: original message, then committee reply, then the new answer.
        // The list's string form is the failure message.
        assertTrue(thread.toString(), thread.indexOf("Ventilace v suterénu je v noci velmi hlučná.")
                < thread.indexOf("Děkujeme, servis je objednaný.")
                && thread.indexOf("Děkujeme, servis je objednaný.") < thread.indexOf("Hluk trvá i po servisu."));
        ui.tap("Uzavřít požadavek");
        ui.press("Potvrdit");
        // After the close is confirmed, the reply controls disappear but the thread text stays.
        // The list row's status label then starts with "Uzavřený · ".
        ui.awaitGone("Odeslat odpověď");
        ui.await("Hluk trvá i po servisu.");
        assertFalse(ui.shows("Odpověď"));
        assertFalse(ui.shows("Uzavřít požadavek"));
        ui.tap("Zpět");
        ui.awaitView(view -> view instanceof TextView label && label.getText().toString().startsWith("Uzavřený · "), "Uzavřený");
    }

    @Test public void defectWithPriorityAndPhotoThenManagersMessage() throws IOException {
        // A private Server, because this test switches the plan to paid and that must not reach
        // tests using the shared server.
        try (Server paid = new Server()) {
            Ui free = eva(paid);
            free.await("O domě");
            // On the free plan, neither the defect shortcut nor the defect list is offered.
            assertFalse(free.shows("Nahlásit závadu") || free.shows("Závady"));
            paid.billing("{\"plan\":\"profi\"}");
            // A fresh Ui is built after the plan change and used without a new signIn, so its
            // screens are created under the paid plan.
            Ui ui = new Ui();
            ui.await("Nahlásit závadu");
            ui.tap("Závady");
            ui.await("Prasklé okno na chodbě");
            ui.tap("Nahlásit závadu");
            // The priority control's label shows the current value, Střední, until Vysoká is
            // picked from the list.
            ui.tap("Priorita  ·  Střední  ▾");
            ui.pick("Vysoká");
            ui.type("Co", "Kape voda ze stropu");
            ui.tap("Odeslat hlášení");
            assertEquals("Uveďte místo závady.", ui.field("Kde").getError().toString());
            ui.type("Kde", "Sklep");
            attachPhoto(ui, "strop.png");
            assertEquals("Závada byla nahlášena.", toastAfter(() -> ui.tap("Odeslat hlášení")));
            ui.tap("Kape voda ze stropu");
            ui.await("Vysoká");
            ui.await("Sklep");
            ui.await("strop.png");
            ui.tap("Zpět");
            ui.tap("Prasklé okno na chodbě");
            // The pre-existing defect shows the manager's message and its location.
            ui.await("Zpráva od správce");
            ui.await("Sklenář je objednaný na příští týden.");
            ui.await("3. patro");
        }
    }

    @Test public void voteWithSignatureAndSmsThenClosedPollResults() {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("Hlasování");
        ui.tap("Rekonstrukce fasády");
        ui.tap("Hlasovací lístek č. 1");
        // Only one of the ballot's questions is answered here, so the review must be refused with
        // a toast until Šedá is also chosen.
        ui.tap("Zdržel se");
        assertEquals("Vyberte odpověď na každou otázku.", toastAfter(() -> ui.tap("Zkontrolovat a odevzdat hlas")));
        ui.tap("Šedá");
        ui.type("Podpis", "Eva Nováková");
        assertEquals("Požadavek na odeslání SMS byl přijat.", toastAfter(() -> ui.tap("Vyžádat SMS")));
        // The SMS code is read from the Server for the account's phone number and typed in before
        // the vote is submitted.
        ui.type("Kód z SMS", server.code("sms", "+420 603 333 333"));
        ui.tap("Zkontrolovat a odevzdat hlas");
        // The confirmation dialog lists each question with its chosen answer as "question:
        // answer".
        assertTrue(message(ui).contains("Jakou barvu fasády preferujete?: Šedá"));
        ui.press("Potvrdit");
        ui.await("Hlas byl odevzdán");
        ui.tap("Zpět");
        ui.await("Odevzdán");
        ui.tap("Zpět");
        ui.tap("Schválení účetní závěrky 2025");
        ui.tap("Výsledky hlasování");
        // Closed-poll results: 3 of 4 ballots gives 75 %. Votes of 2 and 1 out of 3 give 66,7 %
        // and 33,3 %, rounded to one decimal with a Czech decimal comma.
        ui.await("Odevzdáno 3 z 4 hlasovacích lístků.");
        ui.await("3 z 4 lístků");
        ui.await("75 %");
        ui.await("66,7 % · Hlasů: 2");
        ui.await("33,3 % · Hlasů: 1");
        ui.tap("Stáhnout zápis v PDF");
        ui.await("Výsledky hlasování.pdf");
        ui.await("Uložit soubor");
    }

    @Test public void unitsUnitDetailAndUnitDocumentFile() {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("Můj účet");
        ui.await("+420 603 333 333");
        ui.tap("Byt 1.01");
        ui.await("1234/1");
        ui.await("Eva Nováková · 1/1");
        ui.tap("Dokumenty jednotky");
        ui.tap("Kupní smlouva");
        ui.await("Kopie kupní smlouvy k bytu 1.01.");
        ui.tap("smlouva.pdf");
        // "1 / 2" is the viewer's page counter for the two-page contract PDF.
        ui.await("1 / 2");
        ui.await("Uložit soubor");
    }

    @Test public void settingsAreSavedAndShownAgain() {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("Můj účet");
        // Each pair is the section to open and the label of the switch inside it.
        for (String[] setting : new String[][]{{"Viditelnost v adresáři", "Zobrazovat v adresáři"},
                {"E-mailová oznámení", "Dokumenty"}, {"Online hlasování", "Hlasovat online"}}) {
            ui.tap(setting[0]);
            // Reads the current state first, so the test does not depend on the server's starting
            // value. The tap flips it, the save is confirmed, and reopening the section must show
            // the opposite value.
            boolean before = toggle(ui, setting[1]).isChecked();
            ui.tap(setting[1]);
            assertEquals("Nastavení uloženo.", toastAfter(() -> ui.tap("Uložit nastavení")));
            ui.tap("Zpět");
            ui.tap(setting[0]);
            assertEquals(setting[0], !before, toggle(ui, setting[1]).isChecked());
            ui.tap("Zpět");
        }
    }

    /**
     * Signs in by email code, sets a first password and changes it with a wrong and then a correct
     * current password. The old password must then be rejected.
     */
    @Test public void passwordSetInTheCodeWindowThenChangedEachTimeSigningOut() throws IOException {
        // A private Server, because the account's password is changed for good.
        try (Server own = new Server()) {
            Ui ui = new Ui();
            ui.type("Adresa webu společenství", own.address());
            ui.type("E-mail", "eva@lipova12.cz");
            ui.tap("Přihlásit se e-mailovým kódem");
            ui.type("Kód z e-mailu", own.code("mail", "eva@lipova12.cz"));
            ui.tap("Přihlásit se");
            openPassword(ui);
            // The account signed in by code has no password yet, so no current-password field is
            // asked for.
            assertFalse(ui.shows("Současné heslo"));
            ui.type("Nové heslo", "nastavene-11");
            ui.type("Zopakujte nové heslo", "nastavene-11");
            // Saving the password ends the session, so the test signs in again with the new
            // password.
            assertEquals("Heslo bylo uloženo. Přihlaste se znovu.", toastAfter(() -> ui.tap("Nastavit heslo")));
            ui.signIn(own, "eva@lipova12.cz", "nastavene-11");
            openPassword(ui);
            ui.type("Současné heslo", "spatne-heslo");
            ui.type("Nové heslo", "zmenene-22");
            ui.type("Zopakujte nové heslo", "zmenene-22");
            ui.tap("Změnit heslo");
            // A wrong current password shows an error and changes nothing; the correct one then
            // succeeds and returns to the sign-in screen.
            assertEquals("Současné heslo není správné.", ui.error());
            ui.type("Současné heslo", "nastavene-11");
            assertEquals("Heslo bylo uloženo. Přihlaste se znovu.", toastAfter(() -> ui.tap("Změnit heslo")));
            ui.await("Přihlášení");
            ui.type("Adresa webu společenství", own.address());
            ui.type("E-mail", "eva@lipova12.cz");
            ui.type("Heslo", "nastavene-11");
            ui.tap("Přihlásit se");
            // The first password no longer works after the change; only the second one signs in.
            assertEquals("Nesprávný e-mail nebo heslo.", ui.error());
            ui.signIn(own, "eva@lipova12.cz", "zmenene-22");
        }
    }

    /**
     * Opens the password screen from the Další menu through the account page.
     */
    static void openPassword(Ui ui) {
        ui.tap("Další");
        ui.tap("Můj účet");
        ui.tap("Heslo");
    }

    /**
     * Creates a new Ui and signs in with the seeded resident account used by most tests.
     */
    static Ui eva(Server server) {
        Ui ui = new Ui();
        ui.signIn(server, "eva@lipova12.cz", "eva12345");
        return ui;
    }

    /** Answers the photo picker with a PNG served by the app's own FileProvider. */
    static void attachPhoto(Ui ui, String name) throws IOException {
        // The picker is answered with the decoded PNG bytes under the given name. The helper waits
        // until that name is listed among the attachments.
        ui.tap("Přidat fotografie");
        ui.answerPicker(name, Base64.getDecoder().decode(PNG));
        ui.await(name);
    }

    /** The text of the toast that the action shows, waiting for it. */
    static String toastAfter(Runnable action) {
        // Notes the toast count, runs the action, then polls until the count rises. The poll is
        // bounded at 1000 rounds of Ui.sleep, so a missing toast fails with "No toast" instead of
        // hanging.
        int before = ShadowToast.shownToastCount();
        action.run();
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == before; i++) {
            Ui.toast();
            Ui.sleep();
        }
        assertTrue("No toast", ShadowToast.shownToastCount() > before);
        return Ui.toast();
    }


    /**
     * Waits for a Switch whose own text equals the label. The cast holds because the predicate
     * matches only Switch views.
     */
    static Switch toggle(Ui ui, String text) {
        return (Switch) ui.awaitView(view -> view instanceof Switch toggle && toggle.getText().toString().equals(text), text);
    }

    /**
     * Reads the body text of the currently shown dialog from the platform's standard message view.
     */
    static String message(Ui ui) {
        return ((TextView) ui.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
