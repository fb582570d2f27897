// Stand-in for the device under Robolectric: installs the AndroidKeyStore stand-in before any
// activity is built.
package device;

import android.app.Application;

import java.security.Security;

public class DeviceApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }
}
