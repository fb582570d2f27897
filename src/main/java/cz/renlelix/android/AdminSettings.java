/*
 * Builds the administrator settings screens: company details and cover photo, theme, subscription,
 * credit, invoices, user exports, the change log, a cadastre workflow (settings, requests, unit
 * comparison, pairing and import) and an assistant chat. Each screen method creates a view with
 * ui.screen, captures the current session and calls ui.load with a supplier that queries the
 * server and a callback that fills the view with rows, forms or links to nested screens. Most hand
 * ui::reload to ui.load as its final argument. Forms come from AdminForms.Form and are saved with
 * PATCH, followed by a reload. Arbitrary JSON records are drawn by renderRecord, which turns keys
 * into labels through LABELS or human. The inner Conversation class keeps the chat history,
 * conversation id, pending proposal and contacts, and redraws its log after each accepted server
 * reply.
 */
package cz.renlelix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state of its own besides the activity and the shared AdminScreens helper; the session
 * is read from the activity each time a screen is built.
 */
final class AdminSettings {
    /**
     * Base path for every cadastre endpoint built below: the settings, the municipality, district
     * and territory lookups, the requests and their sub-resources.
     */
    private static final String CADASTRE = "admin/cadastre";
    /**
     * Fixed labels used by human(); keys missing here fall back to camelCase splitting.
     * Map.ofEntries throws at class initialisation if a key is added twice.
     */
    private static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("id", "ID"), Map.entry("type", "Typ"), Map.entry("status", "Stav"),
            Map.entry("name", "Název"), Map.entry("title", "Název"), Map.entry("titleDeed", "List vlastnictví"),
            Map.entry("buildingNumber", "Číslo budovy"), Map.entry("buildingType", "Druh budovy"),
            Map.entry("createdAt", "Vytvořeno"), Map.entry("occurredAt", "Čas změny"),
            Map.entry("changeCount", "Počet změn"), Map.entry("operationId", "Operace"),
            Map.entry("oldValue", "Původní hodnota"), Map.entry("newValue", "Nová hodnota"),
            Map.entry("userId", "Uživatel"), Map.entry("unitId", "Jednotka"),
            Map.entry("matchStatus", "Shoda"), Map.entry("ownerNames", "Jména vlastníků"),
            Map.entry("ownerAddresses", "Adresy vlastníků"), Map.entry("ownerKey", "Identifikátor vlastníka"),
            Map.entry("cadastreId", "Identifikátor v katastru"), Map.entry("matchedUnitId", "Spárovaná jednotka"),
            Map.entry("matchedUserId", "Spárovaný uživatel"), Map.entry("description", "Popis"),
            Map.entry("error", "Chyba"), Map.entry("message", "Zpráva"));
    private final MainActivity ui;
    private final AdminScreens admin;
    AdminSettings(MainActivity ui, AdminScreens admin) { this.ui = ui; this.admin = admin; }
    /**
     * Each screen copies this into a local once, so its supplier and callbacks all use the session
     * that was current when the screen was built.
     */
    private SvjApi.Session api() { return ui.session; }
    void company() {
        // The form is built from the admin/company response, so each field starts from the value
        // the server holds under the same key.
        LinearLayout screen = ui.screen("Společenství", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.get("admin/company"), data -> {
            AdminForms.Form form = admin.forms.new Form(screen, data); form.field("name", "Název domu", MainActivity.TEXT, true);
            form.field("email", "Kontaktní e-mail", MainActivity.EMAIL, false);
            admin.richField(form, "workingHours", "workingHoursHtml", "Úřední hodiny", true); admin.richField(form, "description", "descriptionHtml", "Popis", true);
            companyAddress(form, "svj", "Společenství vlastníků"); companyAddress(form, "bd", "Bytové družstvo");
            form.save("Uložit údaje", "admin/company", "PATCH", null, false, () -> form.payload(true), saved -> {
                // The name is taken from the saved response; if it is empty, the locally held
                // company name is left unchanged and the screen only reloads.
                String name = Json.text(saved, "name"); if (name.isEmpty()) { ui.reload(); return; }
                // The supplier returns true only because ui.submit needs a result; the callback
                // ignores it and shows the toast, then reloads.
                ui.submit(null, () -> { session.updateCompanyName(name); return true; }, done -> { ui.toast("Údaje uloženy."); ui.reload(); });
            });
            // The current cover comes from the company endpoint rather than admin/company. It is
            // drawn in its own section through two chained loads: first the JSON, then the image
            // bytes.
            LinearLayout coverSection = ui.section(screen, "Úvodní fotografie"); ui.load(coverSection, () -> session.get("company"), current -> {
                String coverUrl = Json.text(current, "coverUrl");
                // No image request is made when coverUrl is empty. A null bitmap leaves the
                // section without a picture.
                if (!coverUrl.isEmpty()) ui.load(coverSection, () -> ui.bitmap(session.cover(coverUrl).bytes(), 800), prepared -> {
                    if (prepared != null) ui.image(coverSection, prepared, "Fotografie domu", ui.dp(220));
                }, null);
            }, null);
            // The Mutation is created once per screen build, so every tap of the upload button on
            // this screen passes the same object to ui.mutate.
            MainActivity.AttachmentInput cover = ui.new AttachmentInput(screen, true, 1); SvjApi.Mutation coverMutation = new SvjApi.Mutation();
            // A tap does nothing while no file is picked or the picker is still loading. A
            // successful upload reloads the screen so the new cover is shown.
            ui.action(screen, "Nahrát fotografii", () -> { if (!cover.files.isEmpty() && !cover.loading) ui.mutate(null, coverMutation, "admin/company/cover", "POST", Json.object(), cover.files, false, done -> ui.reload()); });
            // optInt returns 0 for a missing coverId, so the remove command only appears when the
            // server reports a positive id.
            if (data.optInt("coverId") > 0) admin.command(screen, "Odebrat fotografii", "admin/company/cover", "DELETE", Json.object(), ui::reload);
        }, ui::reload);
    }
    private void companyAddress(AdminForms.Form form, String prefix, String name) {
        // Field keys are the prefix plus a fixed suffix. For example, prefix "svj" yields svjName,
        // svjStreet, svjCity and so on up to svjRegistry. The saved payload therefore depends on
        // the prefix, and none of these fields is required.
        form.section(name); form.field(prefix + "Name", "Název", MainActivity.TEXT, false);
        form.field(prefix + "Street", "Ulice", MainActivity.TEXT, false);
        form.field(prefix + "City", "Město", MainActivity.TEXT, false);
        form.field(prefix + "Zip", "PSČ", MainActivity.TEXT, false); form.field(prefix + "State", "Stát", MainActivity.TEXT, false);
        form.field(prefix + "Id", "IČO", MainActivity.TEXT, false); form.field(prefix + "Vat", "DIČ", MainActivity.TEXT, false);
        form.field(prefix + "Registry", "Rejstřík", MainActivity.MULTILINE, false);
    }
    void theme() { LinearLayout screen = ui.screen("Vzhled webu", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.get("admin/company/theme"), data -> {
        // Each key of the options object becomes an option key, and its string value becomes the
        // shown title. For example, {"options":{"dark":"Dark"}} gives Option("dark","Dark").
        JSONObject options = Json.child(data, "options"); List<AdminForms.Option> values = new ArrayList<>(); options.keys().forEachRemaining(key -> values.add(new AdminForms.Option(key, Json.text(options, key))));
        AdminForms.Form form = admin.forms.new Form(screen, data); form.select("theme", "Motiv webu", values, false, true);
        form.save("Uložit motiv", "admin/company/theme", "PATCH", null, false, () -> form.payload(true), saved -> { ui.toast("Motiv uložen."); ui.reload(); });
    }, ui::reload); }
    void subscription() { LinearLayout screen = ui.screen("Tarif a předplatné", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.get("subscription"), data -> {
        // admin.fields takes alternating key and label arguments; the screen is read-only, with no
        // form or save action.
        LinearLayout section = ui.section(screen, ""); admin.fields(section, data, "plan", "Tarif", "paidUntil", "Zaplaceno do", "monthlyPrice", "Měsíční cena", "credit", "Kredit", "currency", "Měna", "autoRenew", "Automatické prodlužování", "storageUsedMb", "Využito (MB)", "storageQuotaMb", "Kapacita (MB)");
    }, ui::reload); }
    /**
     * The first request passes limit=1 and only balance and currency are read from it; the
     * movements come from a separate list call rendered below the balance.
     */
    void credit() { LinearLayout screen = ui.screen("Kredit", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.get("admin/credit", Map.of("limit", "1")), data -> {
        ui.row(ui.section(screen, ""), "Zůstatek", Json.join(" ", Json.text(data, "balance"), Json.text(data, "currency")), "info", null);
        ui.load(screen, () -> session.list("admin/credit"), items -> {
            // Each movement row shows the item title plus amount and formatted creation date
            // joined by " · ".
            if (items.isEmpty()) ui.empty(screen, "Žádné pohyby kreditu", "", "info"); else { LinearLayout section = ui.section(screen, "Pohyby kreditu"); for (JSONObject item : items) ui.row(section, AdminScreens.title(item), Json.join(" · ", Json.text(item, "amount"), MainActivity.date(Json.text(item, "createdAt"), true)), "info", null); }
        }, ui::reload);
    }, ui::reload); }
    void invoices() { LinearLayout screen = ui.screen("Faktury", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.list("invoices"), rows -> {
        // Json.text gets invoiceNumber, number and id as alternative keys for the title. The
        // detail path uses optInt, so a row without an id links to invoices/0.
        if (rows.isEmpty()) ui.empty(screen, "Žádné faktury", "Server zatím nevystavil fakturu.", "document"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject item : rows) { String title = Json.join(" ", "Faktura", Json.text(item, "invoiceNumber", "number", "id")); String path = "invoices/" + item.optInt("id"); ui.row(section, title, Json.join(" ", Json.text(item, "total", "amount"), Json.text(item, "currency")), "document", () -> ui.open(() -> invoice(path, title))); } }
    }, ui::reload); }
    private void invoice(String path, String title) { LinearLayout screen = ui.screen(title, "Faktury"); SvjApi.Session session = api(); ui.load(screen, () -> session.get(path), data -> {
        // Several keys share a label (issuedOn/issuedAt, dueOn/dueAt/dueDate, total/amount), so
        // the same caption is used whichever of these names the response carries.
        admin.fields(ui.section(screen, ""), data, "invoiceNumber", "Číslo faktury", "issuedOn", "Vystaveno", "issuedAt", "Vystaveno", "dueOn", "Splatnost", "dueAt", "Splatnost", "dueDate", "Splatnost", "status", "Stav", "paid", "Uhrazeno", "paidOn", "Datum úhrady", "total", "Částka", "amount", "Částka", "currency", "Měna");
        // The PDF is fetched from the invoice path plus /pdf and named after the screen title.
        ui.action(screen, "Otevřít PDF", () -> ui.open(() -> ui.file(title + ".pdf", path + "/pdf")));
    }, ui::reload); }
    /**
     * scope is a supplier read at tap time, so the current choice applies to both the CSV download
     * and the e-mail list. Its values come from the fixed list, which is why they are appended to
     * the URL without encoding.
     */
    void userExport() { LinearLayout screen = ui.screen("Export uživatelů", "Admin"); Supplier<String> scope = ui.choose(ui.section(screen, ""), "Rozsah", List.of("all", "units", "shares"), List.of("Všichni uživatelé", "Jednotky SVJ", "Členové družstva"), "all", null); ui.action(screen, "Exportovat CSV", () -> { String url = "admin/exports/users?scope=" + scope.get(); ui.open(() -> ui.file("Export uživatelů.csv", url)); }); admin.nested(screen, "Seznam e-mailů", "user", () -> emails(scope.get())); }
    // Pages through the export until the server reports no further offset; a non-advancing offset is an error.
    private void emails(String scope) { LinearLayout screen = ui.screen("Seznam e-mailů", "Export uživatelů"); SvjApi.Session session = api(); ui.load(screen, () -> { List<String> values = new ArrayList<>(); for (int offset = 0; ; ) { JSONObject page = session.get("admin/exports/emails", Map.of("scope", scope, "limit", "100", "offset", Integer.toString(offset))); JSONArray array = Json.array(page, "items"); for (int index = 0; index < array.length(); index++) { Object value = array.opt(index); if (value instanceof String text) values.add(text); } int next = Json.child(page, "pagination").optInt("nextOffset", -1); if (next < 0) break; if (next <= offset) throw new IOException("Stránkování seznamu se nezdařilo."); offset = next; } return values; }, values -> { if (values.isEmpty()) ui.empty(screen, "Žádné e-mailové adresy", "", "user"); else { String text = String.join("\n", values); ui.action(screen, "Sdílet seznam", () -> ui.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))); ui.paragraph(ui.section(screen, ""), text); } }, ui::reload); }
    void logs() { LinearLayout screen = ui.screen("Audit změn", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.list("admin/logs"), entries -> {
        // Rows without an operationId get no click handler. The id is URL-encoded because it
        // becomes a path segment. When occurredAt formats to an empty string, a generic caption
        // replaces the date.
        if (entries.isEmpty()) ui.empty(screen, "Žádné záznamy", "", "calendar"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject entry : entries) { String operation = Json.text(entry, "operationId"); ui.row(section, MainActivity.date(Json.text(entry, "occurredAt"), true).isEmpty() ? "Změna v administraci" : MainActivity.date(Json.text(entry, "occurredAt"), true), "Počet změn: " + entry.optInt("changeCount"), "calendar", operation.isEmpty() ? null : () -> ui.open(() -> detail("admin/logs/" + Uri.encode(operation), "Změny operace"))); } }
    }, ui::reload); }
    /**
     * Renders each listed entry as a separate record section titled by AdminScreens.title,
     * starting at depth 0.
     */
    void records(String path, String title) { LinearLayout screen = ui.screen(title, ""); SvjApi.Session session = api(); ui.load(screen, () -> session.list(path), entries -> {
        if (entries.isEmpty()) ui.empty(screen, "Žádné záznamy", "", "info"); else for (JSONObject entry : entries) renderRecord(screen, AdminScreens.title(entry), entry, 0);
    }, ui::reload); }
    /**
     * Shows one object with an untitled top section; nested objects and arrays become titled
     * sections below it.
     */
    void detail(String path, String title) { LinearLayout screen = ui.screen(title, ""); SvjApi.Session session = api(); ui.load(screen, () -> session.get(path), data -> renderRecord(screen, "", data, 0), ui::reload); }
    // Renders nested objects and object arrays as their own sections, up to a depth of four.
    private void renderRecord(LinearLayout screen, String title, JSONObject data, int depth) {
        // Nesting passes depth + 1, so levels 0 through 4 are drawn and a child at depth 5 returns
        // at once. An empty object returns before any section is created. Child sections are added
        // to the screen, not to this section, so they always appear below their parent's rows.
        if (depth > 4 || data.length() == 0) return; LinearLayout section = ui.section(screen, title); data.keys().forEachRemaining(key -> {
            // Skips planToken, every key ending in Url and attachments; importPlan still reads
            // planToken straight from the JSON.
            if (key.equals("planToken") || key.endsWith("Url") || key.equals("attachments")) return;
            String label = human(key); Object value = data.opt(key);
            if (value instanceof JSONObject item) { renderRecord(screen, label, item, depth + 1); return; }
            // An array counts as a list of records only when its first element is an object;
            // otherwise it falls through and is shown as a single value.
            if (value instanceof JSONArray array && array.optJSONObject(0) != null) { for (JSONObject item : Json.rows(array)) renderRecord(screen, label, item, depth + 1); return; }
            // Any key ending in At is treated as a timestamp and passed through the date
            // formatter.
            String text = AdminScreens.display(value); if (key.endsWith("At")) text = MainActivity.date(text, true);
            if (!text.isEmpty()) ui.row(section, label, text, "", null);
        });
        // Hides the section, including its title, when every key was skipped, empty or drawn as a
        // nested section.
        if (section.getChildCount() == 0) section.setVisibility(View.GONE);
    }
    /**
     * For example, "parcelNumber" has no fixed label, so the regex inserts a space at the
     * lower-to-upper boundary and the first letter is capitalised, giving "Parcel Number". An
     * empty key yields "".
     */
    private String human(String key) { String fixed = LABELS.get(key); if (fixed != null) return fixed; String text = key.replaceAll("([a-z])([A-Z])", "$1 $2"); return text.isEmpty() ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1); }
    /**
     * The link to the request list is added before the settings load, so it is present even for
     * users without edit rights.
     */
    void cadastre() { LinearLayout screen = ui.screen("Katastr nemovitostí", "Admin"); admin.nested(screen, "Žádosti z katastru", "calendar", () -> requests("")); SvjApi.Session session = api(); ui.load(screen, () -> session.get(CADASTRE), data -> {
        // Without building_edit, the settings are only shown read-only through renderRecord.
        if (!session.permits("building_edit")) { renderRecord(screen, "Nastavení", data, 0); return; }
        // One-element arrays hold the picks because the lambdas below can only capture effectively
        // final variables. The labels array lets a lambda update views that are created after it.
        // nullableInteger keeps a JSON null apart from 0.
        AdminForms.Form form = admin.forms.new Form(screen, data); Integer[] municipality = {nullableInteger(data, "municipalityId")}; Integer[] district = {nullableInteger(data, "districtId")}; Integer[] territory = {nullableInteger(data, "territoryId")}; TextView[] labels = new TextView[3];
        // Picking the same municipality again changes nothing. Picking a different one clears the
        // district and territory and resets their labels, because those lookups are filtered by
        // municipality. A non-numeric option key would throw NumberFormatException from parseInt.
        labels[0] = ui.secondary(form.group, place("Obec", municipality[0]), () -> admin.forms.lookupDialog("Obec", CADASTRE + "/municipalities", value -> { int selected = Integer.parseInt(value.key()); if (municipality[0] != null && municipality[0] == selected) return; municipality[0] = selected; district[0] = null; territory[0] = null; labels[0].setText("Obec · " + value.title()); labels[1].setText(place("Část obce", null)); labels[2].setText(place("Katastrální území", null)); }));
        labels[1] = ui.secondary(form.group, place("Část obce", district[0]), () -> choosePlace("Část obce", "districts", municipality[0], value -> { district[0] = Integer.parseInt(value.key()); labels[1].setText("Část obce · " + value.title()); }));
        labels[2] = ui.secondary(form.group, place("Katastrální území", territory[0]), () -> choosePlace("Katastrální území", "territories", municipality[0], value -> { territory[0] = Integer.parseInt(value.key()); labels[2].setText("Katastrální území · " + value.title()); }));
        // Each form.add supplier is read when the payload is built, so the save sends the latest
        // picks and not the values loaded with the screen.
        form.add("municipalityId", () -> municipality[0], municipality[0]); form.add("districtId", () -> district[0], district[0]); form.add("territoryId", () -> territory[0], territory[0]);
        // The building type is sent as option key "1" or "2".
        form.select("buildingType", "Druh budovy", AdminForms.options("1", "Číslo popisné", "2", "Číslo evidenční"), true, false); form.integer("buildingNumber", "Číslo budovy", false); form.integer("titleDeed", "List vlastnictví", false);
        form.save("Uložit nastavení", CADASTRE, "PATCH", null, false, () -> form.payload(true), saved -> { ui.toast("Nastavení uloženo."); ui.reload(); });
    }, ui::reload); }
    /**
     * For example, ("Obec", 42) gives "Obec · 42", and a null id shows the choose prompt. After a
     * lookup, the callers replace the id with the option title.
     */
    private String place(String label, Integer id) { return label + " · " + (id == null ? "Vybrat" : id); }
    /**
     * isNull is true both for a missing key and for JSON null, so both become null; any other
     * value goes through optInt.
     */
    private Integer nullableInteger(JSONObject data, String name) { return data.isNull(name) ? null : data.optInt(name); }
    /**
     * District and territory lookups need a municipality id for their query string; without one,
     * the user only gets a toast.
     */
    private void choosePlace(String title, String collection, Integer municipality, Consumer<AdminForms.Option> selected) { if (municipality == null) ui.toast("Nejdřív vyberte obec."); else admin.forms.lookupDialog(title, CADASTRE + "/" + collection + "?municipalityId=" + municipality, selected); }
    /**
     * Changing the status choice calls requests again with the new value and builds a new screen.
     * An empty status sends no query. The final argument rebuilds this screen with the same
     * status.
     */
    private void requests(String status) { LinearLayout screen = ui.screen("Žádosti z katastru", ""); ui.choose(ui.section(screen, ""), "Stav žádosti", List.of("", "pending", "completed", "failed"), List.of("Všechny", "Čeká", "Dokončeno", "Chyba"), status, AdminSettings.this::requests); SvjApi.Session session = api(); ui.load(screen, () -> session.list(CADASTRE + "/requests", status.isEmpty() ? SvjApi.NO_QUERY : Map.of("status", status)), items -> {
        // Type "lv" gets one caption and any other type gets the other. Unknown status values are
        // shown as they arrive.
        if (items.isEmpty()) ui.empty(screen, "Žádné žádosti", "", "home"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject item : items) { int id = item.optInt("id"); ui.row(section, Json.text(item, "type").equals("lv") ? "List vlastnictví" : "Aktualizace dat", Json.join(" · ", switch (Json.text(item, "status")) { case "pending" -> "Čeká"; case "completed" -> "Dokončeno"; case "failed" -> "Chyba"; default -> Json.text(item, "status"); }, MainActivity.date(Json.text(item, "createdAt"), true)), "home", () -> ui.open(() -> request(id))); } }
    }, () -> requests(status)); }
    /**
     * Actions appear only for completed requests. The XML download needs building_edit; the unit
     * comparison is shown for every "data" request, while pairing and the import plan also need
     * building_edit.
     */
    private void request(int id) { LinearLayout screen = ui.screen("Žádost " + id, "Katastr nemovitostí"); String path = CADASTRE + "/requests/" + id; SvjApi.Session session = api(); ui.load(screen, () -> session.get(path), data -> { renderRecord(screen, "", data, 0); if (Json.text(data, "status").equals("completed")) { boolean write = session.permits("building_edit"); if (write) admin.nested(screen, "Stáhnout XML", "document", () -> ui.file("Výpis z katastru.xml", path + "/xml")); if (Json.text(data, "type").equals("data")) { admin.nested(screen, "Porovnání jednotek", "home", () -> records(path + "/comparison", "Porovnání jednotek")); if (write) { admin.nested(screen, "Párování evidence", "home", () -> pairings(path, false)); admin.nested(screen, "Plán importu", "document", () -> importPlan(path)); } } } }, ui::reload); }
    /**
     * The plan token hidden by renderRecord is sent back in the import POST. Without a token, no
     * import button is shown. After a successful import, the screen goes back.
     */
    private void importPlan(String requestPath) { LinearLayout screen = ui.screen("Plán importu", "Katastr nemovitostí"); SvjApi.Session session = api(); ui.load(screen, () -> session.get(requestPath + "/import-plan"), plan -> { renderRecord(screen, "Plánované změny", plan, 0); String token = Json.text(plan, "planToken"); if (!token.isEmpty()) admin.command(screen, "Provést import podle plánu", requestPath + "/import", "POST", Json.object("planToken", token), () -> { ui.toast("Import dokončen."); ui.back(); }); }, ui::reload); }
    /**
     * The owners flag selects both the list query kind and the preselected choice; switching the
     * choice rebuilds the screen through a new pairings call.
     */
    private void pairings(String requestPath, boolean owners) { LinearLayout screen = ui.screen("Párování evidence", "Katastr nemovitostí"); ui.choose(ui.section(screen, ""), "Párovat", List.of("units", "owners"), List.of("Jednotky", "Vlastníky"), owners ? "owners" : "units", value -> pairings(requestPath, value.equals("owners"))); SvjApi.Session session = api(); ui.load(screen, () -> session.list(requestPath + "/pairings", Map.of("kind", owners ? "owners" : "units")), entries -> {
        // The row label is read from name, title, ownerKey or cadastreId as alternative keys, and
        // the whole entry object is passed on to the pairing screen.
        if (entries.isEmpty()) ui.empty(screen, "Žádné položky k párování", "", "home"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject entry : entries) { String label = Json.text(entry, "name", "title", "ownerKey", "cadastreId"); ui.row(section, label, "", "home", () -> ui.open(() -> pairing(requestPath, owners, entry))); } }
    }, () -> pairings(requestPath, owners)); }
    /**
     * Owners map to collection users, lookup users, key field ownerKey and match field
     * matchedUserId; units map to units, localUnits, cadastreId and matchedUnitId. Saving needs
     * both a picked id and a non-null key field, and sends a PUT with {keyField: value}. The
     * unpair path is built from the match held when the screen opened, so a later lookup pick does
     * not change it.
     */
    private void pairing(String requestPath, boolean owners, JSONObject entry) { LinearLayout screen = ui.screen(owners ? "Spárovat vlastníka" : "Spárovat jednotku", "Katastr nemovitostí"); renderRecord(screen, "", entry, 0); String collection = owners ? "users" : "units"; String lookup = owners ? "users" : "localUnits"; String keyField = owners ? "ownerKey" : "cadastreId"; String key = owners ? "matchedUserId" : "matchedUnitId"; String[] current = {Json.text(entry, key)}; TextView[] label = new TextView[1]; label[0] = ui.secondary(screen, owners ? "Vybrat uživatele" : "Vybrat jednotku", () -> admin.forms.lookupDialog("Vybrat z evidence domu", requestPath + "/pairings?kind=" + lookup, value -> { current[0] = value.key(); label[0].setText(value.title()); })); SvjApi.Mutation save = new SvjApi.Mutation(); ui.action(screen, "Uložit párování", () -> { if (current[0].isEmpty() || entry.isNull(keyField)) { ui.toast("Vyberte položku z evidence."); return; } ui.mutate(null, save, requestPath + "/pairings/" + collection + "/" + current[0], "PUT", Json.object(keyField, entry.opt(keyField)), List.of(), false, done -> ui.back()); }); if (!owners && !current[0].isEmpty()) admin.command(screen, "Zrušit párování jednotky", requestPath + "/pairings/units/" + current[0], "DELETE", Json.object(), ui::back); }
    /**
     * session.chat(null, null) only fetches the initial assistant state, and no message is sent
     * here.
     */
    void chat() { LinearLayout screen = ui.screen("AI asistent", Json.text(api().company, "name")); SvjApi.Session session = api(); ui.load(screen, () -> session.chat(null, null), data -> {
        // Both a failed response and a forbidden or unavailable mode show an empty state with the
        // server's message instead of the conversation.
        if (!data.optBoolean("ok")) { ui.empty(screen, "Asistent není dostupný", Json.text(data, "message"), "chat"); return; }
        String mode = Json.text(Json.child(data, "capabilities"), "mode"); if (Set.of("forbidden", "unavailable").contains(mode)) { ui.empty(screen, "Asistent není dostupný", Json.text(data, "message"), "chat"); return; }
        new Conversation(screen, session, mode).apply(data);
    }, ui::reload); }
    /**
     * Holds the chat state for one screen. Server replies first pass submit, then apply, then
     * render, which rebuilds the whole log.
     */
    private final class Conversation {
        final LinearLayout log; final EditText message; final SvjApi.Session session; final String mode;
        /**
         * Consent is stored per session under "sharing:" plus the session id, so approving one
         * session does not approve another.
         */
        final SharedPreferences preferences = ui.getSharedPreferences("assistant", Context.MODE_PRIVATE);
        /**
         * One Mutation is shared by all submits of this conversation. messages holds the history
         * sent to the server, id stays empty until the server returns a conversation id, and
         * proposal is the pending proposal, if any.
         */
        final SvjApi.Mutation operation = new SvjApi.Mutation(); final List<JSONObject> messages = new ArrayList<>(); JSONObject proposal; String id = ""; List<JSONObject> contacts = List.of();
        Conversation(LinearLayout screen, SvjApi.Session session, String mode) {
            // The log column is added to the screen before the input section, so messages appear
            // above the text field.
            this.session = session; this.mode = mode; log = ui.column(); screen.addView(log); message = ui.field(ui.section(screen, ""), "Zpráva", "", MainActivity.MULTILINE); message.setHint("Napište zprávu…");
            // Empty input is ignored. Without stored consent, the message is sent only after the
            // dialog is accepted, and the consent flag is saved first.
            ui.action(screen, "Odeslat zprávu", () -> { String text = MainActivity.value(message); if (text.isEmpty()) return; String approved = "sharing:" + session.id(); Runnable send = () -> send(text); if (preferences.getBoolean(approved, false)) send.run(); else ui.confirm("Povolit zpracování zpráv asistentem?", "RenleLix může předat zprávu, historii konverzace a související údaje z domu společnosti OpenAI. Souhlas lze odvolat v nastavení asistenta.", () -> { preferences.edit().putBoolean(approved, true).apply(); send.run(); }); });
            // Revoking removes the key, which then reads as false. Enabling again asks for
            // confirmation before the flag is written.
            ui.secondary(screen, "Nastavení asistenta", () -> { String approved = "sharing:" + session.id(); boolean enabled = preferences.getBoolean(approved, false); new AlertDialog.Builder(ui).setTitle("Předávání dat společnosti OpenAI").setMessage(enabled ? "Předávání je povolené." : "Předávání je vypnuté.").setNegativeButton("Zavřít", null).setPositiveButton(enabled ? "Odvolat souhlas" : "Povolit", (dialog, button) -> { if (enabled) preferences.edit().remove(approved).apply(); else ui.confirm("Povolit předávání dat?", "RenleLix může předat zprávu, historii a související údaje z domu společnosti OpenAI.", () -> preferences.edit().putBoolean(approved, true).apply()); }).show(); });
        }
        // Sends at most the last 30 messages of the history, including the new one.
        void send(String text) { JSONObject payload = Json.object("action", "chat", "messages", new JSONArray(new ArrayList<>(messages) {{ add(Json.object("role", "user", "content", text)); }}.subList(Math.max(messages.size() + 1 - 30, 0), messages.size() + 1))); if (!id.isEmpty()) Json.put(payload, "conversation_id", id); submit(payload, () -> { messages.add(Json.object("role", "user", "content", text)); message.setText(""); }); }
        /**
         * The idempotency key is taken before the background call. A response without ok raises an
         * IOException with the error and message, or a generic text when both are empty. On
         * success, accepted runs before apply, so the user message is added to local history only
         * after the server took it.
         */
        void submit(JSONObject payload, Runnable accepted) { String key = operation.key("POST", "chat", payload, List.of()); ui.submit(null, () -> { JSONObject response = session.chat(payload, key); if (!response.optBoolean("ok")) { String error = Json.join(" ", AdminScreens.display(response.opt("error")), Json.text(response, "message")); throw new IOException(error.isEmpty() ? "Zprávu se nepodařilo zpracovat." : error); } return response; }, data -> { operation.complete(); accepted.run(); apply(data); }); }
        /**
         * A messages array replaces the whole local history. Otherwise, the first non-empty reply
         * key is appended as an assistant message. The proposal is replaced only when the key is
         * present, while contacts are recomputed on every reply.
         */
        void apply(JSONObject data) { String current = Json.text(data, "conversation_id", "conversationId"); if (!current.isEmpty()) id = current; if (data.has("messages")) { messages.clear(); messages.addAll(Json.rows(Json.array(data, "messages"))); } else { String reply = Json.text(data, "reply", "answer", "text", "response", "message"); if (!reply.isEmpty()) messages.add(Json.object("role", "assistant", "content", reply)); } if (data.has("proposal")) proposal = data.optJSONObject("proposal"); contacts = Json.rows(Json.array(Json.child(data, "contacts"), "items")); render(); }
        void render() {
            // Clears the log and redraws it from the current state, so repeated renders never
            // duplicate entries.
            log.removeAllViews();
            // Messages with empty content are skipped; any role other than "user" is captioned as
            // the assistant.
            for (JSONObject item : messages) { String text = Json.text(item, "content"); if (!text.isEmpty()) ui.paragraph(ui.section(log, Json.text(item, "role").equals("user") ? "Vy" : "Asistent"), text); }
            if (!contacts.isEmpty()) { LinearLayout section = ui.section(log, "Nalezené kontakty"); for (JSONObject item : contacts) ui.row(section, Json.text(item, "name"), Json.join("\n", Json.text(item, "phone"), Json.text(item, "email"), Json.text(item, "note")), "user", null); }
            // The local copy lets the button lambdas act on the proposal shown now, even if a
            // later reply replaces the field.
            JSONObject current = proposal;
            // A proposal is shown only when its id is not null. The confirm action is hidden in
            // demo_read_only mode, while the reject action is always offered.
            if (current != null && !current.isNull("id")) { String title = Json.text(current, "title"); LinearLayout section = ui.section(log, title.isEmpty() ? "Návrh asistenta" : title); for (JSONObject field : Json.rows(Json.array(current, "fields"))) ui.row(section, Json.text(field, "label"), AdminScreens.display(field.opt("value")), "", null); if (!mode.equals("demo_read_only")) ui.action(log, "Zkontrolovat a potvrdit", () -> ui.confirm("Provést navržené změny?", title, () -> resolve(current, true))); ui.secondary(log, "Odmítnout návrh", () -> resolve(current, false)); }
        }
        /**
         * Sends the proposal id with a confirm or cancel action. The proposal is cleared before
         * apply, so it stays shown only if the response carries a new proposal.
         */
        private void resolve(JSONObject current, boolean confirmed) { submit(Json.object("action", confirmed ? "assistant_confirm" : "assistant_cancel", "proposal_id", current.opt("id")), () -> proposal = null); }
    }
}
