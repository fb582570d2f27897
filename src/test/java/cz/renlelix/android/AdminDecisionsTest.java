/*
 * Checks the admin poll and meeting screens through Ui, against one Server shared by the class.
 * One test records a vote on a ballot for a picked holder and sees it counted in the results. The
 * other switches meetings between scopes and uploads an attachment to a past one.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31 polls and J32 meetings for admins (AdminDecisions). */
@RunWith(RobolectricTestRunner.class)
public class AdminDecisionsTest {
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    @Test public void ballotRecordedForItsHolderCountsInResults() {
        Ui ui = admin("Ankety, hlasování");
        ui.tap("Rekonstrukce fasády");
        ui.await("Hlasovací lístek č. 3");
        ui.await("Jan Novák, Marie Svobodová");
        ui.tap("Hlasovací lístek č. 3");
        ui.tap("Ano");
        ui.tap("Šedá");
        ui.type("Podpis", "Jana Správcová");
        ui.tap("Zkontrolovat a odevzdat hlas");
        // Submitting before a holder is picked only shows a toast and keeps the form open.
        assertEquals("Vyberte držitele lístku.", Ui.toast());
        ui.tap("Hlasuje  ·  Vybrat  ▾");
        ui.pick("Marie Svobodová");
        ui.tap("Zkontrolovat a odevzdat hlas");
        ui.press("Potvrdit");
        // After confirming, the app is back on the poll detail with its ballots loaded again.
        ui.await("Hlasovací lístek č. 1");
        assertEquals("Hlas byl zaznamenán.", Ui.toast());
        ui.await("Jan Novák, Marie Svobodová · Odevzdán");
        ui.tap("Výsledky hlasování");
        // One submitted ballot out of four gives the 25 % turnout, and its single vote makes the
        // chosen option 100 %.
        ui.await("1 z 4 lístků");
        ui.await("25 %");
        ui.await("100 % · Hlasů: 1");
    }

    @Test public void meetingsSwitchBetweenUpcomingAndPastAndTakeAnAttachment() throws IOException {
        Ui ui = admin("Schůze");
        ui.await("Shromáždění vlastníků 2027");
        assertTrue(ui.shows("Schůze výboru – leden"));
        // The default scope is upcoming, so the past assembly is absent until the past segment is
        // tapped.
        assertFalse(ui.shows("Shromáždění vlastníků 2026"));
        ui.tap("Minulé");
        ui.await("Shromáždění vlastníků 2026");
        assertFalse(ui.shows("Shromáždění vlastníků 2027"));
        ui.tap("Shromáždění vlastníků 2026");
        ui.await("Společenská místnost");
        ui.await("zapis-2026.pdf");
        ui.tap("Přidat přílohy");
        ui.tap("Přidat soubory");
        ui.answerPicker("prezencni-listina.pdf", "%PDF-1.4\n".getBytes());
        ui.await("prezencni-listina.pdf");
        ui.tap("Nahrát soubory");
        ui.await("zapis-2026.pdf");
        ui.await("prezencni-listina.pdf");
    }

    /**
     * Signs in as admin and opens the module. Unlike AdminRecordsTest.admin, it does not wait for
     * the admin home before tapping.
     */
    private static Ui admin(String module) {
        Ui ui = new Ui();
        ui.signIn(server, "admin@lipova12.cz", "admin123");
        ui.tap("Admin");
        ui.tap(module);
        return ui;
    }
}
