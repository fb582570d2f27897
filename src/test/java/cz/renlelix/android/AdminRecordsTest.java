/*
 * Runs admin journeys through Ui against a Server shared by the class. They cover the admin menu
 * per permission set, the overview counts and activity, tasks with filters, attachments and
 * deletion, and revision checks. They also cover an HTML article published to a group and a
 * recipient, and an event time kept across an edit. The static helpers sign in, switch accounts,
 * read page texts, wait for captioned rows, save forms, pick from selects and date pickers, and
 * attach files. AdminRegisterTest imports these helpers, so changing their waits changes both
 * classes.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J18–J21: admin menu by permissions, overview, operations (tasks, checks), content (articles). */
@RunWith(RobolectricTestRunner.class)
public class AdminRecordsTest {
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    @Test public void menuFollowsPermissionsAndOpensTheAssistant() {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        // The full admin menu in order, including the account header and the admin title shown on
        // the page.
        assertEquals(List.of("SVJ Lipová 12", "Admin", "Domů", "Úkolovník", "Požadavky na výbor", "Správce (domovník)",
                "Nahlášené závady", "Revize", "Provozní deník", "Správa obsahu (web)", "Články", "Události", "Dokumenty",
                "Společenství", "Vzhled webu", "Uživatelé", "Katastr nemovitostí", "Jednotky", "Družstvo",
                "Ankety, hlasování", "Schůze", "Nástroje", "Export uživatelů", "Audit změn", "Administrace",
                "Tarif a předplatné", "Kredit", "Faktury", "Právo na data (export)", "Skupiny oprávnění"), page(ui));
        // A null account makes switchTo add a second account by a new sign-in.
        switchTo(ui, server, null, "vybor@lipova12.cz", "vybor123");
        ui.tap("Admin");
        ui.await("Domů");
        // The second account's menu has only the home, operations requests and content sections.
        assertEquals(List.of("SVJ Lipová 12", "Admin", "Domů", "Úkolovník", "Požadavky na výbor", "Správa obsahu (web)",
                "Články", "Události", "Dokumenty"), page(ui));
        // The assistant button is found by its content description, not by text.
        ui.awaitView(view -> "AI asistent".contentEquals(String.valueOf(view.getContentDescription())), "assistant button")
                .performClick();
        ui.await("AI asistent");
        ui.await("Odeslat zprávu");
    }

    @Test public void overviewShowsCountsAndActivityOpeningTheStaffThread() {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Domů");
        // row matches a caption together with the detail text next to it, so each line checks one
        // overview value.
        row(ui, "Nové závady", "1");
        row(ui, "Nepřečtené požadavky", "1");
        row(ui, "Nejbližší schůze", "Shromáždění vlastníků 2027");
        ui.await("Poslední aktivita");
        ui.tap("Parkování ve dvoře");
        row(ui, "Kategorie", "Parkování");
        ui.await("Karel Dvořák");
        ui.await("Ve dvoře parkují cizí auta.");
        ui.await("Upravit požadavek");
    }

    @Test public void tasksAndRevisionChecks() throws IOException {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Úkolovník");
        ui.tap("Nový úkol");
        ui.tap("Uložit záznam");
        // Saving with an empty title shows the screen error and stays on the form.
        assertEquals("Vyplňte pole „Název“.", ui.error());
        ui.type("Název", "Vyčistit okapy");
        ui.type("Kategorie", "Údržba");
        // Months are passed as on a calendar; date subtracts one for the picker.
        date(ui, "Termín", 2027, 1, 15);
        save(ui, "Uložit záznam");
        row(ui, "Vyčistit okapy", "Nový · Údržba · 15. 1. 2027");
        ui.tap("Filtry");
        choose(ui, "Kategorie", "Údržba");
        ui.tap("Použít filtry");
        // Once a filter is applied, the filter button shows how many filters are active.
        ui.await("Filtry (1)");
        row(ui, "Vyčistit okapy", "Nový · Údržba · 15. 1. 2027");
        assertFalse(ui.shows("Objednat revizi hromosvodu"));
        ui.tap("Vyčistit okapy");
        ui.tap("Upravit záznam");
        choose(ui, "Stav", "Dokončený");
        save(ui, "Uložit záznam");
        // The detail shows the stored status value, while the list row shows its label.
        row(ui, "Stav", "completed");
        ui.tap("Přidat přílohy");
        attach(ui, "okapy.txt");
        ui.tap("Nahrát soubory");
        ui.await("Přílohy");
        ui.await("okapy.txt");
        ui.tap("Odebrat přílohu");
        ui.pick("okapy.txt");
        ui.press("Potvrdit");
        // Removing an attachment asks for the file in a list and for a confirmation before the row
        // disappears.
        ui.awaitGone("okapy.txt");
        ui.tap("Zpět");
        row(ui, "Vyčistit okapy", "Dokončený · Údržba · 15. 1. 2027");
        ui.tap("Vyčistit okapy");
        ui.tap("Smazat záznam");
        ui.press("Potvrdit");
        // Deleting the only task in the filtered list leaves the empty state.
        ui.await("Žádné záznamy");
        ui.tap("Zpět");
        ui.tap("Revize");
        ui.tap("Revize elektroinstalace");
        ui.tap("Kontroly");
        ui.tap("Přidat kontrolu");
        ui.type("Dodavatel", "Revize Novák");
        date(ui, "Provedeno", 2026, 12, 1);
        date(ui, "Platnost do", 2031, 12, 1);
        ui.type("Závěr kontroly", "Bez závad");
        save(ui, "Uložit záznam");
        // The new check is listed by its date of execution.
        ui.tap("1. 12. 2026");
        row(ui, "Dodavatel", "Revize Novák");
        row(ui, "Závěr", "Bez závad");
    }

    @Test public void articleWithHtmlPublishedToAGroupAndARecipient() {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Články");
        ui.tap("Nový článek");
        ui.type("Název", "Jarní úklid dvora");
        ui.type("Perex", "Sraz v sobotu.");
        ui.tap("Text ve formátu HTML");
        ui.type("Text (HTML)", "<p>Přineste <b>rukavice</b>.</p>");
        save(ui, "Uložit záznam");
        ui.tap("Jarní úklid dvora");
        // The detail shows the HTML text with its tags stripped.
        row(ui, "Text", "Přineste rukavice.");
        row(ui, "Zveřejněno", "Ne");
        ui.tap("Zveřejnění a oznámení");
        ui.tap("Skupiny (0)");
        ui.pick("Vlastníci");
        ui.press("Hotovo");
        ui.tap("Přidat příjemce");
        Ui.tapInDialog("Petr Výborný");
        row(ui, "Petr Výborný", "Klepnutím odeberete");
        ui.tap("Odeslat oznámení příjemcům");
        ui.tap("Uložit zveřejnění");
        ui.press("Potvrdit");
        row(ui, "Zveřejněno", "Ano");
        // The server logs one notice line per recipient: one for the member of the picked group
        // and one for the added recipient.
        server.awaitLine(Pattern.compile("^notice to eva@lipova12\\.cz: Jarní úklid dvora$"));
        server.awaitLine(Pattern.compile("^notice to vybor@lipova12\\.cz: Jarní úklid dvora$"));
        ui.tap("Upravit záznam");
        ui.type("Text (HTML)", "<p>Přineste <b>rukavice</b> a pytle.</p>");
        save(ui, "Uložit záznam");
        switchTo(ui, server, null, "eva@lipova12.cz", "eva12345");
        ui.tap("Články");
        ui.tap("Jarní úklid dvora");
        // The resident sees the edited text, so an edit made after publishing reaches the
        // published article.
        ui.await("Přineste rukavice a pytle.");
        switchTo(ui, server, "admin@lipova12.cz · localhost", null, null);
        ui.tap("Admin");
        ui.tap("Články");
        ui.tap("Jarní úklid dvora");
        ui.tap("Smazat záznam");
        ui.press("Potvrdit");
        // After deletion the list shows another article and no longer the deleted one.
        ui.await("Výměna výtahu");
        assertFalse(ui.shows("Jarní úklid dvora"));
    }

    @Test public void eventTimeStoredInUtcKeepsItsInstantWhenConfirmed() throws Exception {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        String access = ui.activity.session.saved().getJSONObject("tokens").getString("access");
        // Sets the event start through the API with the admin's access token and the PATCH method,
        // as a UTC instant late in the evening.
        server.post("/api/v1/admin/events/2", "{\"startsAt\":\"2030-01-10T23:30:00Z\"}", access, "PATCH");
        ui.tap("Události");
        ui.tap("Úklid sklepů");
        // The shown time is half past midnight on the next day, so the display zone here is one
        // hour ahead of UTC at that instant.
        row(ui, "Začátek", "11. 1. 2030 · 00:30");
        ui.tap("Upravit záznam");
        ui.tap("Začátek události");
        // Presses the positive button of the current dialog twice, accepting the preset values
        // unchanged. Saving must then keep the same instant.
        ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(ui, "Uložit záznam");
        row(ui, "Začátek", "11. 1. 2030 · 00:30");
    }

    // ---------------------------------------------------------------- helpers shared with AdminRegisterTest

    /** Signs in and opens the admin tab. */
    static Ui admin(Server server, String email, String password) {
        Ui ui = new Ui();
        ui.signIn(server, email, password);
        ui.tap("Admin");
        ui.await("Domů");
        return ui;
    }

    /** From a root screen to the resident overview, then the accounts: switches to a signed-in account or adds one. */
    static void switchTo(Ui ui, Server server, String account, String email, String password) {
        while (ui.shows("Zpět")) ui.tap("Zpět");
        // Pops every screen first, so that the bottom navigation's overview tab leads to the
        // account header.
        ui.tap("Přehled");
        ui.tap("SVJ Lipová 12");
        if (account != null) {
            ui.tap(account);
            ui.await("Přehled");
        } else {
            ui.tap("Přidat společenství");
            ui.signIn(server, email, password);
        }
    }

    /** The texts of the page itself, without the bottom navigation. */
    static List<String> page(Ui ui) {
        List<String> texts = new ArrayList<>();
        // awaitView waits for the first ScrollView, and collect gathers the texts below it into
        // the list.
        Ui.collect(ui.awaitView(view -> view instanceof ScrollView, "page"), texts);
        return texts;
    }

    /** Waits for a row (or captioned value) titled so whose detail line reads the value. */
    static void row(Ui ui, String title, String detail) {
        // The title must be a TextView whose parent holds at least two children, with the second a
        // non-editable TextView carrying the detail. Excluding EditText keeps a form field with
        // the same caption from matching.
        ui.awaitView(view -> view instanceof TextView label && label.getText().toString().equals(title)
                && label.getParent() instanceof ViewGroup group && group.getChildCount() > 1
                && group.getChildAt(1) instanceof TextView value && !(value instanceof EditText)
                && value.getText().toString().equals(detail), title + " · " + detail);
    }

    /** Taps the save button and waits until its screen is left. */
    static void save(Ui ui, String button) {
        ui.tap(button);
        // The button disappearing means the save finished and its screen closed. A failed save
        // leaves the button shown, so the wait times out here.
        ui.awaitGone(button);
    }

    /** Opens a select ("Label  ·  value  ▾") and picks the item. */
    static void choose(Ui ui, String label, String item) {
        select(ui, label);
        ui.pick(item);
    }

    /** Opens a select and answers its choices. */
    static List<String> select(Ui ui, String label) {
        // Selects are buttons labelled with the caption, a separator and the current value, so
        // only the prefix is matched.
        ui.tapStarting(label + "  ·  ");
        List<String> items = new ArrayList<>();
        // The select opens a list dialog, and its items are read from the Robolectric shadow.
        for (CharSequence item : shadowOf(ui.dialog()).getItems()) items.add(item.toString());
        return items;
    }

    static void date(Ui ui, String label, int year, int month, int day) {
        ui.tap(label);
        DatePickerDialog picker = (DatePickerDialog) ui.dialog();
        // DatePicker months count from zero, so calendar month 1 becomes 0.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the picked date reaches the form before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Taps "Přidat soubory" and answers the picker with a small text file of that name. */
    static void attach(Ui ui, String name) throws IOException {
        ui.tap("Přidat soubory");
        ui.answerPicker(name, ("Obsah " + name).getBytes(StandardCharsets.UTF_8));
        // The picked file appears as a row that removes it on tap, which confirms that the picker
        // answer arrived.
        row(ui, name, "Klepnutím odeberete");
    }
}
