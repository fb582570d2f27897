package cz.renlelix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the default test run: starts the API v1 stand-in, launches MainActivity
 * under Robolectric, signs in when given -Demail and -Dpassword, and writes what it shows to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws IOException {
        try (Server server = new Server()) {
            System.out.println("API v1 stand-in: https://" + server.address() + "/api/v1/");
            Ui ui = new Ui();
            ui.await("Přihlášení");
            screenshot(ui, "sign-in");
            String email = System.getProperty("email", ""), password = System.getProperty("password", "");
            if (email.isEmpty()) return;
            ui.signIn(server, email, password);
            ui.await("Přehled");
            screenshot(ui, "overview");
        }
    }

    static void screenshot(Ui ui, String name) throws IOException {
        View root = ui.root();
        // The bitmap takes the decor view's laid-out size, and the class-level NATIVE graphics
        // mode is what makes draw produce real pixels under Robolectric.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        // An existing folder makes mkdirs return false, which is ignored, and a repeated name
        // overwrites the earlier PNG; the quality 100 has no effect because PNG is lossless.
        folder.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screens/" + name + ".png");
    }
}
