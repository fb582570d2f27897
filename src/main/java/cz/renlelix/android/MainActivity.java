/*
 * Runs every screen of the app inside one Activity: each screen is a Runnable that rebuilds the
 * whole view tree through screen() and fills the returned page column, while a stack of earlier
 * Runnables provides back navigation and a five-tab bar appears for a signed-in account at a tab
 * root. Background work goes through async, or its wrappers load and submit, on a shared executor,
 * and results are delivered on the UI thread only while the activity, the screen token and the
 * active session are unchanged. submit also sets the busy flag, which makes taps, back, open,
 * confirm and pick do nothing until the work ends. Sign-in, account switching, file previews,
 * saving and attachment picking use these helpers, and the last two return through
 * onActivityResult using state parked in pendingExport and pendingAttachment. The remaining
 * package-visible methods are small view builders that produce consistently styled rows, sections,
 * buttons and fields.
 */
package cz.renlelix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Opaque ARGB colours (alpha byte ff) used by the builders below; package visibility lets other
   * classes in this package use the same palette.
   */
  static final int WHITE = 0xffffffff;
  static final int BG = 0xfff4f7fc;
  static final int INK = 0xff14253c;
  static final int MUTED = 0xff546780;
  static final int LINE = 0xffe4eaf3;
  static final int NAVY = 0xff102139;
  static final int BLUE = 0xff245bdb;
  static final int ICE = 0xffeaf1ff;
  /**
   * Input type sets for the type argument of field(); field() detects MULTILINE by its multi-line
   * flag and then leaves single-line mode.
   */
  static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
  static final int MULTILINE = TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
  static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
  static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  private static final String PRIVACY = "https://www.housing-portal.example/zasady.html";
  /**
   * Request codes telling apart the two onActivityResult flows; before launching, each flow parks
   * its context in pendingAttachment or pendingExport.
   */
  private static final int PICK_FILES = 101;
  private static final int SAVE_FILE = 102;
  /**
   * One fixed pool of five threads runs all background work of async(); onDestroy shuts it down.
   */
  final ExecutorService executor = Executors.newFixedThreadPool(5);
  /**
   * Runnables of earlier screens: open pushes the current one, back and onBackPressed pop, root
   * clears. screen() also reads whether it is empty to decide on the back link, the tab bar and
   * the floating assistant button.
   */
  private final Deque<Runnable> stack = new ArrayDeque<>();
  private SessionStore store;
  /**
   * Active account, or null while signed out; async() compares against it so results for an
   * account that is no longer active are dropped.
   */
  SvjApi.Session session;
  private ResidentScreens resident;
  AdminScreens admin;
  /**
   * Runnable that built the visible screen; reload reruns it and open pushes it onto the stack.
   */
  private Runnable current;
  private LinearLayout shell;
  private LinearLayout footer;
  private TextView pageTitle;
  /**
   * Set in onDestroy; every UI-thread callback posted from a worker checks it before touching
   * views.
   */
  private boolean destroyed;
  /**
   * True only while a submit() is running; while set, tap(), open, onBackPressed, confirm and pick
   * do nothing.
   */
  private boolean busy;
  /**
   * Selected bottom-bar index 0 to 4; what 3 and 4 open depends on hasAdmin(), see tab().
   */
  private int tab;
  /**
   * Incremented by every screen() call; async() captures it so results that arrive after the
   * screen was rebuilt are ignored.
   */
  private int token;
  private File pendingExport;
  private AttachmentInput pendingAttachment;

  /**
   * Content is drawn edge to edge behind transparent system bars with dark bar icons, and the
   * insets listener in screen() pads it back into view. The session store is built on a worker
   * thread behind a bare loading screen; if that fails, the retry button recreates the whole
   * activity.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(true);
    // setNavigationBarContrastEnforced exists only from API 29, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
    // resident is created first because AdminScreens receives it in its constructor.
    resident = new ResidentScreens(this);
    admin = new AdminScreens(this, resident);
    // On success the loaded store is kept and restoreActive() builds the first real screen.
    load(screen("housing-portal.example", ""), () -> new SessionStore(this), loaded -> {
      store = loaded;
      restoreActive();
    }, this::recreate);
  }

  @Override protected void onDestroy() {
    // Set before shutdown so callbacks already posted to the UI thread see the flag and skip their
    // view work.
    destroyed = true;
    executor.shutdown();
    super.onDestroy();
  }

  /**
   * Order of back handling: nothing while a submit runs, then pop the screen history, then return
   * a signed-in user from another tab to tab 0; only signed-out users or tab 0 at its root leave
   * the activity.
   */
  @Override public void onBackPressed() {
    if (busy) return;
    if (!stack.isEmpty()) { go(stack.pop()); return; }
    if (session != null && tab != 0) { tab(0); return; }
    super.onBackPressed();
  }

  void open(Runnable screen) {
    if (busy) return;
    // The screen being left is saved so back() or onBackPressed can rebuild it later.
    if (current != null) stack.push(current);
    go(screen);
  }

  /**
   * Unlike onBackPressed this ignores busy and never leaves the activity; with an empty stack it
   * shows tab 0.
   */
  void back() {
    if (!stack.isEmpty()) go(stack.pop());
    else tab(0);
  }

  /**
   * Clearing the history makes screen() show no back link and, when signed in, the tab bar.
   */
  private void root(Runnable screen) {
    stack.clear();
    go(screen);
  }

  private void go(Runnable screen) {
    // Hides the soft keyboard of the focused view before the tree is replaced; skipped for the
    // very first screen, when current is still null.
    if (current != null && getCurrentFocus() != null) {
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
    // current is assigned before run so the new screen is the one reload() reruns, even if the
    // builder triggers a reload itself.
    current = screen;
    screen.run();
  }

  void reload() { if (current != null) go(current); }
  /**
   * Swaps in a screen without pushing the current one, so back skips the replaced screen.
   */
  void replace(Runnable screen) { go(screen); }
  /**
   * Replaces the current screen and also drops the top stack entry. Example: stack [A], current B;
   * replaceBack(C) leaves an empty stack and current C, so back goes to tab 0 rather than to A.
   */
  void replaceBack(Runnable screen) {
    if (!stack.isEmpty()) stack.pop();
    go(screen);
  }

  private void restoreActive() {
    session = store.active();
    // resident.clear() and deletePreviews() run on every account change, so each change starts
    // with an empty previews folder.
    resident.clear();
    deletePreviews();
    // No stored account: the sign-in form becomes the only screen.
    if (session == null) { root(() -> signIn(false, "", "", null)); return; }
    tab(0);
    // Captured so the worker below compares against the account it started for, even if the user
    // switches accounts meanwhile.
    SvjApi.Session loading = session;
    // Refresh the stored user and company in the background; rebuild tabs if admin rights changed.
    executor.execute(() -> {
      try {
        JSONObject me = loading.get("me");
        JSONObject user = Json.child(me, "user");
        // The refresh is discarded when the server reports a different user id than the stored
        // one; e.g. stored id 12 and returned id 15 ends the task without saving anything.
        if (user.optInt("id") != loading.user.optInt("id")) return;
        // Admin rights are read before user is replaced, so comparing with the value after the
        // update shows whether permits() changed.
        boolean admin = loading.permits(AdminScreens.ADMIN_PERMISSIONS);
        loading.user = user;
        loading.updateCompanyName(Json.text(Json.child(me, "company"), "name"));
        store.update(loading);
        if (admin != loading.permits(AdminScreens.ADMIN_PERMISSIONS))
          runOnUiThread(() -> {
            // The tabs are rebuilt only if this account is still active, nothing is running and
            // the user is at a tab root, so an open subscreen is not replaced.
            if (!destroyed && session == loading && !busy && stack.isEmpty()) tab(0);
          });
      } catch (Exception error) {
        // expired() acts only on a session_expired error for the still-active account; any other
        // refresh error is ignored.
        runOnUiThread(() -> {
          if (!destroyed) expired(loading, error);
        });
      }
    });
  }

  void tab(int value) {
    // Stored before root() so navigation(), built inside screen(), highlights the right tab.
    tab = value;
    root(() -> {
      switch (value) {
        case 0 -> resident.home();
        case 1 -> resident.catalog("articles");
        case 2 -> resident.catalog("events");
        // Index mapping: with admin rights 3 is More and 4 is Admin; without them 3 is Documents
        // and 4 (the default) is More.
        case 3 -> { if (hasAdmin()) resident.more(); else resident.catalog("documents"); }
        default -> { if (hasAdmin()) admin.home(); else resident.more(); }
      }
    });
  }

  boolean hasAdmin() {
    return session != null && session.permits(AdminScreens.ADMIN_PERMISSIONS);
  }

  LinearLayout screen(String title, String summary) {
    // Each new screen gets a new token, which makes async() drop work begun for earlier screens.
    token++;
    shell = column();
    shell.setBackgroundColor(BG);
    shell.setFocusableInTouchMode(true);
    // The root pads itself by the system bars and display cutout, and at the bottom by the larger
    // of the bar and the keyboard; e.g. a 48 px bar with an 800 px keyboard gives 800 px, keeping
    // fields above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(shell, (view, insets) -> {
      Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
      view.setPadding(system.left, system.top, system.right,
          Math.max(system.bottom, keyboard));
      return insets;
    });
    setContentView(shell);
    // The focusable root takes focus, so no EditText is focused automatically when the screen
    // appears.
    shell.requestFocus();
    // The view is new, so insets are requested explicitly for the listener above to run.
    ViewCompat.requestApplyInsets(shell);
    FrameLayout content = new FrameLayout(this);
    shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    content.addView(scroll, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FrameLayout centeredFrame = new FrameLayout(this);
    scroll.addView(centeredFrame, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout page = column();
    // The floating assistant button appears only for admins at a tab root; bottom padding grows
    // from 24 to 76 dp so the 52 dp button with its 12 dp margin (64 dp) does not cover the last
    // row.
    boolean showAdminAction = hasAdmin() && stack.isEmpty();
    page.setPadding(dp(18), dp(12), dp(18), dp(showAdminAction ? 76 : 24));
    centeredFrame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    // Keep the page at most 650dp wide on large screens.
    centeredFrame.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> {
      // Example: a 2000 px wide frame at density 2 gives min(2000, 1300) = 1300 px; a 1080 px
      // frame at density 2.625 keeps 1080, since dp(650) is 1706.
      int width = Math.min(right - left, dp(650));
      // Skipping equal widths keeps requestLayout from retriggering this listener endlessly.
      if (width <= 0 || page.getLayoutParams().width == width) return;
      page.getLayoutParams().width = width;
      page.requestLayout();
    });
    // The back link calls onBackPressed, so it obeys the same busy check and stack handling.
    if (!stack.isEmpty()) {
      LinearLayout back = horizontal();
      back.setMinimumHeight(dp(40));
      back.addView(new IconView(this, "back", BLUE), new LinearLayout.LayoutParams(dp(23), dp(23)));
      back.addView(label("Zpět", 15, BLUE, true));
      tap(back, BG, 10, this::onBackPressed);
      page.addView(back, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // Summary text sits above the title as a small caption.
    if (!summary.isEmpty()) caption(page, summary);
    // Kept for updateTitle(); null for untitled screens, which updateTitle() then ignores.
    pageTitle = title.isEmpty() ? null : title(page, title);
    if (showAdminAction) {
      FrameLayout assistant = new FrameLayout(this);
      assistant.addView(new IconView(this, "chat", WHITE),
          new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
      assistant.setContentDescription("AI asistent");
      assistant.setElevation(dp(4));
      tap(assistant, BLUE, 28, () -> open(admin::assistant));
      FrameLayout.LayoutParams floating = new FrameLayout.LayoutParams(
          dp(52), dp(52), Gravity.BOTTOM | Gravity.END);
      floating.setMargins(dp(15), 0, dp(15), dp(12));
      content.addView(assistant, floating);
    }
    // The footer exists on every screen so submit() always has a place for its spinner, even when
    // no tab bar is shown.
    footer = column();
    shell.addView(footer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The tab bar is shown only to a signed-in user at a tab root.
    if (session != null && stack.isEmpty()) navigation();
    return page;
  }

  private void navigation() {
    View line = new View(this);
    line.setBackgroundColor(LINE);
    footer.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    LinearLayout navigation = horizontal();
    navigation.setBackgroundColor(WHITE);
    // Labels and icons must stay in step with each other and with the switch in tab(), which maps
    // the same five indexes to screens.
    String[] labels = hasAdmin() ? new String[]{"Přehled", "Články",
        "Události", "Další", "Admin"} : new String[]{"Přehled", "Články",
        "Události", "Dokumenty", "Další"};
    String[] icons = hasAdmin() ? new String[]{"home", "article", "calendar",
        "more", "admin"} : new String[]{"home", "article", "calendar",
        "document", "more"};
    for (int index = 0; index < labels.length; index++) {
      boolean selected = tab == index;
      LinearLayout column = column();
      column.setGravity(Gravity.CENTER);
      column.setMinimumHeight(dp(63));
      column.setSelected(selected);
      column.setContentDescription(labels[index]);
      int color = selected ? BLUE : MUTED;
      FrameLayout indicator = new FrameLayout(this);
      // The selected tab gets a pale rounded pill behind its icon and blue text; the others use
      // white and the muted colour.
      indicator.setBackground(round(selected ? ICE : WHITE, 14));
      indicator.addView(new IconView(this, icons[index], color),
          new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
      column.addView(indicator, new LinearLayout.LayoutParams(dp(49), dp(30)));
      TextView text = label(labels[index], 11, color, selected);
      text.setGravity(Gravity.CENTER);
      // The column already carries the label as content description, so hiding the text avoids it
      // being read twice.
      text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      column.addView(text);
      // Effectively final copy of the loop index for the lambda.
      int destination = index;
      tap(column, WHITE, 8, () -> tab(destination));
      navigation.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    footer.addView(navigation);
  }

  /**
   * Two modes: with pending null it shows address, e-mail and password and offers password login
   * or an e-mailed code; with pending set it asks for that code. initialApi and initialEmail
   * refill the form when returning from code mode; extra changes only the title.
   */
  private void signIn(boolean extra, String initialApi, String initialEmail, SvjApi.Target pending) {
    LinearLayout page = screen("", "");
    LinearLayout identity = horizontal();
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.svj_icon);
    identity.addView(mark, new LinearLayout.LayoutParams(dp(35), dp(35)));
    TextView name = label("housing-portal.example", 20, NAVY, true);
    name.setPadding(dp(10), 0, 0, 0);
    identity.addView(name);
    page.addView(identity);
    space(page, 16);
    title(page, extra ? "Přidat společenství" : "Přihlášení");
    if (pending != null) {
      paragraph(page, "Zadejte šestimístný kód zaslaný na " + pending.email() + ".");
      LinearLayout section = section(page, "");
      EditText code = field(section, "Kód z e-mailu", "", NUMBER);
      code.setAutofillHints("smsOTPCode");
      // One-element array lets the click lambda refer to the very button it is attached to, so
      // submit() can disable it while working.
      View[] submit = new View[1];
      submit[0] = action(page, "Přihlásit se", () -> {
        // value() trims first; the code must be exactly six ASCII digits.
        if (!value(code).matches("[0-9]{6}")) {
          code.setError("Zadejte šest číslic.");
          return;
        }
        String entered = value(code);
        // After login, restoreActive() reads store.active() again from the store that login was
        // given, and builds the tabs.
        submit(submit[0], () -> SvjApi.login(pending, entered, true, store),
            session -> restoreActive());
      });
      View[] retry = new View[1];
      // The work returns true only to give submit() a value; the toast confirms the request.
      retry[0] = secondary(page, "Poslat kód znovu", () -> submit(retry[0], () -> {
        SvjApi.requestCode(pending);
        return true;
      }, ignored -> toast("Požadavek na odeslání kódu byl přijat.")));
      // Returns to the form with the address and e-mail still filled in.
      secondary(page, "Změnit adresu nebo e-mail", () -> signIn(extra,
          initialApi, initialEmail, null));
      return;
    }
    LinearLayout section = section(page, "");
    EditText api = field(section, "Adresa webu společenství", initialApi,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    api.setHint("např. demo.housing-portal.example");
    EditText email = field(section, "E-mail", initialEmail, EMAIL);
    email.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
    EditText password = field(section, "Heslo", "", PASSWORD);
    password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
    View[] submit = new View[1];
    submit[0] = action(page, "Přihlásit se", () -> {
      if (!signInFields(api, email)) return;
      // The password is read without value(), so leading and trailing spaces stay part of it.
      String secret = password.getText().toString();
      if (secret.isEmpty()) {
        password.setError("Zadejte heslo.");
        return;
      }
      String server = value(api);
      String account = value(email);
      // Both discovery and login run on the worker thread inside submit().
      submit(submit[0], () -> SvjApi.login(SvjApi.discover(server, account), secret, false, store),
          session -> restoreActive());
    });
    View[] code = new View[1];
    code[0] = secondary(page, "Přihlásit se e-mailovým kódem", () -> {
      if (!signInFields(api, email)) return;
      String server = value(api);
      String account = value(email);
      // Discovery and the code request run in the background; on success the form is redrawn in
      // code mode with the target and the entered values.
      submit(code[0], () -> {
        SvjApi.Target target = SvjApi.discover(server, account);
        SvjApi.requestCode(target);
        return target;
      }, target -> signIn(extra, server, account, target));
    });
    secondary(page, "Zásady ochrany osobních údajů", () -> web(PRIVACY));
  }

  private boolean signInFields(EditText api, EditText email) {
    // Checks stop at the first problem, so only one field shows an error at a time.
    if (value(api).isEmpty()) { api.setError("Zadejte adresu webu domu."); return false; }
    if (!Patterns.EMAIL_ADDRESS.matcher(value(email)).matches()) {
      email.setError("Zadejte platný e-mail.");
      return false;
    }
    return true;
  }

  void accounts() {
    LinearLayout page = screen("Moje společenství", "");
    LinearLayout active = section(page, "Přihlášené účty");
    // Each stored account becomes a row; accounts are compared by reference with session to mark
    // the active one, and the others show their host instead.
    for (SvjApi.Session account : store.accounts()) row(active,
        Json.text(account.company, "name"),
        Json.join(" · ", Json.text(account.user, "email"),
            account == session ? "Aktivní" : account.base.host()), "home", () -> {
          // Tapping the active account just goes back; any other is selected in the store and the
          // whole UI is restored for it.
          if (account == session) back();
          else try {
            store.select(account);
            restoreActive();
          } catch (IOException error) {
            // A failed switch is shown in a dialog and the current account stays displayed.
            error(error);
          }
        });
    action(page, "Přidat společenství", () -> open(() -> signIn(true, "", "", null)));
    // The logout button appears only while an account is active, behind a confirmation.
    if (session != null) secondary(page, "Odhlásit aktuální účet",
        () -> confirm("Odhlásit účet?", Json.text(session.user, "email"), this::logout));
  }

  void logout() {
    // Nothing happens when no account is active.
    SvjApi.Session closing = session; if (closing == null) return;
    submit(null, () -> {
      // A failed server logout is rethrown only if the store still has this account active;
      // otherwise the error is swallowed and restoreActive() continues with what the store now
      // holds.
      try { closing.logout(); } catch (IOException error) { if (store.active() == closing) throw error; }
      return true;
    }, done -> restoreActive());
  }

  void deletePreviews() {
    File folder = new File(getCacheDir(), "previews");
    File[] files = folder.listFiles();
    // listFiles returns null when the folder does not exist yet, in which case nothing is deleted.
    if (files != null) for (File file : files) file.delete();
  }

  /**
   * Like Callable, but its name matches its use here; run may throw checked exceptions, which
   * async() passes to failure.
   */
  interface Work<T> { T run() throws Exception; }

  // Results are dropped when the screen or the active session changed in the meantime.
  <T> void async(Work<T> work, Consumer<T> success, Consumer<Exception> failure) {
    // Token and session are captured on the UI thread before the work is queued, and compared
    // again when the result comes back.
    int baseToken = token;
    SvjApi.Session baseSession = session;
    executor.execute(() -> {
      try {
        T value = work.run();
        // Success is delivered only while the activity lives, the same screen is shown and the
        // same account is active.
        runOnUiThread(() -> { if (!destroyed && baseToken == token && baseSession == session) success.accept(value); });
      } catch (Exception error) {
        // expired() is checked before the token, so a session_expired error still resets the UI
        // even when the user has moved on; every other error reaches failure only if the screen is
        // unchanged.
        runOnUiThread(() -> { if (!destroyed && baseSession == session && !expired(baseSession, error) && baseToken == token) failure.accept(error); });
      }
    });
  }

  private boolean expired(SvjApi.Session owner, Exception error) {
    if (owner != null && error instanceof SvjApi.Error api && api.code.equals("session_expired")
        && owner == session) {
      // Clears busy here because, once this returns true, submit()'s own failure callback never
      // runs.
      busy = false;
      restoreActive();
      toast(api.getMessage());
      return true;
    }
    return false;
  }

  <T> void load(LinearLayout page, Work<T> work, Consumer<T> success, Runnable retry) {
    // The spinner is added at the bottom of the page; on success it is removed before success
    // fills the page, on failure it is replaced by the error text and, if retry is not null, a
    // retry button.
    ProgressBar progress = new ProgressBar(this);
    LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(dp(26), dp(26));
    marginParams.setMargins(dp(12), dp(14), dp(12), dp(14));
    marginParams.gravity = Gravity.CENTER_HORIZONTAL;
    page.addView(progress, marginParams);
    async(work, value -> { page.removeView(progress); success.accept(value); }, error -> {
      page.removeView(progress);
      paragraph(page, message(error));
      if (retry != null) secondary(page, "Zkusit znovu", retry);
    });
  }

  <T> void submit(View trigger, Work<T> work, Consumer<T> success) {
    // Only one submit runs at a time; calls made while busy do nothing.
    if (busy) return;
    busy = true;
    if (trigger != null) trigger.setEnabled(false);
    ProgressBar spinner = new ProgressBar(this);
    // The footer in use now is captured because any screen() call replaces the footer field.
    LinearLayout spinnerFooter = footer;
    LinearLayout.LayoutParams spinnerParams =
        new LinearLayout.LayoutParams(dp(24), dp(24));
    spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
    spinnerParams.bottomMargin = dp(8);
    // Spinner and disabled trigger are undone on both paths before success or the error dialog
    // runs.
    spinnerFooter.addView(spinner, spinnerParams);
    async(work, value -> {
      busy = false;
      spinnerFooter.removeView(spinner);
      if (trigger != null) trigger.setEnabled(true);
      success.accept(value);
    }, error -> {
      busy = false;
      spinnerFooter.removeView(spinner);
      if (trigger != null) trigger.setEnabled(true);
      error(error);
    });
  }

  void mutate(View trigger, SvjApi.Mutation mutation, String path, String method,
      JSONObject body, List<SvjApi.Upload> uploads, boolean fieldParts,
      Consumer<JSONObject> success) {
    // An unmodifiable copy is taken, so later edits to the caller's list change neither the
    // request nor the key computed from it.
    List<SvjApi.Upload> attachments = List.copyOf(uploads);
    // The key is computed on the UI thread from method, path, body and attachments, before any
    // work is queued.
    String key = mutation.key(method, path, body, attachments);
    // The request goes to the account active at tap time even if another becomes active before the
    // worker runs.
    SvjApi.Session target = session;
    submit(trigger, () -> target.mutate(path, method, body, attachments,
        fieldParts, key), value -> { mutation.complete(); success.accept(value); });
  }

  void confirm(String title, String body, Runnable action) {
    if (busy) return;
    // Does nothing while busy; action runs only on the positive button, and the negative button
    // just closes the dialog.
    new AlertDialog.Builder(this).setTitle(title).setMessage(body)
        .setNegativeButton("Zpět", null)
        .setPositiveButton("Potvrdit", (dialog, which) -> action.run()).show();
  }

  void error(Exception error) {
    new AlertDialog.Builder(this).setTitle("Akci se nepodařilo dokončit")
        .setMessage(message(error)).setPositiveButton("OK", null).show();
  }

  private String message(Exception error) {
    // Lookup and timeout failures get fixed Czech texts; other exceptions show their own message,
    // or a generic text when it is null.
    if (error instanceof UnknownHostException) return "Server se nepodařilo najít. Zkontrolujte adresu a připojení.";
    if (error instanceof SocketTimeoutException) return "Server neodpověděl včas. Zkuste to znovu.";
    if (error.getLocalizedMessage() == null) return "Připojení nebo zpracování odpovědi se nezdařilo.";
    return error.getLocalizedMessage();
  }

  void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

  void web(String address) {
    Uri uri = Uri.parse(address);
    // Only https, http, mailto and tel links open; anything else, including a bare host name with
    // no scheme, is silently ignored.
    if (!List.of("https", "http", "mailto", "tel").contains(uri.getScheme() == null ? "" : uri.getScheme()))
      return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException error) {
      toast("Odkaz se nepodařilo otevřít.");
    }
  }

  void attachments(LinearLayout page, List<JSONObject> rows, String download) {
    // No section is added when there are no attachments.
    if (rows.isEmpty()) return;
    LinearLayout section = section(page, "Přílohy");
    for (JSONObject row : rows) {
      String name = Json.text(row, "title", "name", "filename");
      String source = Json.text(row, "downloadUrl");
      // Without downloadUrl the link is built from download plus the id; e.g. download ".../files"
      // and id 7 give ".../files/7". A missing id gives 0, the optInt default.
      if (source.isEmpty()) source = download + "/" + row.optInt("id");
      String resolved = name.isEmpty() ? "Příloha" : name;
      String destination = source;
      // The raw name is passed on, so file() can substitute its own default title when it is
      // empty.
      row(section, resolved, "", "document", () -> open(() -> file(name, destination)));
    }
  }

  private record Preview(File file, String name, String type) {}

  void file(String name, String url) {
    LinearLayout page = screen(name.isEmpty() ? "Příloha" : name, "");
    // The download uses the account active when the screen was built.
    SvjApi.Session owner = session;
    load(page, () -> {
      SvjApi.FileData data = owner.download(url);
      File folder = new File(getCacheDir(), "previews");
      if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Nelze připravit náhled.");
      // Everything but letters, digits, space, dot, underscore and hyphen becomes an underscore;
      // e.g. "Plan a/b?.pdf" becomes "Plan a_b_.pdf".
      String safeName = name.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
      // Names are cut to 100 characters, and an empty, "." or ".." name becomes a fixed default.
      if (safeName.length() > 100) safeName = safeName.substring(0, 100);
      if (safeName.isEmpty() || safeName.equals(".") || safeName.equals("..")) safeName = "Priloha";
      // A name without a dot gets an extension from the MIME type, e.g. "Report" with
      // application/pdf becomes "Report.pdf"; unknown types add none.
      if (!safeName.contains(".")) {
        String extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(data.type());
        if (extension != null) safeName += "." + extension;
      }
      // createTempFile adds a prefix and a unique middle part, so two downloads with the same name
      // never overwrite each other.
      File target = File.createTempFile("svj-", "-" + safeName, folder);
      Files.write(target.toPath(), data.bytes());
      return new Preview(target, safeName, data.type());
    }, preview -> showPreview(page, preview), this::reload);
  }

  private void showPreview(LinearLayout page, Preview preview) {
    if (preview.type.startsWith("image/")) load(page, () -> {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(preview.file.toString(), options);
      // Decoding targets a longest side of at most 3600 px; see sampleSize().
      options.inSampleSize = sampleSize(options.outWidth, options.outHeight, 1800);
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeFile(preview.file.toString(), options);
    }, bitmap -> { if (bitmap != null) image(page, bitmap, preview.name, dp(440)); }, null);
    else if (preview.type.equals("application/pdf")) {
      // PDFs get their own viewer column so paging rebuilds only that column; other types get no
      // inline preview, only the buttons below.
      LinearLayout viewer = column();
      page.addView(viewer);
      pdf(viewer, preview.file, 0);
    }
    action(page, "Uložit soubor", () -> {
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType(preview.type)
          .putExtra(Intent.EXTRA_TITLE, preview.name);
      // Remembered so the SAVE_FILE result knows which cached file to copy into the chosen
      // document.
      pendingExport = preview.file;
      startActivityForResult(create, SAVE_FILE);
    });
    secondary(page, "Otevřít v jiné aplikaci", () -> {
      // The authority is the package name plus ".files" and must match a FileProvider declared for
      // this package; the read grant lets the other app open the content URI.
      Uri shareable = FileProvider.getUriForFile(this, getPackageName() + ".files", preview.file);
      Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shareable, preview.type)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try { startActivity(view); } catch (ActivityNotFoundException error) { toast("Pro tento typ souboru není k dispozici aplikace."); }
    });
  }

  private record PdfPage(Bitmap image, int count) {}

  private void pdf(LinearLayout page, File file, int index) {
    // Each call clears the viewer and renders a single page, reopening the file each time.
    page.removeAllViews();
    load(page, () -> {
      // try-with-resources closes the page, then the renderer, then the descriptor, in reverse
      // order of opening.
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
          file, ParcelFileDescriptor.MODE_READ_ONLY);
          PdfRenderer renderer = new PdfRenderer(descriptor);
          PdfRenderer.Page pageData = renderer.openPage(index)) {
        // Render at double size, capped at 1500 x 2400 pixels.
        int width = Math.min(pageData.getWidth() * 2, 1500);
        // Example: a 612 × 792 page renders at min(1224, 1500) = 1224 px wide and 1224 × 792 / 612
        // = 1584 px high, below the 2400 cap.
        int height = Math.min((int) ((float) width * pageData.getHeight()
            / pageData.getWidth()), 2400);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts fully transparent, so it is filled white before pages without a
        // background are drawn onto it.
        bitmap.eraseColor(Color.WHITE);
        pageData.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return new PdfPage(bitmap, renderer.getPageCount());
      }
    }, rendered -> {
      image(page, rendered.image, "Strana " + (index + 1), dp(680));
      if (rendered.count > 1) {
        LinearLayout controls = horizontal();
        // Previous and next buttons re-render into the same viewer; the screen token is unchanged,
        // so load() still delivers the new page.
        if (index > 0) secondary(controls, "Předchozí", () -> pdf(page, file, index - 1));
        TextView position = label((index + 1) + " / " + rendered.count, 14, MUTED, true);
        position.setGravity(Gravity.CENTER);
        controls.addView(position, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (index + 1 < rendered.count) secondary(controls, "Další", () -> pdf(page, file, index + 1));
        page.addView(controls);
      }
    }, null);
  }

  Bitmap bitmap(byte[] bytes, int maximum) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // First pass reads only the dimensions; the second decodes with the computed sample size and
    // returns null if the bytes are not an image.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maximum);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  }

  private int sampleSize(int width, int height, int maximum) {
    // Doubles the divisor while the longest side is still above twice the maximum. Example: 8000 ×
    // 6000 with 1800 gives 8000 > 3600, then 4000 > 3600, then 2000, so 4. A failed bounds pass
    // yields negative sizes and stays at 1.
    int size = 1;
    while (Math.max(width, height) / size > maximum * 2) size *= 2;
    return size;
  }

  void image(LinearLayout page, Bitmap bitmap, String description, int height) {
    ImageView view = new ImageView(this);
    view.setImageBitmap(bitmap);
    // Keeps the aspect ratio when the view is limited by setMaxHeight.
    view.setAdjustViewBounds(true);
    view.setMaxHeight(height);
    view.setContentDescription(description);
    page.addView(view, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Holds the state of one attachment picker: the loaded uploads, the card that shows them,
   * whether only photos are allowed, the file limit and whether a batch is still being read.
   */
  final class AttachmentInput {
    final List<SvjApi.Upload> files = new ArrayList<>();
    final LinearLayout group;
    final boolean photosOnly;
    final int maxCount;
    boolean loading;

    AttachmentInput(LinearLayout page, boolean photos, int maximumCount) {
      photosOnly = photos;
      maxCount = maximumCount;
      group = section(page, "");
      render();
    }

    private void render() {
      // The card is rebuilt from scratch: one row per file, and tapping a row removes that file
      // and redraws.
      group.removeAllViews();
      for (SvjApi.Upload file : List.copyOf(files))
        row(group, file.name(), "Klepnutím odeberete", "document", () -> {
          files.remove(file);
          render();
        });
      // The add row appears only below maxCount; while loading it has no action, so it shows no
      // chevron and cannot be tapped.
      if (files.size() < maxCount) row(group, loading ? "Načítám přílohy…" : photosOnly
          ? "Přidat fotografie" : "Přidat soubory", "", photosOnly ? "image" : "plus",
          loading ? null : () -> pick(this));
    }
  }

  private void pick(AttachmentInput selector) {
    // Only one picker may be open at a time, and none while a submit runs.
    if (busy || pendingAttachment != null) return;
    pendingAttachment = selector;
    Intent picker;
    // The system photo picker is used from API 33; older versions and general files use the
    // document picker.
    if (selector.photosOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      picker = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
      // The picker's image maximum is set only when more than one slot remains; e.g. maxCount 5
      // with 3 files gives 2.
      int remaining = selector.maxCount - selector.files.size();
      if (remaining > 1) picker.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, remaining);
    } else picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(selector.photosOnly ? "image/*" : "*/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            selector.maxCount - selector.files.size() > 1);
    try {
      startActivityForResult(picker, PICK_FILES);
    } catch (ActivityNotFoundException error) {
      // With no app to handle the intent, the pending selector is released so the next pick is
      // possible.
      pendingAttachment = null;
      toast("Výběr souboru není dostupný.");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_FILES) {
      // The selector is taken and cleared first, so every return path frees the picker for the
      // next use.
      AttachmentInput selector = pendingAttachment;
      pendingAttachment = null;
      // The result is ignored if the user cancelled or has left the screen that owns the card.
      if (selector == null || result != RESULT_OK || data == null
          || !selector.group.isAttachedToWindow()) return;
      List<Uri> selected = new ArrayList<>();
      ClipData clip = data.getClipData();
      // A single choice may arrive only as getData; multiple choices arrive as ClipData.
      if (clip == null && data.getData() != null) selected.add(data.getData());
      else if (clip != null) for (int index = 0; index < clip.getItemCount(); index++)
        selected.add(clip.getItemAt(index).getUri());
      // An over-count batch is rejected whole; e.g. limit 5 with 3 attached and 3 picked gives 6,
      // so nothing is added.
      if (selector.files.size() + selected.size() > selector.maxCount) {
        toast("Můžete přiložit nejvýše " + selector.maxCount + " souborů.");
        return;
      }
      // Bytes already attached count toward the batch limit below.
      int baseBytes = selector.files.stream().mapToInt(file -> file.bytes().length).sum();
      selector.loading = true;
      selector.render();
      // Files are read on a worker thread; if any step fails, no file from this batch is added.
      async(() -> {
        int total = baseBytes;
        List<SvjApi.Upload> loaded = new ArrayList<>();
        for (Uri uri : selected) {
          SvjApi.Upload file = upload(uri, selector.photosOnly);
          total += file.bytes().length;
          // Cumulative cap of 16 MiB for photos or 32 MiB for files, including earlier
          // attachments; e.g. 10 MiB attached plus a 7 MiB photo gives 17 MiB and fails.
          if (total > (selector.photosOnly ? 16 : 32) * 1_048_576)
            throw new IOException("Celková velikost příloh překročila povolený limit.");
          loaded.add(file);
        }
        return loaded;
      }, loaded -> {
        selector.files.addAll(loaded);
        selector.loading = false;
        selector.render();
      }, error -> {
        selector.loading = false;
        selector.render();
        error(error);
      });
    } else if (request == SAVE_FILE) {
      // The export target is taken and cleared first, so a cancelled save leaves nothing pending.
      File source = pendingExport;
      pendingExport = null;
      if (result != RESULT_OK || data == null || data.getData() == null || source == null) return;
      Uri destination = data.getData();
      async(() -> {
        try (OutputStream output = getContentResolver()
            .openOutputStream(destination)) {
          // openOutputStream may return null, which is reported as a failed save.
          if (output == null) throw new IOException("Soubor se nepodařilo uložit.");
          Files.copy(source.toPath(), output);
        }
        return true;
      }, ignored -> toast("Soubor uložen."), this::error);
    }
  }

  private SvjApi.Upload upload(Uri source, boolean photos) throws IOException {
    String name = "priloha";
    // The display name comes from the provider when it has one, otherwise a fixed default; a
    // missing MIME type becomes application/octet-stream.
    try (Cursor cursor = getContentResolver().query(source,
        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
        name = cursor.getString(0);
    }
    String type = getContentResolver().getType(source);
    if (type == null) type = "application/octet-stream";
    byte[] bytes;
    try (InputStream input = getContentResolver().openInputStream(source)) {
      if (input == null) throw new IOException("Přílohu se nepodařilo otevřít.");
      // Each file is read with a cap of 8 MiB for photos or 16 MiB for other files.
      bytes = SvjApi.read(input, (photos ? 8 : 16) * 1_048_576);
    }
    // Photos in other formats are re-encoded as JPEG.
    if (photos && !List.of("image/jpeg", "image/png", "image/gif",
        "image/webp").contains(type)) {
      // Formats outside the four listed, such as image/heic, are decoded with a limit of 1700,
      // giving a longest side of at most 3400 px; e.g. 4032 px wide gives sample 2 and 2016 px.
      // The result is saved as JPEG at quality 85, and the extension is replaced, e.g.
      // "IMG_1.heic" becomes "IMG_1.jpg".
      Bitmap decoded = bitmap(bytes, 1700);
      if (decoded == null) throw new IOException("Přiložte obrázek ve formátu JPEG, PNG, GIF nebo WebP.");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      decoded.compress(Bitmap.CompressFormat.JPEG, 85, output);
      decoded.recycle();
      bytes = output.toByteArray();
      name = name.replaceFirst("\\.[^.]*$", "") + ".jpg";
      type = "image/jpeg";
    }
    // Rechecked after re-encoding, so an empty file or an oversized JPEG is also rejected.
    if (bytes.length == 0 || bytes.length > (photos ? 8 : 16) * 1_048_576)
      throw new IOException("Příloha je prázdná nebo překračuje povolenou velikost.");
    return new SvjApi.Upload(name, type, bytes);
  }

  /**
   * Rounds to whole pixels; e.g. 18 dp at density 2.75 is 49.5, which rounds to 50 px.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  LinearLayout horizontal() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  TextView label(String value, int size, int color, boolean bold) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextSize(size);
    text.setTextColor(color);
    // Text size is in sp; the bold look comes from the medium font family, not from a bold style.
    text.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    return text;
  }

  TextView title(LinearLayout page, String value) {
    TextView text = label(value, 33, INK, true);
    // Marks the title as a heading for screen readers.
    ViewCompat.setAccessibilityHeading(text, true);
    text.setPadding(0, dp(3), 0, dp(9));
    page.addView(text);
    return text;
  }

  void updateTitle(String value) {
    // Changes the current screen's title after loading; ignored for untitled screens and empty
    // values.
    if (pageTitle != null && !value.isEmpty()) pageTitle.setText(value);
  }

  void caption(LinearLayout page, String value) {
    if (value.isEmpty()) return;
    page.addView(label(value, 14, MUTED, true));
  }

  void paragraph(LinearLayout page, String value) {
    if (value.isEmpty()) return;
    TextView text = label(value, 15, INK, false);
    text.setLineSpacing(dp(2), 1.15f);
    text.setPadding(dp(12), dp(9), dp(12), dp(9));
    // Paragraphs can be selected and copied; empty text adds nothing.
    text.setTextIsSelectable(true);
    page.addView(text);
  }

  void space(LinearLayout page, int height) {
    // A 1 px wide blank view used only for vertical spacing.
    page.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }

  GradientDrawable round(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  void tap(View view, int color, int radius, Runnable action) {
    // The ripple is drawn over a rounded background; radius 0 gives square corners, and colour 0
    // is fully transparent.
    view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220f348a), round(color, radius), null));
    // busy is read at click time, so every view built with tap() does nothing while a submit runs.
    view.setOnClickListener(ignored -> { if (!busy) action.run(); });
    view.setFocusable(true);
  }

  LinearLayout section(LinearLayout page, String heading) {
    space(page, 13);
    if (!heading.isEmpty()) {
      TextView title = label(heading, 18, INK, true);
      ViewCompat.setAccessibilityHeading(title, true);
      title.setPadding(0, 0, 0, dp(7));
      page.addView(title);
    }
    LinearLayout section = column();
    GradientDrawable background = round(WHITE, 16);
    background.setStroke(dp(1), LINE);
    section.setBackground(background);
    // Clipping to the rounded outline keeps row ripples inside the card's corners.
    section.setClipToOutline(true);
    page.addView(section, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return section;
  }

  LinearLayout row(LinearLayout section, String title, String detail, String icon, Runnable action) {
    // Every row after the first is preceded by a divider.
    if (section.getChildCount() != 0) {
      View divider = new View(this);
      divider.setBackgroundColor(LINE);
      LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
      // 60 dp lines the divider up with the text: 12 dp padding plus the 37 dp badge plus its 11
      // dp margin.
      line.leftMargin = dp(60);
      section.addView(divider, line);
    }
    LinearLayout container = horizontal();
    container.setMinimumHeight(dp(62));
    container.setPadding(dp(12), dp(8), dp(12), dp(8));
    if (!icon.isEmpty()) {
      FrameLayout badge = new FrameLayout(this);
      badge.setBackground(round(ICE, 10));
      badge.addView(new IconView(this, icon, BLUE),
          new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
      LinearLayout.LayoutParams badgeSize = new LinearLayout.LayoutParams(dp(37), dp(37));
      badgeSize.rightMargin = dp(11);
      container.addView(badge, badgeSize);
    }
    LinearLayout text = column();
    text.addView(label(title, 16, INK, true));
    if (!detail.isEmpty()) text.addView(label(detail, 13, MUTED, false));
    container.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Only rows with an action get the chevron and a tap handler.
    if (action != null) {
      container.addView(new IconView(this, "next", MUTED), new LinearLayout.LayoutParams(dp(16), dp(16)));
      tap(container, WHITE, 0, action);
    }
    section.addView(container, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return container;
  }

  void empty(LinearLayout page, String heading, String detail, String icon) {
    // A card with one row and no action, used for empty or informational states.
    row(section(page, ""), heading, detail, icon, null);
  }

  TextView action(LinearLayout page, String text, Runnable action) {
    TextView button = label(text, 16, WHITE, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(52));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    // Primary buttons are full width with a 12 dp gap above.
    tap(button, BLUE, 13, action);
    LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    style.topMargin = dp(12);
    page.addView(button, style);
    return button;
  }

  TextView secondary(LinearLayout row, String text, Runnable action) {
    TextView button = label(text, 15, BLUE, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(46));
    button.setPadding(dp(10), dp(6), dp(10), dp(6));
    tap(button, 0, 10, action);
    // In a vertical parent the button spans the width; in a horizontal row it wraps its text so it
    // fits beside other controls.
    row.addView(button, row.getOrientation() == LinearLayout.VERTICAL
        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return button;
  }

  EditText field(LinearLayout section, String name, String current, int type) {
    LinearLayout frame = column();
    frame.setPadding(dp(14), dp(10), dp(14), dp(6));
    EditText field = new EditText(this);
    // A generated id lets the caption below name this field for accessibility through setLabelFor.
    field.setId(View.generateViewId());
    field.setTextColor(INK);
    field.setTextSize(16);
    // MULTILINE fields start at two lines with text at the top-left; other types stay single-line.
    boolean multiline = (type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    field.setSingleLine(!multiline);
    field.setInputType(type);
    field.setText(current);
    if (multiline) {
      field.setMinLines(2);
      field.setGravity(Gravity.TOP | Gravity.START);
    }
    field.setMinHeight(dp(42));
    field.setBackgroundTintList(ColorStateList.valueOf(0xff9faec3));
    if (!name.isEmpty()) {
      TextView caption = label(name, 13, MUTED, true);
      caption.setLabelFor(field.getId());
      frame.addView(caption);
    }
    frame.addView(field, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    section.addView(frame, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return field;
  }

  Switch toggle(LinearLayout section, String text, boolean value) {
    Switch toggle = new Switch(this);
    toggle.setText(text);
    toggle.setTextSize(15);
    toggle.setTextColor(INK);
    toggle.setChecked(value);
    toggle.setMinHeight(dp(48));
    toggle.setPadding(dp(14), dp(6), dp(14), dp(6));
    section.addView(toggle, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return toggle;
  }

  Supplier<String> choose(LinearLayout section, String name, List<String> values,
      List<String> labels, String current, Consumer<String> changed) {
    // One-element array so the dialog callback can change the value that the returned Supplier
    // reads.
    String[] selected = {current};
    TextView button = label("", 15, BLUE, true);
    Runnable update = () -> {
      // A current value not found in values shows a placeholder, and the dialog then opens with
      // nothing checked (index -1).
      int index = values.indexOf(selected[0]);
      button.setText(name + "  ·  " + (index < 0 ? "Vybrat" : labels.get(index)) + "  ▾");
    };
    update.run();
    button.setGravity(Gravity.CENTER_VERTICAL);
    button.setMinHeight(dp(48));
    button.setPadding(dp(14), dp(6), dp(14), dp(6));
    // Choosing an item updates the label, closes the dialog and then calls changed, if given.
    tap(button, 0, 9, () -> new AlertDialog.Builder(this).setTitle(name)
        .setSingleChoiceItems(labels.toArray(new String[0]), values.indexOf(selected[0]),
        (dialog, which) -> { selected[0] = values.get(which); update.run(); dialog.dismiss();
            if (changed != null) changed.accept(selected[0]); })
        .setNegativeButton("Zavřít", null).show());
    section.addView(button, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Callers read the latest choice through this Supplier instead of the button text.
    return () -> selected[0];
  }

  void watch(EditText field, Runnable action) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      // Runs on every change, including setText calls made after the watcher is added.
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) { action.run(); }
      @Override public void afterTextChanged(Editable value) {}
    });
  }

  /**
   * Trimmed text; every form check above reads fields through this, except the password.
   */
  static String value(EditText field) { return field.getText().toString().trim(); }

  static String date(String value, boolean includeTime) {
    Locale czech = Locale.forLanguageTag("cs-CZ");
    try {
      // Offset timestamps are shown in Prague time, so an instant late in the UTC evening can show
      // the next day's date; day and month have no leading zeros.
      return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Europe/Prague"))
          .format(DateTimeFormatter.ofPattern(includeTime ? "d. M. yyyy · HH:mm"
              : "d. M. yyyy", czech));
    } catch (DateTimeException ignored) {
      // A plain ISO date is formatted without a time; any other text is returned unchanged.
      try { return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d. M. yyyy", czech)); }
      catch (DateTimeException ignoredAgain) { return value; }
    }
  }
}
