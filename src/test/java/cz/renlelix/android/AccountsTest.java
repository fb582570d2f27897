/*
 * Drives the sign-in and account screens through Ui in Robolectric, against a local Server that
 * the class starts once and closes at the end. The tests check password sign-in with its field and
 * server errors, sign-in by an e-mailed code with a resend, and adding, switching and logging out
 * accounts. They also check renewal of an expired session and its end once the refresh token is
 * revoked, and restoring or dropping the stored session when a new activity starts. Tokens are
 * read back from the activity's saved session so the server can be asked about them directly.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1–J4: sign-in by password and by e-mail code, several accounts, refresh and expiry, restart. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by every test in the class, so accounts signed in or logged out by one test stay that
     * way on the server for the next.
     */
    static Server server;

    @BeforeClass public static void start() throws IOException {
        server = new Server();
    }

    @AfterClass public static void stop() {
        server.close();
    }

    @Test public void passwordSignInAndItsErrors() {
        Ui ui = new Ui();
        ui.type("Adresa webu společenství", "http://" + server.address());
        ui.type("E-mail", "eva@lipova12.cz");
        ui.type("Heslo", "eva12345");
        ui.tap("Přihlásit se");
        // The app refuses a plain http address with this message before any sign-in is sent.
        assertEquals("Zadejte platnou HTTPS adresu webu společenství.", ui.error());
        ui.type("Adresa webu společenství", server.address());
        ui.type("E-mail", "eva@");
        ui.tap("Přihlásit se");
        // The malformed e-mail shows as an error on the field itself, not on the screen.
        assertEquals("Zadejte platný e-mail.", ui.field("E-mail").getError().toString());
        ui.type("E-mail", "eva@lipova12.cz");
        ui.type("Heslo", "wrong-password");
        ui.tap("Přihlásit se");
        assertEquals("Nesprávný e-mail nebo heslo.", ui.error());
        ui.signIn(server, "eva@lipova12.cz", "eva12345");
        ui.await("Přehled");
    }

    @Test public void codeSignInWithResend() {
        Ui ui = new Ui();
        ui.type("Adresa webu společenství", server.address());
        ui.type("E-mail", "karel@lipova12.cz");
        ui.tap("Přihlásit se e-mailovým kódem");
        ui.await("Zadejte šestimístný kód zaslaný na karel@lipova12.cz.");
        // Reads the first code only to consume it. The five-digit entry below is then rejected by
        // the field's six-digit rule.
        server.code("mail", "karel@lipova12.cz");
        ui.type("Kód z e-mailu", "12345");
        ui.tap("Přihlásit se");
        assertEquals("Zadejte šest číslic.", ui.field("Kód z e-mailu").getError().toString());
        ui.tap("Poslat kód znovu");
        Ui.awaitToast("Požadavek na odeslání kódu byl přijat.");
        // The code sent after the resend is the one that signs in.
        String code = server.code("mail", "karel@lipova12.cz");
        ui.type("Kód z e-mailu", code);
        ui.tap("Přihlásit se");
        ui.await("SVJ Lipová 12");
    }

    @Test public void accountsSwitchAndLogOutRevokingTheRefreshToken() throws Exception {
        Ui ui = new Ui();
        ui.signIn(server, "eva@lipova12.cz", "eva12345");
        assertTrue(ui.shows("Dokumenty"));
        ui.tap("SVJ Lipová 12");
        ui.tap("Přidat společenství");
        ui.signIn(server, "admin@lipova12.cz", "admin123");
        ui.await("Admin");
        ui.tap("SVJ Lipová 12");
        ui.await("Moje společenství");
        ui.await("eva@lipova12.cz · localhost");
        ui.tap("eva@lipova12.cz · localhost");
        ui.await("Dokumenty");
        assertFalse(ui.shows("Admin"));
        // Keeps the first account's refresh token from before its logout, so the server can be
        // asked afterwards whether it still works.
        String refresh = ui.activity.session.saved().getJSONObject("tokens").getString("refresh");
        ui.tap("SVJ Lipová 12");
        ui.tap("Odhlásit aktuální účet");
        ui.press("Potvrdit");
        ui.await("Admin");
        // Posts the old token to the refresh endpoint without an access token. The answer has to
        // report it as invalid, which shows that the logout revoked it on the server.
        String answer = server.post("/api/v1/auth/refresh", new JSONObject().put("refreshToken", refresh).toString(), null);
        assertTrue(answer, answer.contains("invalid_refresh_token"));
        ui.tap("SVJ Lipová 12");
        ui.await("Moje společenství");
        assertFalse(ui.shows("eva@lipova12.cz · localhost"));
    }

    @Test public void expiredAccessIsRefreshedAndRevokedRefreshEndsTheSession() throws Exception {
        // Uses its own server, built with the argument 1 and closed by try-with-resources, so the
        // shared server's sessions stay untouched.
        try (Server shortLived = new Server(1)) {
            Ui ui = new Ui();
            ui.signIn(shortLived, "eva@lipova12.cz", "eva12345");
            Thread.sleep(1500);
            ui.tap("Dokumenty");
            // The documents still load after the wait, so the app renewed access by itself without
            // a new sign-in.
            ui.await("Stanovy společenství");
            String refresh = ui.activity.session.saved().getJSONObject("tokens").getString("refresh");
            // Revokes the refresh token directly on the server. The app's next renewal must then
            // fail and send the user back to sign-in with the expiry toast.
            shortLived.post("/api/v1/auth/logout", new JSONObject().put("refreshToken", refresh).toString(), null);
            Thread.sleep(1500);
            ui.tap("Články");
            ui.await("Přihlášení");
            Ui.awaitToast("Přihlášení vypršelo. Přihlaste se znovu.");
        }
    }

    @Test public void restartRestoresTheAccountAndDropsUnreadableStorage() throws InterruptedException {
        new Ui().signIn(server, "eva@lipova12.cz", "eva12345");
        Ui again = new Ui();
        again.await("SVJ Lipová 12");
        again.await("Přehled");
        SharedPreferences sessions = RuntimeEnvironment.getApplication().getSharedPreferences("sessions", Context.MODE_PRIVATE);
        // Both activities store the user that "me" answers in the background: let those writes land first.
        for (String last = null; !sessions.getString("encrypted", "").equals(last); Thread.sleep(700)) last = sessions.getString("encrypted", "");
        // The overwrite is committed synchronously. The unreadable value must make the next start
        // show sign-in and remove the key.
        sessions.edit().putString("encrypted", "AAAA.BBBB").commit();
        Ui broken = new Ui();
        broken.await("Přihlášení");
        assertFalse(sessions.contains("encrypted"));
    }
}
