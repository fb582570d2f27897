/*
 * Builds the resident screens: overview, catalogues, company info, defects and tickets, polls and
 * account. It works on top of the MainActivity helpers and the current SvjApi.Session. Each screen
 * method gets a fresh root from ui.screen and fills it from ui.load or ui.async callbacks, which
 * receive fetched JSON and add sections, rows and forms. Deeper screens are opened by passing a
 * builder lambda to ui.open, or through navigate for shortcut paths. Writes go through ui.mutate
 * with a per-form SvjApi.Mutation and the tapped button. The instance caches the company object
 * and cover bitmap for the home card until clear is called.
 */
package cz.renlelix.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Screens shown to residents: overview, catalogues, requests, polls and account. */
final class ResidentScreens {
    /**
     * Opened in the browser from the privacy row at the bottom of the account screen.
     */
    private static final String PRIVACY = "https://www.house-portal.example/zasady.html";
    /**
     * Used to lowercase text for catalogue search and the closed-status check, and to format
     * percentages. Czech letters therefore fold correctly and decimals use a comma.
     */
    private static final Locale CZECH = Locale.forLanguageTag("cs-CZ");
    /**
     * Owning activity; every view builder, loader, navigation step and mutation is reached through
     * it.
     */
    private final MainActivity ui;
    /**
     * Company payload stored by home's first async fetch; house reads its entities for the city
     * line. It is null until that fetch succeeds and again after clear.
     */
    private JSONObject company;
    /**
     * Decoded cover image; home skips the download while it is set, so later visits reuse it
     * without another request.
     */
    private Bitmap cover;

    ResidentScreens(MainActivity ui) { this.ui = ui; }
    /**
     * Drops both caches, so the next home call starts with a name-only card and fetches company
     * and cover again.
     */
    void clear() { company = null; cover = null; }

    /**
     * Reads the activity's current session on every call instead of storing it. Screens copy it
     * into a local so their async lambdas keep using the session that was active when the screen
     * was built.
     */
    private SvjApi.Session api() { return ui.session; }
    /**
     * Taken from the session's company object; results of Json.text are tested with isEmpty
     * throughout this class rather than against null.
     */
    private String companyName() { return Json.text(api().company, "name"); }

    /**
     * The overview is stacked from the header, house card, shortcut tiles and article and event
     * lists. Each block gets its own container, added in order before any request starts. Async
     * results therefore land in fixed positions whichever request finishes first.
     */
    void home() {
        LinearLayout root = ui.screen("", "");
        // Captured once so every loader on this screen talks to the same session.
        SvjApi.Session session = api();
        LinearLayout header = ui.horizontal();
        LinearLayout company = ui.horizontal();
        company.setMinimumHeight(ui.dp(45));
        company.addView(new IconView(ui, "home", MainActivity.BLUE), new LinearLayout.LayoutParams(ui.dp(25), ui.dp(25)));
        TextView title = ui.label(companyName(), 20, MainActivity.NAVY, true);
        title.setPadding(ui.dp(8), 0, ui.dp(3), 0);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Limit the name so the trailing arrow icon stays visible.
        company.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The reserve equals the two icon widths, 25 dp for the house and 18 dp for the arrow.
            // For example, a 600 px row at density 2 leaves 600 − 86 = 514 px for the title.
            int available = right - left - ui.dp(43);
            // Skips setMaxWidth when nothing changed, so no extra layout request is made on each
            // pass.
            if (available > 0 && title.getMaxWidth() != available) title.setMaxWidth(available);
        });
        company.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        company.addView(new IconView(ui, "down", MainActivity.BLUE), new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)));
        // The name and the switch hint are spoken together, so screen readers announce both the
        // community and the action.
        company.setContentDescription(companyName() + ", přepnout společenství");
        // Opens ui.accounts, the same target as the last settings row on the account screen.
        ui.tap(company, MainActivity.BG, 10, () -> ui.open(ui::accounts));
        // Zero width with weight 1 gives the company group all space left of the fixed 49 dp
        // account button.
        header.addView(company, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        FrameLayout circle = new FrameLayout(ui);
        circle.addView(new IconView(ui, "user", MainActivity.MUTED), new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.CENTER));
        circle.setContentDescription("Můj účet");
        ui.tap(circle, MainActivity.BG, 22, () -> ui.open(this::account));
        header.addView(circle, new LinearLayout.LayoutParams(ui.dp(49), ui.dp(46)));
        root.addView(header);
        ui.title(root, "Přehled");

        // The house card is redrawn once company data and then the cover image arrive.
        FrameLayout hero = new FrameLayout(ui);
        hero.setBackground(ui.round(MainActivity.NAVY, 16));
        // Clips children to the rounded background so the cover photo follows its corners.
        hero.setClipToOutline(true);
        root.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(150)));
        // Draws at once from whatever is cached, so a return visit shows the stored cover before
        // any request.
        house(hero);
        // Failures of the company fetch and of the cover fetch are both swallowed; the card then
        // keeps its previous look.
        ui.async(() -> session.get("company"), value -> {
            this.company = value;
            house(hero);
            String coverUrl = Json.text(value, "coverUrl");
            // The cover is downloaded only when the company lists a cover URL and nothing is
            // cached yet. Each successful step redraws the card, so house can run three times.
            if (!coverUrl.isEmpty() && cover == null) ui.async(
                () -> ui.bitmap(session.cover(coverUrl).bytes(), 1000),
                bitmap -> { cover = bitmap; house(hero); }, error -> { });
        }, error -> { });

        // Receives the defect button and the tiles only after the probing below finishes.
        LinearLayout quick = ui.column();
        root.addView(quick);
        ui.async(() -> {
            List<Destination> available = new ArrayList<>();
            // Starts as paid, so an IOException from either plan request, caught below, still
            // leaves the paid modules to be probed one by one.
            boolean profi = true;
            try {
                // Admins get the Admin tile and take the plan flag from the dashboard's
                // subscription, defaulting to paid. Others count as paid unless the subscription
                // plan is exactly free. If the dashboard call throws, the Admin tile is not added.
                if (ui.hasAdmin()) {
                    JSONObject dashboard = session.get("admin/dashboard", Map.of("limit", "1"));
                    available.add(SHORTCUTS.get(0));
                    profi = Json.child(dashboard, "subscription").optBoolean("isProfi", true);
                } else profi = !Json.text(session.get("subscription"), "plan").equals("free");
            } catch (IOException ignored) { }
            // Other modules are offered only on paid plans and only when their endpoint answers.
            for (Destination item : SHORTCUTS.subList(1, SHORTCUTS.size())) {
                // Articles, events and company are always offered without a request. Every other
                // module costs one limit-1 request and is hidden when that request throws. For
                // example, a free plan leaves only the article, event and company tiles.
                if (List.of("articles", "events", "company").contains(item.path)) available.add(item);
                else if (profi) try { session.get(item.path, Map.of("limit", "1")); available.add(item); }
                catch (IOException ignored) { }
            }
            return available;
        }, shortcuts -> {
            // The report-defect button appears above the tiles only when the defects probe
            // succeeded.
            if (shortcuts.stream().anyMatch(item -> item.path.equals("defects")))
                ui.action(quick, "Nahlásit závadu", () -> ui.open(() -> newReport(true)));
            shortcuts(quick, shortcuts);
        }, error -> { });

        // Both containers are added before loading so the news list always sits above the events
        // list.
        LinearLayout news = ui.column();
        LinearLayout nextEvent = ui.column();
        root.addView(news);
        root.addView(nextEvent);
        // ui::reload is handed to ui.load as its follow-up action, as on most screens here.
        // Catalog instead passes a lambda that rebuilds itself with the current search text.
        ui.load(news, () -> session.get("articles", Map.of("limit", "6")), page -> {
            List<JSONObject> articles = Json.rows(Json.array(page, "items"));
            // A section is created only when there are rows, so an empty feed leaves no heading
            // behind. Only article rows ask for a thumbnail.
            if (!articles.isEmpty()) {
                LinearLayout section = ui.section(news, "Nejnovější články");
                for (JSONObject article : articles) catalogRow(section, "articles", article, true);
            }
        }, ui::reload);
        ui.load(nextEvent, () -> session.get("events", Map.of("scope", "upcoming", "limit", "10")), page -> {
            List<JSONObject> events = Json.rows(Json.array(page, "items"));
            if (!events.isEmpty()) {
                LinearLayout section = ui.section(nextEvent, "Nejbližší události");
                for (JSONObject event : events) catalogRow(section, "events", event, false);
            }
        }, ui::reload);
    }

    /**
     * Rebuilds the card from nothing on every call, because it runs again after the company and
     * after the cover arrive. Children are added as photo, overlay, then text, so the text draws
     * on top.
     */
    private void house(FrameLayout hero) {
        hero.removeAllViews();
        if (cover != null) {
            ImageView photo = new ImageView(ui);
            photo.setImageBitmap(cover);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The photo is decorative; the name and city labels carry the meaning for screen
            // readers.
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hero.addView(photo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The left-to-right gradient starts at NAVY so the white text on the left stays
            // readable over any photo.
            View protection = new View(ui);
            protection.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {MainActivity.NAVY, 0xCB102139, 0x44102139}));
            hero.addView(protection, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout text = ui.column();
        text.setPadding(ui.dp(18), ui.dp(11), ui.dp(18), ui.dp(11));
        text.addView(ui.label(companyName(), 26, MainActivity.WHITE, true));
        // Shows only the first entity that has a non-empty city; the break stops after one line.
        if (company != null) for (JSONObject entity : Json.rows(Json.array(company, "entities"))) {
            String city = Json.text(entity, "city");
            if (!city.isEmpty()) { text.addView(ui.label(city, 15, MainActivity.WHITE, true)); break; }
        }
        hero.addView(text, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    /**
     * Lays tiles out in rows of three, and every row always gets three equal-weight tiles. Slots
     * past the end of the list stay blank but keep their width, so a short last row matches the
     * others. For example, 7 items give rows starting at 0, 3 and 6, and the last row has one
     * filled tile and two blank ones.
     */
    private void shortcuts(LinearLayout root, List<Destination> items) {
        for (int start = 0; start < items.size(); start += 3) {
            ui.space(root, 8);
            LinearLayout row = ui.horizontal();
            for (int slot = 0; slot < 3; slot++) {
                LinearLayout tile = ui.column();
                tile.setGravity(Gravity.CENTER);
                tile.setMinimumHeight(ui.dp(74));
                tile.setPadding(ui.dp(3), ui.dp(5), ui.dp(3), ui.dp(5));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Margins go only between tiles, never before the first.
                if (slot != 0) parameters.leftMargin = ui.dp(8);
                row.addView(tile, parameters);
                int itemIndex = start + slot;
                if (itemIndex < items.size()) {
                    Destination destination = items.get(itemIndex);
                    tile.addView(new IconView(ui, destination.icon, MainActivity.BLUE),
                        new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
                    TextView label = ui.label(destination.title, 13, MainActivity.INK, true);
                    label.setGravity(Gravity.CENTER);
                    label.setPadding(0, ui.dp(4), 0, 0);
                    tile.addView(label);
                    // Only filled slots get a tap handler; blank ones do nothing.
                    ui.tap(tile, MainActivity.ICE, 13, () -> navigate(destination.path));
                }
            }
            root.addView(row);
        }
    }

    /**
     * Maps a shortcut or menu path to its screen. Articles, events and the admin dashboard switch
     * to tabs 1, 2 and 4; the rest push a screen through ui.open. Any other path throws
     * IllegalArgumentException, so each SHORTCUTS path needs a case here.
     */
    private void navigate(String path) {
        switch (path) {
            case "articles" -> ui.tab(1);
            case "events" -> ui.tab(2);
            case "admin/dashboard" -> ui.tab(4);
            case "documents" -> ui.open(() -> catalog(path));
            case "tickets", "defects" -> ui.open(() -> workflow(path));
            case "company" -> ui.open(this::company);
            case "contacts" -> ui.open(this::contacts);
            case "polls" -> ui.open(this::polls);
            default -> throw new IllegalArgumentException(path);
        }
    }

    // MARK: More and catalogues

    void more() {
        // Each row except the account one goes through navigate with a path that also appears in
        // SHORTCUTS.
        LinearLayout root = ui.screen("Další", companyName());
        LinearLayout section = ui.section(root, "");
        ui.row(section, "Dokumenty", "", "document", () -> navigate("documents"));
        ui.row(section, "Hlasování", "", "vote", () -> navigate("polls"));
        ui.row(section, "Adresář kontaktů", "", "user", () -> navigate("contacts"));
        ui.row(section, "Požadavky na výbor", "", "chat", () -> navigate("tickets"));
        ui.row(section, "O společenství", "", "home", () -> navigate("company"));
        ui.row(section, "Můj účet", "", "user", () -> ui.open(this::account));
    }

    /**
     * Starts with the upcoming scope, no category and no search; the scope matters only for
     * events.
     */
    void catalog(String path) { catalog(path, "upcoming", "", ""); }

    /**
     * Builds the list screen for articles, events or documents. Events get upcoming/past segments,
     * documents get a search field, and non-events get a category chooser once categories arrive.
     * Changing scope or category rebuilds the whole screen through ui.replace, carrying the other
     * current values. Search text filters the loaded items locally, with no new request.
     */
    private void catalog(String path, String scope, String category, String query) {
        boolean events = path.equals("events"), documents = path.equals("documents");
        LinearLayout root = ui.screen(events ? "Události" : documents ? "Dokumenty" : "Články", companyName());
        LinearLayout filters = ui.section(root, "");
        EditText search = null;
        if (events) segments(filters, scope, List.of("upcoming", "past"), List.of("Aktuální", "Minulé"),
            value -> ui.replace(() -> catalog(path, value, category, query)));
        if (documents) {
            search = ui.field(filters, "", query, MainActivity.TEXT);
            search.setHint("Hledat dokumenty");
        }
        LinearLayout items = ui.column();
        root.addView(items);
        // Events send their scope; others send a category only when one is chosen, so an empty
        // category means no filter.
        Map<String, String> parameters = new LinkedHashMap<>();
        if (events) parameters.put("scope", scope); else if (!category.isEmpty()) parameters.put("category", category);
        SvjApi.Session session = api();
        // Final copy of the search field so the lambdas below can capture it.
        EditText queriedSearch = search;
        // Each load makes two requests: a limit-1 get whose object is kept as info, used for its
        // categories list, and a list call with the filters for the rows.
        ui.load(items, () -> new Catalog(session.get(path, events ? Map.of("scope", scope, "limit", "1") : Map.of("limit", "1")),
            session.list(path, parameters)), catalog -> {
            if (!events) {
                // Index 0 is the all-categories entry, whose empty id matches the empty category
                // that means no filter.
                List<String> ids = new ArrayList<>(List.of(""));
                List<String> labels = new ArrayList<>(List.of("Všechny"));
                JSONArray categories = Json.array(catalog.info, "categories");
                for (int index = 0; index < categories.length(); index++) {
                    JSONObject item = categories.optJSONObject(index);
                    // Category entries may be plain strings or objects. A string serves as both
                    // label and id; an object takes its label from name or title and its id from
                    // name or id.
                    String label = item == null ? categories.optString(index) : Json.text(item, "name", "title");
                    String id = item == null ? label : Json.text(item, "name", "id");
                    // Empty labels and ids already seen are skipped. For example, ["A", "A",
                    // {"name": "B"}] gives ids "", "A", "B".
                    if (!label.isEmpty() && !ids.contains(id)) { ids.add(id); labels.add(label); }
                }
                // The chooser appears only when at least one real category exists beside the all
                // entry.
                if (ids.size() > 1) ui.choose(filters, "Kategorie", ids, labels, category,
                    value -> ui.replace(() -> catalog(path, scope, value, value(queriedSearch))));
                // An article list without categories removes its filter section, which would be
                // empty; documents keep it for the search field.
                if (!documents && ids.size() == 1) root.removeView(filters);
            }
            // Filters and redraws the rows; it is reused on each search change. Matching is a
            // lowercase substring test over title, summary and category joined by spaces, and an
            // empty needle keeps every item. For example, "sch" matches the title "Schůze".
            Runnable present = () -> {
                items.removeAllViews();
                String needle = queriedSearch == null ? "" : MainActivity.value(queriedSearch).toLowerCase(CZECH);
                List<JSONObject> matches = catalog.items.stream().filter(item -> Json.join(" ",
                    Json.text(item, "title"), Json.text(item, "summary"), Json.text(item, "category"))
                    .toLowerCase(CZECH).contains(needle)).collect(Collectors.toList());
                if (matches.isEmpty()) ui.empty(items, events ? "Žádné události" : documents ? "Žádné dokumenty" : "Žádné články",
                    "", events ? "calendar" : "document");
                else {
                    LinearLayout section = ui.section(items, "");
                    for (JSONObject item : matches) catalogRow(section, path, item, false);
                }
            };
            present.run();
            // Only documents have a search field, so only they refilter as the text changes.
            if (queriedSearch != null) ui.watch(queriedSearch, present);
        }, () -> catalog(path, scope, category, queriedSearch == null ? "" : MainActivity.value(queriedSearch)));
    }

    /**
     * Returns empty text for a null field instead of reading it.
     */
    private static String value(EditText field) { return field == null ? "" : MainActivity.value(field); }

    /**
     * Builds a row of equal-width pills, one per value, paired with labels by index. The pill
     * equal to selected is filled blue with white text and marked selected. Tapping any pill,
     * including the active one, passes its value to action.
     */
    void segments(LinearLayout parent, String selected, List<String> values, List<String> labels,
                  Consumer<String> action) {
        LinearLayout segmented = ui.horizontal();
        segmented.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        for (int index = 0; index < values.size(); index++) {
            String value = values.get(index);
            boolean active = selected.equals(value);
            TextView label = ui.label(labels.get(index), 14, active ? MainActivity.WHITE : MainActivity.MUTED, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(ui.dp(5), ui.dp(8), ui.dp(5), ui.dp(8));
            label.setMinHeight(ui.dp(45));
            label.setSelected(active);
            ui.tap(label, active ? MainActivity.BLUE : MainActivity.WHITE, 11, () -> action.accept(value));
            segmented.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        parent.addView(segmented);
    }

    /**
     * Adds one list row for an article, event or document. Events read startsAt and others
     * publishedAt, and the events flag is also passed to MainActivity.date. A missing canRead
     * counts as readable. Unreadable items show a title-only note instead of their category and
     * get no tap action.
     */
    private void catalogRow(LinearLayout container, String path, JSONObject item, boolean photo) {
        boolean article = path.equals("articles"), events = path.equals("events");
        boolean readable = item.optBoolean("canRead", true);
        String date = MainActivity.date(Json.text(item, events ? "startsAt" : "publishedAt"), events);
        String detail = readable ? Json.join(" · ", Json.text(item, "category"), date)
            : Json.join(" · ", date, "Dostupný pouze nadpis");
        LinearLayout row = ui.row(container, Json.text(item, "title"), detail,
            article ? "article" : events ? "calendar" : "document",
            readable ? () -> ui.open(() -> catalogDetail(path, item)) : null);
        // Thumbnails load only when photo is set, which only home's article list does. When the
        // row lacks an attachments key, the full article is fetched first, so that costs one extra
        // request per row.
        if (photo && readable) {
            SvjApi.Session session = api();
            ui.async(() -> {
                JSONObject selected = firstPhoto(item.has("attachments") ? item
                    : session.get("articles/" + item.optInt("id")));
                // Returning null instead of throwing lets the callback skip rows without a photo
                // quietly.
                if (selected == null) return null;
                return ui.bitmap(session.download(source(selected, "articles/" + item.optInt("id") + "/attachments")).bytes(), 300);
            }, bitmap -> {
                if (bitmap == null) return;
                ImageView image = new ImageView(ui);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bitmap);
                image.setBackground(ui.round(MainActivity.ICE, 8));
                image.setClipToOutline(true);
                image.setContentDescription("Fotografie článku");
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ui.dp(70), ui.dp(49));
                layout.leftMargin = ui.dp(5);
                // Inserted just before the row's last child, with a 5 dp gap on its left.
                row.addView(image, row.getChildCount() - 1, layout);
            }, error -> { });
        }
    }

    /**
     * Returns the first attachment whose extension, or name when there is no extension, names an
     * image type; unreadable items give null. The pattern takes a bare extension such as "png" or
     * a name ending in one, such as "plan.JPG" once lowercased. "photo.jpeg.pdf" does not match.
     */
    private JSONObject firstPhoto(JSONObject item) {
        if (!item.optBoolean("canRead", true)) return null;
        for (JSONObject attachment : Json.rows(Json.array(item, "attachments"))) if (Json.text(attachment,
            "extension", "name").toLowerCase(Locale.ROOT).matches("(?:.*\\.)?(?:jpe?g|png|gif|webp|heic|avif)"))
            return attachment;
        return null;
    }

    /**
     * Prefers the attachment's own downloadUrl and otherwise builds collection/id, for example
     * articles/12/attachments/40.
     */
    private String source(JSONObject attachment, String collection) {
        String url = Json.text(attachment, "downloadUrl");
        return url.isEmpty() ? collection + "/" + attachment.optInt("id") : url;
    }

    /**
     * Fetches the full item, then shows a meta row, the text, an optional inline photo and the
     * other attachments. The list summary supplies only the id and the header title and category.
     */
    private void catalogDetail(String path, JSONObject summary) {
        boolean article = path.equals("articles"), events = path.equals("events");
        String collection = path + "/" + summary.optInt("id");
        LinearLayout root = ui.screen(Json.text(summary, "title"), Json.text(summary, "category"));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(collection), item -> {
            // Items readable only by title stop here with a note.
            if (!item.optBoolean("canRead", true)) { ui.empty(root, "Dostupný pouze nadpis", "", "article"); return; }
            String meta = Json.join(" · ", MainActivity.date(Json.text(item, events ? "startsAt" : "publishedAt"), events),
                Json.text(item, "author"));
            String summaryText = Json.text(item, "summary"), body = Json.text(item, "body");
            JSONObject photo = article ? firstPhoto(item) : null;
            LinearLayout content = ui.section(root, "");
            if (!meta.isEmpty()) ui.row(content, meta, "", article ? "article" : "calendar", null);
            // Summary first and body after; when the summary equals the body, the body is not
            // repeated. Without a summary the body is shown alone, unless the photo split below
            // applies.
            String text = summaryText.isEmpty() ? body : summaryText;
            String remaining = summaryText.isEmpty() || summaryText.equals(body) ? "" : body;
            if (summaryText.isEmpty() && photo != null) {
                // Without a summary, the first paragraph is shown above the photo and the rest below it.
                String[] sections = body.split("\\r?\\n[\\t ]*\\r?\\n", 2);
                text = sections[0].trim();
                remaining = sections.length > 1 ? sections[1].trim() : "";
            }
            ui.paragraph(content, text);
            if (photo != null) {
                LinearLayout frame = ui.column();
                frame.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
                content.addView(frame);
                String photoUrl = source(photo, collection + "/attachments"), fileName = Json.text(photo, "title", "name");
                // When decoding yields no bitmap, a plain open-photo row replaces the image. Both
                // variants open ui.file with the same URL and file name.
                ui.load(frame, () -> ui.bitmap(session.download(photoUrl).bytes(), 1000), bitmap -> {
                    if (bitmap == null) ui.row(frame, "Otevřít fotografii", "", "image", () -> ui.open(() -> ui.file(fileName, photoUrl)));
                    else {
                        ui.image(frame, bitmap, fileName, ui.dp(400));
                        frame.setContentDescription("Otevřít fotografii " + fileName);
                        ui.tap(frame, Color.WHITE, 10, () -> ui.open(() -> ui.file(fileName, photoUrl)));
                    }
                }, null);
            }
            ui.paragraph(content, remaining);
            List<JSONObject> attachments = Json.rows(Json.array(item, "attachments"));
            if (photo != null) attachments.remove(photo);
            ui.attachments(root, attachments, collection + "/attachments");
        }, ui::reload);
    }

    // MARK: Contacts and organization

    private void contacts() {
        LinearLayout root = ui.screen("Adresář kontaktů", companyName());
        SvjApi.Session session = api();
        ui.load(root, () -> session.list("contacts"), contacts -> {
            if (contacts.isEmpty()) { ui.empty(root, "Žádné kontakty", "", "user"); return; }
            LinearLayout section = ui.section(root, "");
            for (JSONObject contact : contacts) {
                String phone = Json.text(contact, "phone"), email = Json.text(contact, "email"), name = Json.text(contact, "name");
                ui.row(section, name.isEmpty() ? "Kontakt" : name, Json.join("\n", phone, email, Json.text(contact, "note")), "user",
                    (phone.isEmpty() && email.isEmpty()) ? null : () -> {
                        List<String> actions = new ArrayList<>(), urls = new ArrayList<>();
                        // Spaces are removed for the tel: URI, so "603 123 456" becomes
                        // "tel:603123456". actions and urls grow together, so a dialog index
                        // selects the matching URI.
                        if (!phone.isEmpty()) { actions.add("Zavolat " + phone); urls.add("tel:" + phone.replace(" ", "")); }
                        if (!email.isEmpty()) { actions.add("Napsat na " + email); urls.add("mailto:" + email); }
                        new AlertDialog.Builder(ui).setTitle(name).setItems(actions.toArray(new String[0]),
                            (dialog, index) -> ui.web(urls.get(index))).show();
                    });
            }
        }, ui::reload);
    }

    /**
     * Shows one section per legal entity: type "bd" is headed as a housing cooperative and any
     * other type as an owners' association. Empty fields are skipped by line. Contact email,
     * office hours, description and website follow when present.
     */
    private void company() {
        LinearLayout root = ui.screen("O společenství", companyName());
        SvjApi.Session session = api();
        ui.load(root, () -> session.get("company"), company -> {
            for (JSONObject entity : Json.rows(Json.array(company, "entities"))) {
                String type = Json.text(entity, "type");
                LinearLayout section = ui.section(root, type.equals("bd") ? "Bytové družstvo" : "Společenství vlastníků");
                line(section, "Název", Json.text(entity, "name"), "home");
                line(section, "Adresa", Json.join(", ", Json.text(entity, "street"),
                    Json.join(" ", Json.text(entity, "postalCode"), Json.text(entity, "city")),
                    Json.text(entity, "country")), "home");
                line(section, "IČO", Json.text(entity, "registrationNumber"), "document");
                line(section, "DIČ", Json.text(entity, "taxNumber"), "document");
                line(section, "Rejstřík", Json.text(entity, "registry"), "document");
            }
            String contactEmail = Json.text(company, "contactEmail");
            if (!contactEmail.isEmpty()) ui.row(ui.section(root, "Kontakt"), contactEmail, "", "user",
                () -> ui.web("mailto:" + contactEmail));
            details(root, "Úřední hodiny", Json.text(company, "openingHours"));
            details(root, "Popis", Json.text(company, "description"));
            // Uses webUrl, or homeUrl when webUrl is empty.
            String website = Json.text(company, "webUrl", "homeUrl");
            if (!website.isEmpty()) ui.secondary(root, "Otevřít web společenství", () -> ui.web(website));
        }, ui::reload);
    }

    // MARK: Resident work

    private void workflow(String path) {
        // Defects and committee tickets share one list screen. The flag switches titles, icons,
        // the detail text (location for defects, update date for tickets) and the detail screen
        // opened. The create button is placed above the list either way.
        boolean defects = path.equals("defects");
        LinearLayout root = ui.screen(defects ? "Závady" : "Požadavky na výbor", "");
        ui.action(root, defects ? "Nahlásit závadu" : "Nový požadavek", () -> ui.open(() -> newReport(defects)));
        SvjApi.Session session = api();
        ui.load(root, () -> session.list(path), items -> {
            if (items.isEmpty()) { ui.empty(root, defects ? "Žádné závady" : "Žádné požadavky", "", defects ? "tool" : "chat"); return; }
            LinearLayout section = ui.section(root, defects ? "Nahlášené závady" : "Moje požadavky");
            for (JSONObject item : items) {
                // Detail path such as defects/17, built from the row id.
                String detailPath = path + "/" + item.optInt("id");
                ui.row(section, Json.text(item, "title", "subject"),
                    Json.join(" · ", Json.text(item, "status"), defects ? Json.text(item, "location")
                        : MainActivity.date(Json.text(item, "updatedAt"), false)),
                    defects ? "tool" : "chat",
                    () -> ui.open(() -> {
                        if (defects) defectDetail(detailPath, item);
                        else ticketDetail(detailPath, item, false);
                    }));
            }
        }, ui::reload);
    }

    /**
     * The new-item form for a defect or a ticket. Defects add a warning, a location field and a
     * priority chooser loaded from defects/priorities; tickets have a subject and a message.
     * Attachments go through one AttachmentInput built with true and 5.
     */
    private void newReport(boolean defect) {
        LinearLayout root = ui.screen(defect ? "Nahlásit závadu" : "Nový požadavek", "");
        if (defect) {
            TextView warning = ui.label("Při havárii volejte správci.", 15, 0xFF794909, true);
            warning.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
            warning.setBackground(ui.round(0xFFFFF1DC, 13));
            root.addView(warning);
        }
        LinearLayout fields = ui.section(root, "");
        EditText title = ui.field(fields, defect ? "Co" : "Předmět", "", MainActivity.TEXT);
        EditText location = defect ? ui.field(fields, "Kde", "", MainActivity.TEXT) : null;
        EditText description = ui.field(fields, defect ? "Detailní popis" : "Zpráva", "", MainActivity.MULTILINE);
        // One-element array so the chooser callback can update it. It stays empty when priorities
        // fail or are empty, and then no priorityId is sent.
        String[] priority = new String[] {""};
        SvjApi.Session session = api();
        if (defect) ui.load(fields, () -> session.list("defects/priorities"), records -> {
            List<String> ids = new ArrayList<>(), values = new ArrayList<>();
            for (JSONObject record : records) { ids.add(Json.text(record, "id")); values.add(Json.text(record, "name")); }
            // The default is the priority named Střední. indexOf gives −1 when no such name
            // exists, and Math.max turns that into 0, the first record.
            if (!ids.isEmpty()) { priority[0] = ids.get(Math.max(0, values.indexOf("Střední"))); ui.choose(fields, "Priorita", ids, values, priority[0], value -> priority[0] = value); }
        }, null);
        MainActivity.AttachmentInput attachments = ui.new AttachmentInput(root, true, 5);
        SvjApi.Mutation mutation = new SvjApi.Mutation();
        // Holder so the click lambda can hand its own button to ui.mutate; the button exists only
        // after ui.action returns.
        View[] button = new View[1];
        button[0] = ui.action(root, defect ? "Odeslat hlášení" : "Odeslat požadavek", () -> {
            // Taps are ignored while attachments are still loading.
            if (attachments.loading) return;
            // Checks run in order: title, then location for defects, then for tickets a message or
            // at least one attachment. Each failure marks one field and stops.
            if (value(title).isEmpty()) { title.setError("Vyplňte povinné pole."); return; }
            if (defect && value(location).isEmpty()) { location.setError("Uveďte místo závady."); return; }
            if (!defect && value(description).isEmpty() && attachments.files.isEmpty()) {
                description.setError("Napište zprávu nebo přiložte obrázek."); return;
            }
            JSONObject payload = defect ? Json.object("title", value(title), "location", value(location), "description", value(description))
                : Json.object("subject", value(title), "text", value(description));
            // Priority ids arrive as text and are sent as an integer.
            if (!priority[0].isEmpty()) Json.put(payload, "priorityId", Integer.parseInt(priority[0]));
            // On success it shows a toast and goes back to the list.
            ui.mutate(button[0], mutation, defect ? "defects" : "tickets", "POST", payload, attachments.files, true, result -> {
                ui.toast(defect ? "Závada byla nahlášena." : "Požadavek byl odeslán."); ui.back();
            });
        });
    }

    /**
     * Shows the defect fields that have values, its description and attachments, then loads its
     * comments. That comment load starts only after the defect itself has loaded, so the manager
     * messages come last, one section each.
     */
    private void defectDetail(String path, JSONObject summary) {
        LinearLayout root = ui.screen(Json.text(summary, "title"), Json.text(summary, "status"));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), defect -> {
            LinearLayout section = ui.section(root, "");
            line(section, "Místo", Json.text(defect, "location"), "home");
            line(section, "Priorita", Json.text(defect, "priority"), "info");
            line(section, "Nahlášeno", MainActivity.date(Json.text(defect, "createdAt"), true), "calendar");
            line(section, "Poslední změna", MainActivity.date(Json.text(defect, "updatedAt"), true), "calendar");
            details(root, "Detailní popis", Json.text(defect, "description"));
            ui.attachments(root, Json.rows(Json.array(defect, "attachments")), path + "/attachments");
            ui.load(root, () -> session.list(path + "/comments"), comments -> {
                for (JSONObject comment : comments) details(root, "Zpráva od správce", Json.text(comment, "text"));
            }, ui::reload);
        }, ui::reload);
    }

    /**
     * Shows a ticket thread for a resident, or for staff when staffView is set, which adds the
     * internal note and an edit button. Comments load after the ticket. Then, unless the thread is
     * closed, a reply field, attachments and a close button follow.
     */
    void ticketDetail(String path, JSONObject summary, boolean staffView) {
        LinearLayout root = ui.screen(Json.text(summary, "subject", "title"), Json.text(summary, "status"));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), ticket -> {
            String category = Json.text(ticket, "category");
            if (!category.isEmpty()) ui.row(ui.section(root, ""), "Kategorie", category, "document", null);
            if (staffView) {
                details(root, "Interní poznámka", Json.text(ticket, "internalNote"));
                ui.secondary(root, "Upravit požadavek", () -> ui.open(() -> ui.admin.editWorkflow(path, ticket, false)));
            }
            ui.load(root, () -> session.list(path + "/comments"), comments -> {
                if (comments.isEmpty()) ui.empty(root, "Zatím bez zpráv", "", "chat");
                for (JSONObject comment : comments) {
                    String author = Json.text(comment, "authorName");
                    // A missing author name falls back to a role label: one for committee authors,
                    // another for anyone else.
                    if (author.isEmpty()) author = Json.text(comment, "authorRole").equals("committee") ? "Výbor" : "Člen";
                    LinearLayout section = ui.section(root, author);
                    String date = MainActivity.date(Json.text(comment, "createdAt"), true);
                    if (!date.isEmpty()) ui.paragraph(section, date);
                    ui.paragraph(section, Json.text(comment, "text"));
                    for (JSONObject attachment : Json.rows(Json.array(comment, "attachments"))) {
                        String name = Json.text(attachment, "title", "name");
                        // Comment attachments resolve against the ticket's attachments collection,
                        // not a per-comment one.
                        ui.row(section, name, "", "document", () -> ui.open(() -> ui.file(name, source(attachment, path + "/attachments"))));
                    }
                }
                // Closed threads stay readable but take no further replies.
                if (ticket.optBoolean("isClosed") || ticket.optInt("statusId") == 9 || Json.text(ticket, "status").toLowerCase(CZECH).contains("uzavřen")) return;
                LinearLayout reply = ui.section(root, "Odpověď");
                EditText message = ui.field(reply, "Zpráva", "", MainActivity.MULTILINE);
                MainActivity.AttachmentInput files = ui.new AttachmentInput(root, true, 5);
                SvjApi.Mutation postMutation = new SvjApi.Mutation(), closeMutation = new SvjApi.Mutation();
                View[] posted = new View[1];
                posted[0] = ui.action(root, "Odeslat odpověď", () -> {
                    if (files.loading) return;
                    if (value(message).isEmpty() && files.files.isEmpty()) { message.setError("Napište zprávu nebo přiložte obrázek."); return; }
                    // Empty text is sent when files are attached; success reloads the screen so
                    // the new comment appears.
                    ui.mutate(posted[0], postMutation, path + "/comments", "POST", Json.object("text", value(message)), files.files, true, result -> ui.reload());
                });
                // Closing asks for confirmation first and sends an empty body with no button to
                // disable.
                ui.secondary(root, "Uzavřít požadavek", () -> ui.confirm("Uzavřít požadavek?", "Po uzavření bude vlákno dostupné ke čtení.",
                    () -> ui.mutate(null, closeMutation, path + "/close", "POST", Json.object(), Collections.emptyList(), false, result -> ui.reload())));
            }, ui::reload);
        }, ui::reload);
    }

    // MARK: Polls

    private void polls() {
        // Each poll row shows its type, then its end date while open or a closed label once
        // closed.
        LinearLayout root = ui.screen("Hlasování a ankety", "");
        SvjApi.Session session = api();
        ui.load(root, () -> session.list("polls"), items -> {
            if (items.isEmpty()) { ui.empty(root, "Žádná hlasování", "Přístupné ankety a hlasování se zobrazí tady.", "vote"); return; }
            LinearLayout section = ui.section(root, "Vaše hlasování");
            for (JSONObject poll : items) ui.row(section, Json.text(poll, "title"),
                Json.join(" · ", pollType(poll), poll.optBoolean("open") ? MainActivity.date(Json.text(poll, "endsAt"), true) : "Uzavřeno"),
                "vote", () -> ui.open(() -> pollDetail(poll)));
        }, ui::reload);
    }

    /**
     * Only type survey counts as an inquiry; any other value, including a missing one, shows as
     * per rollam voting.
     */
    private static String pollType(JSONObject poll) {
        return Json.text(poll, "type").equals("survey") ? "Anketa" : "Hlasování per rollam";
    }

    /**
     * Shows the end date, description and attachments, then one row for each ballot the user
     * holds. An open poll without ballots shows a notice, and a closed poll gets a results button.
     */
    private void pollDetail(JSONObject summary) {
        String path = "polls/" + summary.optInt("id");
        LinearLayout root = ui.screen(Json.text(summary, "title"), pollType(summary));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), poll -> {
            ui.caption(root, MainActivity.date(Json.text(poll, "endsAt"), true));
            details(root, "Popis", Json.text(poll, "body"));
            ui.attachments(root, Json.rows(Json.array(poll, "attachments")), path + "/attachments");
            List<JSONObject> ballots = Json.rows(Json.array(poll, "ballots"));
            if (!ballots.isEmpty()) {
                LinearLayout section = ui.section(root, "Vaše hlasovací lístky");
                for (JSONObject ballot : ballots) {
                    int number = ballot.optInt("number");
                    ui.row(section, "Hlasovací lístek č. " + number, ballot.optBoolean("submitted") ? "Odevzdán" : "",
                        "vote", () -> ui.open(() -> ballot(path + "/ballots/" + number, poll, ballot)));
                }
            } else if (poll.optBoolean("open")) ui.empty(root, "Hlasovací lístek není dostupný", "", "vote");
            if (!poll.optBoolean("open")) ui.action(root, "Výsledky hlasování", () -> ui.open(() -> results(path, poll)));
        }, ui::reload);
    }

    /**
     * A submitted ballot shows a notice. A closed poll, or a ballot entry whose canVote is false,
     * shows another notice. Otherwise the vote form runs with no holder supplier and reloads when
     * done. canVote is read from the poll detail's ballot entry, not from the freshly loaded
     * ballot.
     */
    private void ballot(String path, JSONObject poll, JSONObject metadata) {
        LinearLayout root = ui.screen(Json.text(poll, "title"), "Hlasovací lístek č. " + metadata.optInt("number"));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), ballot -> {
            if (ballot.optBoolean("submitted")) { ui.empty(root, "Hlas byl odevzdán", "", "vote"); return; }
            if (!poll.optBoolean("open") || !metadata.optBoolean("canVote")) {
                ui.empty(root, "Hlas už není možné odevzdat", "", "vote"); return;
            }
            voteForm(root, path, poll, null, ui::reload);
        }, ui::reload);
    }

    /**
     * Builds one radio group per question and submits answers keyed by question number. When
     * userId is supplied, its value is parsed and sent and the SMS step is not shown. completion
     * runs after a successful submit.
     */
    void voteForm(LinearLayout root, String path, JSONObject poll,
                  Supplier<String> userId, Runnable completion) {
        List<JSONObject> questions = Json.rows(Json.array(poll, "questions"));
        if (questions.isEmpty()) { ui.empty(root, "Chybějí otázky hlasování", "", "vote"); return; }
        // answers maps question number to chosen option id; summary keeps readable text per
        // question for the confirmation. Both keep question order.
        Map<String, Integer> answers = new LinkedHashMap<>();
        Map<String, String> summary = new LinkedHashMap<>();
        for (JSONObject question : questions) {
            String number = Json.text(question, "number");
            String text = Json.text(question, "text", "title");
            RadioGroup group = new RadioGroup(ui);
            ui.section(root, text).addView(group);
            List<JSONObject> options = Json.rows(Json.array(question, "options"));
            // Adds an abstain option with id 0 when abstaining is allowed and no option already
            // uses id 0, so it is never listed twice.
            if (question.optBoolean("allowAbstain") && options.stream().noneMatch(option -> option.optInt("id") == 0))
                options.add(Json.object("id", 0, "text", "Zdržel se"));
            for (JSONObject option : options) {
                RadioButton button = new RadioButton(ui);
                button.setId(View.generateViewId());
                button.setText(Json.text(option, "text", "title"));
                button.setTextColor(MainActivity.INK);
                button.setMinHeight(ui.dp(48));
                button.setPadding(ui.dp(5), 0, ui.dp(5), 0);
                // Choices are recorded on click rather than read from the group. An unanswered
                // question has no entry, which the size check below catches.
                button.setOnClickListener(ignored -> {
                    answers.put(number, option.optInt("id"));
                    summary.put(number, text + ": " + button.getText());
                });
                group.addView(button);
            }
        }
        EditText signature = ui.field(ui.section(root, ""), "Podpis", "", MainActivity.TEXT);
        // The display name is only a hint; the signature must still be typed.
        signature.setHint(Json.text(api().user, "displayName"));
        EditText sms = null;
        // The SMS section appears only for resident voting on polls that require it; the request
        // button posts an empty body to path/sms.
        if (userId == null && poll.optBoolean("smsRequired")) {
            LinearLayout section = ui.section(root, "Ověření SMS");
            sms = ui.field(section, "Kód z SMS", "", MainActivity.NUMBER);
            SvjApi.Mutation mutation = new SvjApi.Mutation(); View[] button = new View[1];
            button[0] = ui.secondary(section, "Vyžádat SMS", () -> ui.mutate(button[0], mutation,
                path + "/sms", "POST", Json.object(), Collections.emptyList(), false,
                result -> ui.toast("Požadavek na odeslání SMS byl přijat.")));
        }
        SvjApi.Mutation mutation = new SvjApi.Mutation();
        View[] button = new View[1];
        EditText smsField = sms;
        button[0] = ui.action(root, "Zkontrolovat a odevzdat hlas", () -> {
            // Every question needs an answer before the other checks run.
            if (answers.size() != questions.size()) { ui.toast("Vyberte odpověď na každou otázku."); return; }
            if (value(signature).isEmpty()) { signature.setError("Doplňte podpis."); return; }
            // The code must be exactly six digits: "012345" passes and "12345" fails.
            if (smsField != null && !value(smsField).matches("[0-9]{6}")) { smsField.setError("Zadejte šest číslic."); return; }
            // Answers become a JSON object keyed by question number, for example {"1":2,"2":0}.
            JSONObject payload = Json.object("answers", new JSONObject(answers), "signature", value(signature));
            if (smsField != null) Json.put(payload, "smsCode", value(smsField));
            // A holder value that is not a number stops with a toast asking to choose the holder.
            if (userId != null) try { Json.put(payload, "userId", Integer.parseInt(userId.get())); }
            catch (NumberFormatException ignored) { ui.toast("Vyberte držitele lístku."); return; }
            // The dialog lists the signature and each chosen answer; the vote is posted only after
            // the user confirms.
            ui.confirm("Odevzdat hlas?", Json.join("\n", "Podpis: " + value(signature), String.join("\n", summary.values())),
                () -> ui.mutate(button[0], mutation, path, "POST", payload, Collections.emptyList(), false,
                    result -> completion.run()));
        });
    }

    /**
     * Shows the summary, turnout when both counts exist, then rows per question and option.
     * Question results are read from questions, then results, then items, whichever is non-empty
     * first.
     */
    void results(String path, JSONObject poll) {
        LinearLayout root = ui.screen("Výsledky hlasování", Json.text(poll, "title"));
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path + "/results"), result -> {
            String summary = Json.text(result, "summary");
            ui.paragraph(root, summary);
            // isNull is also true for absent keys, so turnout shows only when both counts are
            // present and non-null.
            if (!result.isNull("submittedBallots") && !result.isNull("eligibleBallots"))
                ui.row(ui.section(root, "Účast"), result.optInt("submittedBallots") + " z " + result.optInt("eligibleBallots") + " lístků",
                    percent(result, "participationPercentage"), "user", null);
            List<JSONObject> questions = Json.rows(Json.array(result, "questions"));
            if (questions.isEmpty()) questions = Json.rows(Json.array(result, "results"));
            if (questions.isEmpty()) questions = Json.rows(Json.array(result, "items"));
            for (JSONObject item : questions) {
                int number = item.optInt("number");
                // The poll's own definition fills in missing titles and option labels; an
                // unmatched number gets an empty object, which leads to the defaults.
                JSONObject definition = Json.rows(Json.array(poll, "questions")).stream()
                    .filter(question -> question.optInt("number") == number).findFirst().orElse(Json.object());
                String title = Json.text(item, "title", "text");
                if (title.isEmpty()) title = Json.text(definition, "text", "title");
                LinearLayout section = ui.section(root, title.isEmpty() ? "Otázka " + number : title);
                List<JSONObject> options = Json.rows(Json.array(item, "options"));
                if (item.optBoolean("allowAbstain") && options.stream().noneMatch(option -> option.optInt("id") == 0))
                    options.add(Json.object("id", 0, "text", "Zdržel se"));
                for (JSONObject option : options) {
                    int id = option.optInt("id");
                    String label = Json.text(option, "text", "label", "title", "name");
                    // Label order: the result's own text, label, title or name, then the poll
                    // option text for the same id, then the abstain label for id 0 or "Možnost"
                    // plus the id.
                    if (label.isEmpty()) label = Json.rows(Json.array(definition, "options")).stream()
                        .filter(value -> value.optInt("id") == id).map(value -> Json.text(value, "text"))
                        .findFirst().orElse(id == 0 ? "Zdržel se" : "Možnost " + id);
                    String votes = Json.text(option, "count", "votes");
                    ui.row(section, label, Json.join(" · ", percent(option, "percentage"),
                        votes.isEmpty() ? "" : "Hlasů: " + votes), "vote", null);
                }
            }
            String print = Json.text(result, "resultsPrintUrl");
            if (!print.isEmpty()) ui.action(root, "Stáhnout zápis v PDF", () -> ui.open(() -> ui.file("Výsledky hlasování.pdf", print)));
            // The unavailable notice appears only when no questions, summary or PDF link were
            // found.
            if (questions.isEmpty() && summary.isEmpty() && print.isEmpty()) ui.empty(root, "Přehled výsledků není dostupný", "", "vote");
        }, ui::reload);
    }

    /**
     * Formats with Czech separators and appends a spaced percent sign, so 33.5 becomes "33,5 %".
     * Null, missing or non-numeric values give empty text, so callers can join it without a gap.
     */
    static String percent(JSONObject item, String key) {
        if (item.isNull(key)) return "";
        double value = item.optDouble(key, Double.NaN);
        if (Double.isNaN(value)) return "";
        NumberFormat format = NumberFormat.getNumberInstance(CZECH);
        return format.format(value) + " %";
    }

    // MARK: Account

    void account() {
        // Shows a profile row from the session user, then units and phone, each loaded into its
        // own container so they fill in independently. Settings rows and the privacy link follow.
        LinearLayout root = ui.screen("Můj účet", "");
        SvjApi.Session session = api();
        LinearLayout profile = ui.section(root, "");
        ui.row(profile, Json.text(session.user, "displayName"), Json.join("\n", companyName(), Json.text(session.user, "email")), "user", null);
        LinearLayout units = ui.column();
        root.addView(units);
        ui.load(units, () -> session.list("units"), items -> {
            // A user without units still sees the heading text as an empty-state notice.
            if (items.isEmpty()) { ui.empty(units, "Moje jednotky", "K účtu nejsou přiřazené žádné jednotky.", "home"); return; }
            LinearLayout section = ui.section(units, "Moje jednotky");
            for (JSONObject unit : items) ui.row(section, Json.text(unit, "alias", "name"), Json.text(unit, "type"), "home",
                () -> ui.open(() -> unit(unit)));
        }, ui::reload);
        LinearLayout profileDetail = ui.column();
        root.addView(profileDetail);
        ui.load(profileDetail, () -> session.get("account"), value -> {
            String phone = Json.text(value, "phone");
            // The phone section appears only when the account has a phone; tapping it dials with
            // spaces removed.
            if (!phone.isEmpty()) ui.row(ui.section(profileDetail, "Kontaktní údaje"), "Telefon", phone, "user",
                () -> ui.web("tel:" + phone.replace(" ", "")));
        }, ui::reload);
        LinearLayout preferences = ui.section(root, "Nastavení");
        ui.row(preferences, "Viditelnost v adresáři", "", "user", () -> ui.open(() -> preferences("directory", "Viditelnost v adresáři")));
        ui.row(preferences, "E-mailová oznámení", "", "chat", () -> ui.open(() -> preferences("notifications", "E-mailová oznámení")));
        ui.row(preferences, "Online hlasování", "", "vote", () -> ui.open(() -> preferences("pollOnline", "Online hlasování")));
        ui.row(preferences, "Heslo", "", "admin", () -> ui.open(this::password));
        ui.row(preferences, "Moje společenství", "", "home", () -> ui.open(ui::accounts));
        ui.secondary(root, "Zásady ochrany osobních údajů", () -> ui.web(PRIVACY));
    }

    private void unit(JSONObject summary) {
        // Detail path such as units/8; the title prefers alias over name and is passed on to the
        // documents screen.
        String path = "units/" + summary.optInt("id");
        String title = Json.text(summary, "alias", "name");
        LinearLayout root = ui.screen(title, "Moje jednotky");
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), unit -> {
            LinearLayout section = ui.section(root, "");
            line(section, "Označení", Json.text(unit, "name"), "home");
            line(section, "Typ", Json.text(unit, "type"), "info");
            for (JSONObject relation : Json.rows(Json.array(unit, "relations")))
                ui.row(section, Json.text(relation, "label", "type"), Json.text(relation, "detail"), "user", null);
            ui.action(root, "Dokumenty jednotky", () -> ui.open(() -> unitDocuments(path, title)));
        }, ui::reload);
    }

    private void unitDocuments(String path, String title) {
        LinearLayout root = ui.screen("Dokumenty jednotky", title);
        SvjApi.Session session = api();
        // Document detail paths are built under this collection, for example units/8/documents/3.
        String collection = path + "/documents";
        ui.load(root, () -> session.list(collection), items -> {
            if (items.isEmpty()) { ui.empty(root, "Žádné dokumenty", "", "document"); return; }
            LinearLayout section = ui.section(root, "");
            for (JSONObject item : items) {
                String name = Json.text(item, "title", "name");
                ui.row(section, name, Json.text(item, "summary"), "document",
                    () -> ui.open(() -> unitDocument(collection + "/" + item.optInt("id"), name)));
            }
        }, ui::reload);
    }

    /**
     * Shows the first non-empty of body, description or summary. Files come from files, or from
     * attachments when that is empty, and links resolve under path/files.
     */
    private void unitDocument(String path, String title) {
        LinearLayout root = ui.screen(title, "Dokumenty jednotky");
        SvjApi.Session session = api();
        ui.load(root, () -> session.get(path), document -> {
            ui.paragraph(root, Json.text(document, "body", "description", "summary"));
            List<JSONObject> attachments = Json.rows(Json.array(document, "files"));
            if (attachments.isEmpty()) attachments = Json.rows(Json.array(document, "attachments"));
            if (attachments.isEmpty()) ui.empty(root, "Žádné přílohy", "", "document");
            else ui.attachments(root, attachments, path + "/files");
        }, ui::reload);
    }

    /**
     * Edits one account setting. endpoint selects the form and is also the top-level key of the
     * PATCH payload. payload is a supplier, so switch and field values are read when Save is
     * tapped, not when the form is built.
     */
    private void preferences(String endpoint, String title) {
        LinearLayout root = ui.screen(title, "Můj účet");
        SvjApi.Session session = api();
        ui.load(root, () -> session.get("account"), value -> {
            LinearLayout section = ui.section(root, "");
            Supplier<JSONObject> payload;
            if (endpoint.equals("directory")) {
                JSONObject directory = Json.child(value, "directory");
                Switch enabled = ui.toggle(section, "Zobrazovat v adresáři", directory.optBoolean("enabled"));
                LinearLayout fields = ui.column();
                section.addView(fields);
                EditText name = ui.field(fields, "Jméno", Json.text(directory, "name"), MainActivity.TEXT);
                EditText phone = ui.field(fields, "Telefon", Json.text(directory, "phone"), InputType.TYPE_CLASS_PHONE);
                EditText email = ui.field(fields, "E-mail", Json.text(directory, "email"), MainActivity.EMAIL);
                EditText note = ui.field(fields, "Poznámka", Json.text(directory, "note"), MainActivity.MULTILINE);
                // Fields are shown only while the directory switch is on, but their values are
                // sent either way.
                fields.setVisibility(enabled.isChecked() ? View.VISIBLE : View.GONE);
                enabled.setOnCheckedChangeListener((button, checked) -> fields.setVisibility(checked ? View.VISIBLE : View.GONE));
                payload = () -> Json.object(endpoint, Json.object("enabled", enabled.isChecked(),
                    "name", value(name), "phone", value(phone), "email", value(email), "note", value(note)));
            } else if (endpoint.equals("notifications")) {
                JSONObject notification = Json.child(value, endpoint);
                Map<String, Switch> switches = new LinkedHashMap<>();
                switches.put("article", ui.toggle(section, "Články", notification.optBoolean("article")));
                switches.put("event", ui.toggle(section, "Události", notification.optBoolean("event")));
                switches.put("document", ui.toggle(section, "Dokumenty", notification.optBoolean("document")));
                switches.put("poll", ui.toggle(section, "Ankety", notification.optBoolean("poll")));
                // The defect and ticket switches appear only when the session permits the matching
                // notifications.
                if (session.permits("notify_new_defect")) switches.put("defect",
                    ui.toggle(section, "Závady", notification.optBoolean("defect")));
                if (session.permits("notify_new_ticket")) switches.put("ticket",
                    ui.toggle(section, "Požadavky", notification.optBoolean("ticket")));
                // The per rollam setting is shown read-only and is never sent.
                ui.row(section, "Hlasování per rollam",
                    notification.optBoolean("perRollam") ? "Zapnuto" : "Vypnuto", "vote", null);
                // Only switches that differ from the loaded state are sent.
                payload = () -> {
                    JSONObject changes = Json.object();
                    for (Map.Entry<String, Switch> entry : switches.entrySet()) {
                        boolean on = entry.getValue().isChecked();
                        // Example: loaded article=true and event=false, and the user turns event
                        // on; the payload becomes {"notifications":{"event":true}}. With no
                        // changes, an empty object is sent.
                        if (notification.optBoolean(entry.getKey()) != on) Json.put(changes, entry.getKey(), on);
                    }
                    return Json.object(endpoint, changes);
                };
            } else {
                // pollOnline is a top-level boolean on the account object, not a nested one.
                Switch online = ui.toggle(section, "Hlasovat online", value.optBoolean(endpoint));
                payload = () -> Json.object(endpoint,
                    online.isChecked());
            }
            SvjApi.Mutation mutation = new SvjApi.Mutation(); View[] button = new View[1];
            button[0] = ui.action(root, "Uložit nastavení", () -> ui.mutate(button[0], mutation, "account",
                "PATCH", payload.get(), Collections.emptyList(), false, result -> { ui.toast("Nastavení uloženo."); ui.reload(); }));
        }, ui::reload);
    }

    /**
     * When canSetPassword is true, no current-password field is shown and the button reads as
     * setting a password. Otherwise the current password is required. Success logs the user out.
     */
    private void password() {
        LinearLayout root = ui.screen("Heslo", "Můj účet");
        LinearLayout section = ui.section(root, "");
        EditText current = api().canSetPassword() ? null : ui.field(section, "Současné heslo", "", MainActivity.PASSWORD);
        EditText next = ui.field(section, "Nové heslo", "", MainActivity.PASSWORD);
        EditText confirmation = ui.field(section, "Zopakujte nové heslo", "", MainActivity.PASSWORD);
        SvjApi.Mutation mutation = new SvjApi.Mutation();
        View[] button = new View[1];
        button[0] = ui.action(root, current == null ? "Nastavit heslo" : "Změnit heslo", () -> {
            // Compared as raw text without trimming, so spaces count toward both the match and the
            // non-empty check.
            String replacement = next.getText().toString();
            if (replacement.isEmpty()) { next.setError("Zadejte nové heslo."); return; }
            if (!replacement.equals(confirmation.getText().toString())) { confirmation.setError("Hesla se neshodují."); return; }
            JSONObject payload = Json.object("newPassword", replacement);
            if (current != null) {
                // Checked after the new-password checks, so their errors show first.
                if (current.length() == 0) { current.setError("Zadejte současné heslo."); return; }
                Json.put(payload, "currentPassword", current.getText().toString());
            }
            ui.mutate(button[0], mutation, "account/password", "POST", payload, Collections.emptyList(), false, result -> {
                ui.toast("Heslo bylo uloženo. Přihlaste se znovu."); ui.logout();
            });
        });
    }

    /**
     * Adds a labelled row only for a non-empty value, so screens can call it for every field.
     */
    private void line(LinearLayout section, String label, String value, String icon) {
        if (!value.isEmpty()) ui.row(section, label, value, icon, null);
    }

    /**
     * Adds a titled paragraph section only when the body is non-empty.
     */
    private void details(LinearLayout root, String title, String body) {
        if (!body.isEmpty()) ui.paragraph(ui.section(root, title), body);
    }

    /**
     * Ordered tile list. Index 0 must stay the admin entry: home adds get(0) only for admins and
     * walks subList(1, ...) for everyone. Every path also needs a case in navigate.
     */
    private static final List<Destination> SHORTCUTS = List.of(
        new Destination("Admin", "admin", "admin/dashboard"),
        new Destination("Články", "article", "articles"),
        new Destination("Události", "calendar", "events"),
        new Destination("Dokumenty", "document", "documents"),
        new Destination("Závady", "tool", "defects"),
        new Destination("Požadavky", "chat", "tickets"),
        new Destination("Kontakty", "user", "contacts"),
        new Destination("Hlasování", "vote", "polls"),
        new Destination("O domě", "home", "company"));

    /**
     * The path is both the probe endpoint used by home and the key passed to navigate.
     */
    private record Destination(String title, String icon, String path) {
    }

    /**
     * One catalogue load: info from the limit-1 get, read for its categories, and items from the
     * list call.
     */
    record Catalog(JSONObject info, List<JSONObject> items) {
    }
}
