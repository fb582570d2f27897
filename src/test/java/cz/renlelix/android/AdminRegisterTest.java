/*
 * Admin journeys for users, units, shares and permission groups, and for defects and tickets,
 * driven through Ui against a Server shared by the class. Every test signs in with
 * AdminRecordsTest.admin and uses its row, save, choose, select, attach and switchTo helpers, so
 * their timing rules apply here as well. Changes made by one test, such as added relations or the
 * billing plan set in the defects test, stay on that server for the other tests in the class.
 */
package cz.renlelix.android;

import static cz.renlelix.android.AdminRecordsTest.admin;
import static cz.renlelix.android.AdminRecordsTest.attach;
import static cz.renlelix.android.AdminRecordsTest.choose;
import static cz.renlelix.android.AdminRecordsTest.row;
import static cz.renlelix.android.AdminRecordsTest.save;
import static cz.renlelix.android.AdminRecordsTest.select;
import static cz.renlelix.android.AdminRecordsTest.switchTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22–J24: users and their relations, the building register and groups, tickets and defects for staff. */
@RunWith(RobolectricTestRunner.class)
public class AdminRegisterTest {
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    /**
     * Takes a new user through edit, internal note, archive and restore, then adds a unit relation
     * whose share is validated.
     */
    @Test public void userEditedNotedArchivedAndGivenAUnit() {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Uživatelé");
        ui.tap("Přidat uživatele");
        ui.type("Jméno", "Ondřej");
        ui.type("Příjmení", "Malý");
        ui.type("E-mail", "ondrej.maly@example.cz");
        save(ui, "Uložit záznam");
        ui.tap("Ondřej Malý");
        row(ui, "E-mail", "ondrej.maly@example.cz");
        ui.tap("Upravit záznam");
        ui.type("Telefon", "+420 777 123 456");
        save(ui, "Uložit záznam");
        row(ui, "Telefon", "+420 777 123 456");
        ui.tap("Upravit interní poznámku");
        ui.type("Poznámka", "Nový vlastník od ledna.");
        save(ui, "Uložit poznámku");
        ui.tap("Upravit interní poznámku");
        // Reopening the note form shows the saved note, which proves it was stored.
        assertEquals("Nový vlastník od ledna.", ui.field("Poznámka").getText().toString());
        ui.tap("Zpět");
        ui.tap("Archivovat uživatele");
        ui.press("Potvrdit");
        // Archiving and restoring both ask for confirmation and flip the archived row between yes
        // and no.
        row(ui, "Archivováno", "Ano");
        ui.tap("Obnovit uživatele");
        ui.press("Potvrdit");
        row(ui, "Archivováno", "Ne");
        ui.tap("Jednotky");
        ui.await("Žádné vazby");
        ui.tap("Přidat vazbu");
        // Picks the unit by its designation in the dialog; the relation then defaults to owner.
        Ui.tapInDialog("1234/3");
        ui.await("Vztah k jednotce  ·  Vlastník  ▾");
        ui.type("Čitatel podílu", "0");
        ui.type("Jmenovatel podílu", "4");
        ui.tap("Uložit vazbu");
        // A zero numerator is refused with a toast, and the form stays open for correction.
        assertEquals("Uveďte kladný čitatel i jmenovatel podílu.", Ui.toast());
        ui.type("Čitatel podílu", "1");
        save(ui, "Uložit vazbu");
        // The unit row shows the relation with the share written as numerator over denominator.
        row(ui, "Byt 2.01", "Vlastník · 1/4");
        ui.tap("Byt 2.01");
        ui.tap("Odebrat vazbu");
        ui.press("Potvrdit");
        ui.await("Žádné vazby");
    }

    @Test public void ownAndAdminAccountsAreKeptAndTenantsNeedNoShare() {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Uživatelé");
        ui.tap("Ing. Jana Správcová");
        ui.await("Upravit záznam");
        // The signed-in admin's own account offers editing but neither archiving nor deletion.
        assertFalse(ui.shows("Archivovat uživatele"));
        assertFalse(ui.shows("Smazat záznam"));
        ui.tap("Zpět");
        ui.tap("Karel Dvořák");
        ui.await("Archivovat uživatele");
        ui.await("Smazat záznam");
        ui.tap("Jednotky");
        row(ui, "Byt 1.02", "Vlastník · 1/1");
        ui.tap("Přidat vazbu");
        Ui.tapInDialog("1234/5");
        // A tenant relation is saved without entering a share, and its row shows no share.
        choose(ui, "Vztah k jednotce", "Nájemník");
        save(ui, "Uložit vazbu");
        row(ui, "Garáž G1", "Nájemník");
    }

    @Test public void unitsSharesAndGroups() throws IOException {
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Jednotky");
        ui.tap("Byt 2.02");
        ui.tap("Vlastníci a nájemníci");
        row(ui, "Tomáš Černý", "Vlastník · 1/1");
        row(ui, "Lucie Procházková", "Nájemník");
        ui.tap("Zpět");
        ui.tap("Upravit záznam");
        // The voting representative select offers an empty choice plus the unit's owner only, not
        // its tenant.
        assertEquals(List.of("Bez výběru", "Tomáš Černý"), select(ui, "Hlasovací zástupce"));
        ui.pick("Tomáš Černý");
        save(ui, "Uložit záznam");
        row(ui, "Zástupce", "Tomáš Černý");
        ui.tap("Dokumenty jednotky");
        ui.tap("Nový dokument");
        ui.type("Název dokumentu", "Předávací protokol");
        // Makes the document available to entitled members, which its detail then shows as
        // published.
        ui.tap("Zpřístupnit oprávněným členům");
        attach(ui, "protokol.txt");
        save(ui, "Uložit záznam");
        ui.tap("Předávací protokol");
        row(ui, "Zveřejněno", "Ano");
        ui.await("Přílohy");
        ui.await("protokol.txt");
        while (ui.shows("Zpět")) ui.tap("Zpět");
        // Back at the admin root after popping every screen, the next section is tapped from the
        // menu.
        ui.tap("Družstvo");
        ui.tap("Podíl 12");
        ui.tap("Podílníci");
        row(ui, "Eva Nováková", "Vlastník · 1/1");
        ui.tap("Zpět");
        ui.tap("Jednotky podílu");
        ui.await("Byt 1.01");
        // The share's unit detail shows the unit designation in the name row.
        row(ui, "Název", "1234/1");
        while (ui.shows("Zpět")) ui.tap("Zpět");
        ui.tap("Skupiny oprávnění");
        ui.tap("Přidat skupinu");
        ui.type("Název skupiny", "Revizní komise");
        ui.tap("Oprávnění (0)");
        ui.pick("Revize");
        ui.pick("Údržba");
        ui.press("Hotovo");
        // The permission button counts the picks made in the multi-select.
        ui.await("Oprávnění (2)");
        save(ui, "Uložit záznam");
        ui.tap("Revizní komise");
        ui.await("Oprávnění");
        // The group detail lists the stored permission keys, not their labels.
        ui.await("revision_edit, maintenance_edit");
    }

    @Test public void defectsAndTicketsForStaff() throws IOException {
        // Sets the billing plan on the shared server before signing in, so the session starts with
        // that plan.
        server.billing("{\"plan\":\"profi\"}");
        Ui ui = admin(server, "admin@lipova12.cz", "admin123");
        ui.tap("Nahlášené závady");
        ui.tap("Filtry");
        choose(ui, "Stav", "Nahlášená");
        ui.tap("Použít filtry");
        ui.await("Filtry (1)");
        ui.await("Nesvítí světlo ve sklepě");
        // The status filter keeps the reported defect and hides the other one.
        assertFalse(ui.shows("Prasklé okno na chodbě"));
        ui.tap("Filtry (1)");
        ui.tap("Zrušit filtry");
        ui.tap("Prasklé okno na chodbě");
        ui.tap("Upravit závadu");
        choose(ui, "Stav", "Vyřešená");
        choose(ui, "Priorita", "Vysoká");
        ui.type("Odpověď správce", "Sklo je vyměněné.");
        // Opens the assignee choice by its exact caption.
        ui.tap("Řešitel · 2");
        Ui.tapInDialog("Ing. Jana Správcová");
        save(ui, "Uložit změny");
        row(ui, "Stav", "Vyřešená");
        row(ui, "Priorita", "Vysoká");
        row(ui, "Odpověď správce", "Sklo je vyměněné.");
        row(ui, "Řešitel", "Ing. Jana Správcová");
        while (ui.shows("Zpět")) ui.tap("Zpět");
        ui.tap("Požadavky na výbor");
        ui.tap("Hlučná ventilace v suterénu");
        ui.await("Interní poznámka");
        ui.await("Objednat servis VZT.");
        ui.tap("Upravit požadavek");
        ui.type("Kategorie", "Parkování");
        save(ui, "Uložit změny");
        row(ui, "Kategorie", "Parkování");
        // Switches to a resident account to see the staff's status, priority and reply on the
        // resident's defect detail.
        switchTo(ui, server, null, "eva@lipova12.cz", "eva12345");
        ui.tap("Závady");
        ui.tap("Prasklé okno na chodbě");
        ui.await("Vyřešená");
        row(ui, "Priorita", "Vysoká");
        ui.await("Zpráva od správce");
        ui.await("Sklo je vyměněné.");
    }
}
