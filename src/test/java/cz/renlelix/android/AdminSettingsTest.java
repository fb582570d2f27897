/*
 * Admin journeys for association data, billing, exports, the audit log, the cadastre and the
 * assistant, driven through Ui against a Server shared by the class. The rename test opens its own
 * server so that the changed name stays out of the other tests. Native graphics mode makes
 * Robolectric encode and draw real bitmaps, which the cover test reads pixel by pixel. The static
 * helpers sign in and open a module, pick a municipality, wait until no spinner shows, match
 * content descriptions, and save a shown file through a document-create intent answered with a
 * temporary file.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J25–J30: association settings, billing, exports, audit log, cadastre and the assistant, as admin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminSettingsTest {
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    /** J25: rename (and its field error), cover upload and removal, theme. Own server: the name changes. */
    @Test public void companyNameCoverAndTheme() throws IOException {
        // The own server is closed by try-with-resources at the end of the test.
        try (Server own = new Server()) {
            Ui ui = admin(own, "Společenství");
            // A name of only spaces counts as empty, so the error shows both on the screen and on
            // the field.
            ui.type("Název domu", "  ");
            ui.tap("Uložit údaje");
            assertEquals("Vyplňte pole „Název domu“.", ui.error());
            assertEquals("Vyplňte pole „Název domu“.", ui.field("Název domu").getError().toString());
            ui.type("Název domu", "SVJ Lipová 12 Brno");
            ui.tap("Uložit údaje");
            Ui.awaitToast("Údaje uloženy.");
            // The session's company object already holds the new name once the toast shows.
            assertEquals("SVJ Lipová 12 Brno", ui.activity.session.company.optString("name"));
            // settle waits until the form has reloaded, so the field shows the stored name.
            settle(ui);
            assertEquals("SVJ Lipová 12 Brno", ui.field("Název domu").getText().toString());

            // A 40 by 30 red PNG, encoded for real under native graphics.
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            ui.tap("Přidat fotografie");
            ui.answerPicker("obalka.png", png.toByteArray());
            ui.await("obalka.png");
            ui.tap("Nahrát fotografii");
            // Matches only a cover image whose bitmap is 40 pixels wide, so a placeholder or an
            // earlier image cannot pass.
            Bitmap drawn = ((BitmapDrawable) ((ImageView) ui.awaitView(view -> view instanceof ImageView image && described(image, "Fotografie domu")
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40, "uploaded cover")).getDrawable()).getBitmap();
            // The centre pixel, at half of 40 and half of 30, must still be red after upload and
            // download.
            assertEquals(Color.RED, drawn.getPixel(20, 15));
            ui.tap("Odebrat fotografii");
            ui.press("Potvrdit");
            settle(ui);
            ui.await("Uložit údaje");
            assertFalse(ui.shows("Odebrat fotografii"));
            // After removal, no image with the cover description remains anywhere under the root.
            assertNull(Ui.find(ui.root(), view -> view instanceof ImageView image && described(image, "Fotografie domu")));

            ui.tap("Zpět");
            ui.tap("Vzhled webu");
            ui.tap("Motiv webu  ·  Světlý  ▾");
            ui.pick("Tmavý");
            ui.tap("Uložit motiv");
            Ui.awaitToast("Motiv uložen.");
            settle(ui);
            ui.tap("Zpět");
            ui.tap("Vzhled webu");
            // Reopening the appearance screen loads the theme from the server, so the dark value
            // was stored.
            ui.await("Motiv webu  ·  Tmavý  ▾");

            ui.tap("Zpět");
            ui.tap("Přehled");
            ui.await("SVJ Lipová 12 Brno");
        }
    }

    /** J26: unpaid plan, no invoices; an invoice set by the billing control appears and its PDF opens. */
    @Test public void billingPlanInvoicesAndPdf() throws IOException {
        Ui ui = admin(server, "Tarif a předplatné");
        ui.await("Tarif");
        ui.await("free");
        // The shared server reports the free plan and shows no paid-until row.
        assertFalse(ui.shows("Zaplaceno do"));
        ui.tap("Zpět");
        ui.tap("Kredit");
        ui.await("0 CZK");
        ui.await("Žádné pohyby kreditu");
        ui.tap("Zpět");
        ui.tap("Faktury");
        ui.await("Žádné faktury");
        // Sets one paid invoice on the server while the list is open. Leaving and reopening the
        // list then loads it.
        server.billing("{\"invoices\":[{\"id\":1,\"invoiceNumber\":\"2026001\",\"total\":990,\"currency\":\"CZK\",\"issuedOn\":\"2026-12-01\",\"status\":\"paid\"}]}");
        ui.tap("Zpět");
        ui.tap("Faktury");
        ui.await("990 CZK");
        ui.tap("Faktura 2026001");
        ui.await("Číslo faktury");
        ui.await("2026001");
        ui.tap("Otevřít PDF");
        // Opening the PDF renders its first page as an image described as page 1 and offers to
        // save the file.
        ui.awaitView(view -> view instanceof ImageView && described(view, "Strana 1"), "PDF page");
        ui.await("Uložit soubor");
    }

    /** J27: the e-mail list over two pages, the units-scope CSV saved through the app, the ZIP export. */
    @Test public void exportsOfUsersEmailsAndData() throws IOException {
        Ui ui = admin(server, "Export uživatelů");
        ui.tap("Seznam e-mailů");
        ui.await("Sdílet seznam");
        // The list is one TextView with one address per line, starting with the admin's address.
        TextView list = (TextView) ui.awaitView(view -> view instanceof TextView text && text.getText().toString().startsWith("admin@lipova12.cz\n"), "e-mail list");
        String[] emails = list.getText().toString().split("\n");
        // Twenty-four lines in total, with the last address coming from the second page, so both
        // pages were joined.
        assertEquals(24, emails.length);
        assertEquals("zuzana.zemanova@example.cz", emails[23]);
        ui.tap("Sdílet seznam");
        // The share goes through a chooser whose EXTRA_INTENT holds the send intent carrying the
        // list text.
        Intent share = shadowOf(ui.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(list.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        ui.tap("Zpět");
        ui.tap("Rozsah  ·  Všichni uživatelé  ▾");
        ui.pick("Jednotky SVJ");
        ui.tap("Exportovat CSV");
        String csv = new String(save(ui), StandardCharsets.UTF_8);
        // The units-scope CSV must hold three resident addresses between semicolons and none of
        // the three excluded ones.
        assertTrue(csv, csv.contains(";eva@lipova12.cz;") && csv.contains(";karel@lipova12.cz;") && csv.contains(";jan.novak@example.cz;"));
        assertFalse(csv, csv.contains("admin@lipova12.cz") || csv.contains("vybor@lipova12.cz") || csv.contains("martin.kucera@example.cz"));

        ui.tap("Zpět");
        ui.tap("Zpět");
        ui.tap("Právo na data (export)");
        ui.await("Export dat domu.zip");
        boolean data = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(save(ui)))) {
            // Walks every entry and records whether any one of them is named data.json.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) data |= entry.getName().equals("data.json");
        }
        assertTrue(data);
    }

    /** J28: a company e-mail changed in the app is the newest audit operation, its detail lists old and new value. */
    @Test public void auditLogShowsAnEditAndItsValues() {
        Ui ui = admin(server, "Společenství");
        ui.type("Kontaktní e-mail", "predseda@lipova12.cz");
        ui.tap("Uložit údaje");
        Ui.awaitToast("Údaje uloženy.");
        ui.tap("Zpět");
        ui.tap("Audit změn");
        // The audit list groups the edit as one operation with a single change.
        ui.tap("Počet změn: 1");
        ui.await("Změny operace");
        // The operation shows the HTTP method and the company path of the edit.
        ui.await("PATCH admin/company");
        ui.await("Původní hodnota");
        ui.await("vybor@lipova12.cz");
        ui.await("Nová hodnota");
        ui.await("predseda@lipova12.cz");
    }

    /** J29: municipality and district picked and saved; completed data request: comparison, pair, unpair, import. */
    @Test public void cadastreSettingsPairingsAndImport() {
        Ui ui = admin(server, "Katastr nemovitostí");
        ui.tap("Část obce · Vybrat");
        // A district cannot be picked before a municipality; the app answers with a toast instead.
        Ui.awaitToast("Nejdřív vyberte obec.");
        ui.tap("Obec · Vybrat");
        ((EditText) Ui.inDialog(view -> view instanceof EditText, "search field")).setText("Brno");
        ui.press("Vyhledat");
        Ui.tapInDialog("Brno");
        ui.await("Obec · Brno");
        ui.tap("Část obce · Vybrat");
        Ui.tapInDialog("Královo Pole");
        ui.tap("Uložit nastavení");
        Ui.awaitToast("Nastavení uloženo.");
        // After saving, both rows show the stored values instead of the picked names.
        ui.await("Obec · 582786");
        ui.await("Část obce · 411591");

        ui.tap("Žádosti z katastru");
        ui.tap("Stav žádosti  ·  Všechny  ▾");
        ui.pick("Dokončeno");
        ui.await("List vlastnictví");
        settle(ui);
        // settle first lets the list finish loading, so exactly one data-update request is
        // counted.
        assertEquals(1, Collections.frequency(ui.texts(), "Aktualizace dat"));
        ui.tap("Aktualizace dat");
        ui.await("Žádost 1");
        ui.tap("Porovnání jednotek");
        ui.await("2/8");
        settle(ui);
        // Two rows in the comparison carry the same local unit name.
        assertEquals(2, Collections.frequency(ui.texts(), "Local Unit"));
        ui.tap("Zpět");

        ui.tap("Párování evidence");
        ui.tap("1234/5");
        ui.tap("Vybrat jednotku");
        Ui.tapInDialog("1234/5");
        ui.tap("Uložit párování");
        // Saving a pairing returns to the pairing list with the units filter.
        ui.await("Párovat  ·  Jednotky  ▾");
        ui.tap("1234/5");
        ui.await("Spárovaná jednotka");
        ui.tap("Zrušit párování jednotky");
        ui.press("Potvrdit");
        ui.await("Párovat  ·  Jednotky  ▾");
        ui.tap("1234/5");
        ui.await("Vybrat jednotku");
        settle(ui);
        // After unpairing, the unit detail offers a pick again and shows no paired unit.
        assertFalse(ui.shows("Spárovaná jednotka"));
        ui.tap("Zpět");
        ui.tap("Zpět");

        ui.tap("Plán importu");
        // The plan lists two changes; after the import it reports none and offers no import
        // button.
        ui.await("Změn: 2");
        ui.tap("Provést import podle plánu");
        ui.press("Potvrdit");
        Ui.awaitToast("Import dokončen.");
        ui.tap("Plán importu");
        ui.await("Žádné změny.");
        settle(ui);
        assertFalse(ui.shows("Provést import podle plánu"));
    }

    /** J29 rules: another municipality clears district and territory, the same one keeps them; no pairing without a pick. */
    @Test public void cadastreLookupsFollowTheMunicipalityAndPairingNeedsAPick() {
        Ui ui = admin(server, "Katastr nemovitostí");
        // Picks one municipality and then another, to check that the second one resets the
        // dependent fields.
        municipality(ui, "Praha");
        municipality(ui, "Brno");
        ui.tapStarting("Katastrální území · ");
        Ui.inDialog(view -> view instanceof TextView text && text.getText().toString().equals("Černá Pole"), "Černá Pole");
        // inDialog waits for the listed territory to appear, and this check requires another
        // territory to be absent from the latest dialog.
        assertNull(Ui.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof TextView text && text.getText().toString().equals("Staré Město")));
        Ui.tapInDialog("Veveří");
        ui.tapStarting("Část obce · ");
        Ui.tapInDialog("Brno-střed");
        // Picking the same municipality again keeps the territory and the district.
        municipality(ui, "Brno");
        ui.await("Katastrální území · Veveří");
        ui.await("Část obce · Brno-střed");
        // Picking another municipality resets both to the unpicked state.
        municipality(ui, "Praha");
        ui.await("Katastrální území · Vybrat");
        ui.await("Část obce · Vybrat");

        ui.tap("Žádosti z katastru");
        ui.tap("Aktualizace dat");
        ui.tap("Párování evidence");
        ui.tap("1234/5");
        ui.tap("Uložit párování");
        // Saving with no register item picked shows a toast and keeps the pick button.
        Ui.awaitToast("Vyberte položku z evidence.");
        ui.await("Vybrat jednotku");
    }

    /** J30: consent, contacts found, a task proposal confirmed (listed in Úkolovník), another rejected, consent revoked. */
    @Test public void assistantConsentContactsAndProposals() {
        Ui ui = new Ui();
        ui.signIn(server, "admin@lipova12.cz", "admin123");
        // Signs in without opening the admin tab and starts the assistant from its button.
        ui.awaitView(view -> described(view, "AI asistent"), "assistant button").performClick();
        ui.type("Zpráva", "Kdo opravuje výtah?");
        ui.tap("Odeslat zprávu");
        // The first message asks for consent in a dialog before anything is sent.
        assertEquals("Povolit zpracování zpráv asistentem?", shadowOf(ui.dialog()).getTitle().toString());
        ui.press("Potvrdit");
        ui.await("Nalezené kontakty");
        ui.await("Výtahy Brno s.r.o.");
        // Only the matching contact is shown, not the other one.
        assertFalse(ui.shows("Havarijní služba"));

        ui.type("Zpráva", "úkol Vyměnit žárovky ve sklepě");
        ui.tap("Odeslat zprávu");
        ui.await("Navrhuji založit úkol „Vyměnit žárovky ve sklepě“.");
        ui.tap("Zkontrolovat a potvrdit");
        ui.press("Potvrdit");
        // Confirming the proposal creates the task, which later shows in the task list.
        ui.await("Úkol „Vyměnit žárovky ve sklepě“ je založený.");
        ui.type("Zpráva", "úkol Umýt okna");
        ui.tap("Odeslat zprávu");
        ui.await("Navrhuji založit úkol „Umýt okna“.");
        ui.tap("Odmítnout návrh");
        ui.await("Návrh jsem zrušil.");
        // A rejected proposal loses its buttons.
        assertFalse(ui.shows("Odmítnout návrh"));

        ui.tap("Nastavení asistenta");
        // The settings dialog states that forwarding is allowed before the consent is revoked.
        assertEquals("Předávání je povolené.", ((TextView) ui.dialog().findViewById(android.R.id.message)).getText().toString());
        ui.press("Odvolat souhlas");
        ui.type("Zpráva", "Kdo uklízí?");
        ui.tap("Odeslat zprávu");
        // After revoking, the next message asks for consent again, and pressing back leaves it
        // unsent.
        assertEquals("Povolit zpracování zpráv asistentem?", shadowOf(ui.dialog()).getTitle().toString());
        ui.press("Zpět");

        ui.tap("Zpět");
        ui.tap("Admin");
        ui.tap("Úkolovník");
        ui.await("Vyměnit žárovky ve sklepě");
        // Only the confirmed proposal became a task.
        assertFalse(ui.shows("Umýt okna"));
    }

    /** Signs in as admin and opens the admin module with the title. */
    static Ui admin(Server on, String module) {
        Ui ui = new Ui();
        ui.signIn(on, "admin@lipova12.cz", "admin123");
        ui.tap("Admin");
        ui.tap(module);
        // Waits for the module's first load, so callers start from a settled screen.
        settle(ui);
        return ui;
    }

    /** Picks the municipality through the lookup dialog's search. */
    static void municipality(Ui ui, String name) {
        // tapStarting matches the button whatever municipality it currently shows.
        ui.tapStarting("Obec · ");
        ((EditText) Ui.inDialog(view -> view instanceof EditText, "search field")).setText(name);
        ui.press("Vyhledat");
        Ui.tapInDialog(name);
        ui.await("Obec · " + name);
    }

    /** Runs the main looper until no spinner shows (loads and submits done), for at most 20 s. */
    static void settle(Ui ui) {
        // The deadline is wall-clock time, 20 000 ms from the first pass.
        long deadline = System.currentTimeMillis() + 20_000;
        do {
            // Each pass runs queued main-thread work first, so a load that has just finished can
            // remove its spinner before the check.
            ShadowLooper.idleMainLooper();
            // Any ProgressBar under the root counts as loading; none means the screen is done.
            if (Ui.find(ui.root(), view -> view instanceof ProgressBar) == null) return;
            // Sleeps between passes so that background requests can answer.
            Ui.sleep();
        } while (System.currentTimeMillis() < deadline);
        // On timeout, the failure lists the screen texts to show where it got stuck.
        fail("Still loading\n" + ui.texts());
    }

    static boolean described(View view, String description) {
        // String.valueOf turns a missing description into the text null, so it never equals a real
        // description.
        return description.equals(String.valueOf(view.getContentDescription()));
    }

    /** Saves the shown file through "Uložit soubor" to a file URI and answers its bytes. */
    static byte[] save(Ui ui) throws IOException {
        ui.tap("Uložit soubor");
        // The save button must start a document-create request that expects a result.
        Intent create = shadowOf(ui.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File target = File.createTempFile("saved", ".bin");
        target.deleteOnExit();
        // Answers that request with a temporary file's URI, so the app writes the file there.
        shadowOf(ui.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Ui.awaitToast("Soubor uložen.");
        // Returns the bytes once the saved toast has shown.
        return Files.readAllBytes(target.toPath());
    }
}
