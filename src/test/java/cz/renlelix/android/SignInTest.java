/*
 * Starts a fresh MainActivity and checks that it shows the sign-in screen, a real bitmap icon, and
 * the email and password fields. It then taps the sign-in button with no site address entered and
 * expects that field to carry its error.
 */
package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void withoutAccountShowsSignInAndRequiresAddress() {
        Ui ui = new Ui();
        ui.await("Přihlášení");
        ImageView icon = (ImageView) ui.awaitView(view -> view instanceof ImageView, "icon");
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        ui.field("E-mail");
        ui.field("Heslo");
        ui.tap("Přihlásit se");
        assertEquals("Zadejte adresu webu domu.", ui.field("Adresa webu společenství").getError().toString());
    }
}
