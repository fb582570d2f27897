/*
 * Keeps account sessions in memory and saves their JSON snapshots, together with the selected
 * account id, as a single AES-GCM encrypted blob in private shared preferences. The constructor
 * loads or creates the Keystore key, then decrypts the blob and rebuilds each account through
 * SvjApi.Session.restore. The mutating methods change the maps and the selection under the
 * instance lock, then rewrite the whole blob through persist. Both maps are keyed by session id
 * and keep insertion order.
 */
package cz.renlelix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account sessions stored encrypted with an Android Keystore key. */
final class SessionStore {
    /**
     * Changing this alias makes the constructor generate a new key, so the existing blob fails to
     * decrypt and is discarded.
     */
    private static final String ALIAS = "renlelix-session-v1";
    private final SharedPreferences preferences;
    private final SecretKey key;
    /**
     * Live sessions and their snapshots share keys. Insertion order decides which account is
     * selected after the selected one is removed.
     */
    private final Map<String, SvjApi.Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> saved = new LinkedHashMap<>();
    /**
     * Holds "" when nothing is selected. After a restore it can name an id that is missing from
     * sessions, in which case active() returns null.
     */
    private String selected = "";

    SessionStore(Context context) throws Exception {
        preferences = context.getSharedPreferences("sessions", Context.MODE_PRIVATE);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before keys can be looked up.
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
        if (existing == null) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Creates a 256-bit AES key limited to GCM without padding, which matches the
            // AES/GCM/NoPadding transformation used by persist and decrypt.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            existing = generator.generateKey();
        }
        key = existing;
        String encrypted = preferences.getString("encrypted", "");
        if (!encrypted.isEmpty()) {
            try {
                JSONObject payload = decrypt(encrypted);
                for (JSONObject account : Json.rows(Json.array(payload, "accounts"))) {
                    SvjApi.Session session = SvjApi.Session.restore(account, this);
                    sessions.put(session.id(), session);
                    saved.put(session.id(), account);
                }
                // Selected is assigned only after every account has been restored, so any failure
                // leaves it as "".
                selected = Json.text(payload, "selected");
            } catch (Exception ignored) {
                // Unreadable storage is discarded.
                sessions.clear();
                saved.clear();
                // Removes the unreadable blob so later launches do not try to read it again.
                preferences.edit().remove("encrypted").apply();
            }
        }
    }

    synchronized SvjApi.Session active() { return sessions.get(selected); }

    synchronized List<SvjApi.Session> accounts() { return new ArrayList<>(sessions.values()); }

    /** Stores the session and makes it the selected account. */
    void activate(SvjApi.Session session) throws IOException {
        // The snapshot is taken before locking, so session.saved() does not run while the store is
        // held.
        JSONObject snapshot = session.saved();
        synchronized (this) {
            saved.put(session.id(), snapshot);
            sessions.put(session.id(), session);
            selected = session.id();
            persist();
        }
    }

    /** Selects a session that is already stored. */
    synchronized void select(SvjApi.Session session) throws IOException {
        // Compares by identity, so a different Session object with the same id is ignored, as is
        // one that was never stored.
        if (sessions.get(session.id()) != session) return;
        selected = session.id();
        persist();
    }

    void update(SvjApi.Session session) throws IOException {
        JSONObject snapshot = session.saved();
        synchronized (this) {
            if (sessions.get(session.id()) != session) return;
            saved.put(session.id(), snapshot);
            persist();
        }
    }

    synchronized void remove(SvjApi.Session session) throws IOException {
        if (sessions.get(session.id()) != session) return;
        sessions.remove(session.id());
        saved.remove(session.id());
        if (selected.equals(session.id())) {
            // Falls back to the earliest inserted remaining account, or "" when no accounts
            // remain.
            selected = sessions.isEmpty() ? "" : sessions.keySet().iterator().next();
        }
        persist();
    }

    private void persist() throws IOException {
        try {
            JSONObject payload = Json.object("selected", selected, "accounts", new JSONArray(saved.values()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without parameters lets the cipher choose a new IV, which is then
            // stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String data = Base64.encodeToString(
                    cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // Stores the Base64 IV, a dot, then the Base64 ciphertext. Commit is synchronous, so a
            // failed write becomes an IOException.
            if (!preferences.edit().putString("encrypted", iv + "." + data).commit()) {
                throw new IOException();
            }
        } catch (Exception cause) {
            // Every failure is wrapped with a message for the user. The in-memory maps have
            // already changed by this point.
            throw new IOException("Přihlášení se nepodařilo uložit do zabezpečeného úložiště.", cause);
        }
    }

    private JSONObject decrypt(String value) throws Exception {
        // Base64 output never contains a dot, so the first part is the IV. A value with no dot
        // makes parts[1] throw, which the constructor treats as unreadable storage.
        String[] parts = value.split("\\.", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }
}
