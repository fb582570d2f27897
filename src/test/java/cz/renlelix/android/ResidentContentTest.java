/*
 * Robolectric tests of what a signed-in resident can read: overview, articles, events, documents,
 * the attachment viewer, contacts and the about page, all against one test Server. Screens are
 * checked through the Ui helper by visible text, by content descriptions and by view-tree helpers
 * that collect tile labels or a row's detail line. For the viewer, the attachment is also fetched
 * straight from the Server over HTTPS with the session's access token. Those bytes must match both
 * the saved file and the stream shared with another app.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5–J11: what a resident reads: overview, articles, events, documents, the attachment viewer, contacts, about. */
@RunWith(RobolectricTestRunner.class)
public class ResidentContentTest {
    /**
     * Shared by all tests here; created before the first test and closed after the last.
     */
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    /**
     * Creates a new Ui and signs in with the seeded resident account.
     */
    static Ui eva(Server on) {
        Ui ui = new Ui();
        ui.signIn(on, "eva@lipova12.cz", "eva12345");
        return ui;
    }

    /**
     * Checks the overview's house card, latest articles, upcoming events and tiles on the free
     * plan, then the full tile set on the paid plan.
     */
    @Test public void overviewShowsHouseLatestContentAndTilesByPlan() throws IOException {
        Ui ui = eva(server);
        ui.await("Brno");
        // The cover photo counts only if it has a decoded bitmap and sits in a FrameLayout that
        // also holds the city label.
        ui.awaitView(view -> view instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable
                && view.getParent() instanceof FrameLayout hero && Ui.find(hero, text -> text instanceof TextView city
                && city.getText().toString().equals("Brno")) != null, "cover photo in the house card with the city");
        ui.await("Nejnovější články");
        ui.await("Výměna výtahu");
        ui.awaitView(view -> "Fotografie článku".contentEquals(String.valueOf(view.getContentDescription())), "article thumbnail");
        ui.await("Nejbližší události");
        ui.await("Úklid sklepů");
        // A past event must not appear among the upcoming ones.
        assertFalse(ui.shows("Kontrola komínů"));
        ui.await("O domě");
        // The free plan yields exactly these three tiles, in screen order.
        assertEquals(List.of("Články", "Události", "O domě"), tiles(ui));
        assertFalse(ui.shows("Nahlásit závadu"));

        // The plan changes on the shared server, so the finally block restores the free plan even
        // if an assertion fails. Later tests then see the usual state.
        server.billing("{\"plan\":\"profi\"}");
        try {
            Ui paid = new Ui();
            paid.await("Nahlásit závadu");
            assertEquals(List.of("Články", "Události", "Dokumenty", "Závady", "Požadavky", "Kontakty", "Hlasování", "O domě"), tiles(paid));
        } finally {
            server.billing("{\"plan\":\"free\"}");
        }
    }

    @Test public void articlesFilterByCategoryAndDetailShowsPhotoTextAndAttachments() {
        Ui ui = eva(server);
        ui.tap("Články");
        ui.await("Vyúčtování služeb 2025");
        // An article with only a title shows "Dostupný pouze nadpis" at the end of its detail
        // line. Neither the row nor any ancestor is clickable.
        assertTrue(detailOf(ui, "Zápis z jednání výboru").endsWith("Dostupný pouze nadpis"));
        assertFalse(clickable(ui.await("Zápis z jednání výboru")));
        // Matched by prefix, because the label also carries the current category and arrow.
        ui.tapStarting("Kategorie");
        ui.pick("Údržba");
        ui.await("Kategorie  ·  Údržba  ▾");
        ui.await("Výměna výtahu");
        assertFalse(ui.shows("Vyúčtování služeb 2025"));
        assertFalse(ui.shows("Zápis z jednání výboru"));
        ui.tap("Výměna výtahu");
        ui.await("Od pondělí se mění výtah.");
        ui.await("Výtah bude mimo provoz od pondělí do pátku. Děkujeme za trpělivost.");
        ui.awaitView(view -> view instanceof ImageView image && "vytah.png".contentEquals(String.valueOf(view.getContentDescription()))
                && image.getDrawable() instanceof BitmapDrawable, "article photo");
        ui.await("Přílohy");
        // The photo shown inline in the article is left out of the attachment list.
        assertFalse("the inline photo is not listed again", ui.shows("vytah.png"));
        ui.tap("harmonogram.pdf");
        ui.await("1 / 3");
        ui.await("Uložit soubor");
    }

    @Test public void eventsSwitchToPastAndOpenDetail() {
        Ui ui = eva(server);
        ui.tap("Události");
        ui.await("Shromáždění vlastníků");
        ui.await("Úklid sklepů");
        assertFalse(ui.shows("Kontrola komínů"));
        // Switching to past events replaces the upcoming list, so the two upcoming events
        // disappear.
        ui.tap("Minulé");
        ui.await("Kontrola komínů");
        assertFalse(ui.shows("Úklid sklepů"));
        assertFalse(ui.shows("Shromáždění vlastníků"));
        ui.tap("Kontrola komínů");
        ui.await("Proběhla kontrola.");
        ui.await("Kominík zkontroloval všechny průduchy.");
    }

    @Test public void documentsSearchCategoryAndDetailWithAttachment() {
        Ui ui = eva(server);
        ui.tap("Dokumenty");
        ui.await("Zápis ze shromáždění 2025");
        EditText search = (EditText) ui.awaitView(view -> view instanceof EditText field
                && "Hledat dokumenty".contentEquals(String.valueOf(field.getHint())), "search field");
        // Upper-case "POJIST" must still find "Pojistná smlouva domu", so the search ignores case
        // and matches part of a title.
        search.setText("POJIST");
        ui.await("Pojistná smlouva domu");
        assertFalse(ui.shows("Stanovy společenství"));
        search.setText("nic takového");
        ui.await("Žádné dokumenty");
        // The search is cleared before the category is chosen, so only the category narrows the
        // list.
        search.setText("");
        ui.tapStarting("Kategorie");
        ui.pick("Stanovy");
        ui.await("Stanovy společenství");
        assertFalse(ui.shows("Pojistná smlouva domu"));
        assertFalse(ui.shows("Zápis ze shromáždění 2025"));
        ui.tap("Stanovy společenství");
        ui.await("Platné znění stanov.");
        ui.await("Stanovy schválené shromážděním.");
        ui.await("Přílohy");
        ui.await("stanovy.pdf");
    }

    /**
     * Opens an image and a three-page PDF in the viewer, pages through it, saves it through the
     * document picker and hands it to another app.
     */
    @Test public void viewerPreviewsImagePagesPdfSavesAndOpensElsewhere() throws Exception {
        Ui ui = eva(server);
        ui.tap("Výměna výtahu");
        View photo = ui.awaitView(view -> "Otevřít fotografii vytah.png".contentEquals(String.valueOf(view.getContentDescription())), "photo");
        photo.performClick();
        ui.awaitView(view -> view instanceof ImageView image && "vytah.png".contentEquals(String.valueOf(view.getContentDescription()))
                && image.getDrawable() instanceof BitmapDrawable, "image preview");
        ui.await("vytah.png");
        ui.await("Uložit soubor");
        ui.tap("Zpět");
        ui.tap("harmonogram.pdf");
        ui.await("1 / 3");
        // On page 1 there is no Předchozí, and on page 3 no Další. The buttons appear only where a
        // page exists.
        assertFalse(ui.shows("Předchozí"));
        ui.tap("Další");
        ui.await("2 / 3");
        ui.tap("Další");
        ui.await("3 / 3");
        assertFalse(ui.shows("Další"));
        ui.tap("Předchozí");
        ui.await("2 / 3");

        // The file is fetched from the Server as reference. Its first four bytes are read as
        // ISO-8859-1, so each byte maps to one character of "%PDF".
        byte[] served = served(ui, "articles/1", "harmonogram.pdf");
        assertEquals("%PDF", new String(served, 0, 4, "ISO-8859-1"));
        ui.tap("Uložit soubor");
        // Saving starts ACTION_CREATE_DOCUMENT with the MIME type and file name. The test answers
        // with a temporary file's URI, waits for the toast and compares the written bytes.
        Intent create = shadowOf(ui.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/pdf", create.getType());
        assertEquals("harmonogram.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = File.createTempFile("saved", ".pdf");
        chosen.deleteOnExit();
        shadowOf(ui.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        Ui.awaitToast("Soubor uložen.");
        assertArrayEquals(served, Files.readAllBytes(chosen.toPath()));

        // Opening elsewhere must pass a content URI with read permission. Reading it through the
        // content resolver yields the same bytes.
        ui.tap("Otevřít v jiné aplikaci");
        Intent view = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = ui.activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(served, input.readAllBytes());
        }
    }

    @Test public void contactsOfferCallAndMail() {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("Adresář kontaktů");
        ui.await("Havarijní služba");
        // A contact's detail line joins phone, email and role with newlines.
        assertEquals("+420 541 000 111\nspravce@example.cz\nSprávce domu, technické dotazy", detailOf(ui, "Ing. Pavel Malý"));
        ui.await("Eva Nováková");
        ui.tap("Ing. Pavel Malý");
        // Tapping a contact opens a dialog titled with its name; each option starts a dial or mail
        // intent. The spaces in the phone number are dropped in the tel URI.
        assertEquals("Ing. Pavel Malý", shadowOf(ui.dialog()).getTitle().toString());
        ui.pick("Zavolat +420 541 000 111");
        assertEquals("tel:+420541000111", shadowOf(ui.activity).getNextStartedActivity().getDataString());
        ui.tap("Ing. Pavel Malý");
        ui.pick("Napsat na spravce@example.cz");
        assertEquals("mailto:spravce@example.cz", shadowOf(ui.activity).getNextStartedActivity().getDataString());
    }

    @Test public void aboutShowsEntitiesContactHoursDescriptionAndWebsite() {
        Ui ui = eva(server);
        ui.tap("Další");
        ui.tap("O společenství");
        ui.await("Společenství vlastníků");
        ui.await("Bytové družstvo");
        // Label and value rows are read with detailOf, whose second child holds the value.
        assertEquals("Společenství vlastníků Lipová 12", detailOf(ui, "Název"));
        assertEquals("Lipová 12, 602 00 Brno, Česká republika", detailOf(ui, "Adresa"));
        assertEquals("12345678", detailOf(ui, "IČO"));
        ui.await("Bytové družstvo Lipová");
        ui.await("87654321");
        ui.await("Krajský soud v Brně, Dr 567");
        ui.await("Kontakt");
        ui.await("Úřední hodiny");
        ui.await("Út 17–19 h ve společenské místnosti");
        ui.await("Popis");
        ui.await("Společenství vlastníků domu Lipová 12 v Brně.");
        ui.tap("vybor@lipova12.cz");
        assertEquals("mailto:vybor@lipova12.cz", shadowOf(ui.activity).getNextStartedActivity().getDataString());
        ui.tap("Otevřít web společenství");
        assertEquals("https://lipova12.example.cz", shadowOf(ui.activity).getNextStartedActivity().getDataString());
    }

    /** Labels of the overview's shortcut tiles: a vertical tile whose first child is the icon. */
    static List<String> tiles(Ui ui) {
        // Walks the whole view tree from the root depth-first, so labels come back in screen
        // order.
        List<String> found = new ArrayList<>();
        collectTiles(ui.root(), found);
        return found;
    }

    /**
     * A label counts only when its parent is a vertical LinearLayout whose first child is an
     * IconView. Every ViewGroup is searched recursively, tiles included.
     */
    private static void collectTiles(View view, List<String> found) {
        if (view instanceof TextView label && view.getParent() instanceof LinearLayout tile
                && tile.getOrientation() == LinearLayout.VERTICAL && tile.getChildAt(0) instanceof IconView) found.add(label.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collectTiles(group.getChildAt(i), found);
    }

    /** The detail line under a row's title. */
    static String detailOf(Ui ui, String title) {
        // Relies on the title's parent holding the detail text as its second child. A missing
        // title fails inside ui.await.
        ViewGroup text = (ViewGroup) ui.await(title).getParent();
        return ((TextView) text.getChildAt(1)).getText().toString();
    }

    static boolean clickable(View view) {
        // Climbs from the view through its ancestors until the parent is no longer a View, so a
        // clickable row container also makes its title count as clickable.
        for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) if (at.isClickable()) return true;
        return false;
    }

    /** The attachment's bytes as the server serves them to the signed-in account. */
    static byte[] served(Ui ui, String item, String name) throws Exception {
        // Takes the access token from the saved session's tokens object.
        String access = ui.activity.session.saved().getJSONObject("tokens").getString("access");
        // Reads the item's data.attachments and fetches the first attachment whose name matches by
        // its id. AssertionError is thrown when none matches.
        JSONArray files = new JSONObject(new String(get(item, access), "UTF-8")).getJSONObject("data").getJSONArray("attachments");
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getString("name").equals(name)) return get(item + "/attachments/" + files.getJSONObject(i).getInt("id"), access);
        }
        throw new AssertionError("No attachment " + name);
    }

    private static byte[] get(String path, String access) throws IOException {
        // Sends an HTTPS GET to the Server's /api/v1/ path with a Bearer header and returns the
        // whole body. A failed connection or error status surfaces as IOException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + server.address() + "/api/v1/" + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + access);
        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        }
    }
}
