/*
 * Builds the administration part of the app: a menu of modules filtered by the session's
 * permissions, and list, filter, detail and editor screens that one code path serves for many
 * record kinds. The static SECTIONS table drives the menu, each module's required permissions and
 * the flattened ADMIN_PERMISSIONS. Control runs from home through navigate, either to
 * AdminSettings or AdminDecisions, or to list, then detail, then editor. Each screen is made with
 * ui.screen and filled by ui.load using the session read from ui.session. A kind string chooses
 * write permission, form fields, metadata endpoints and nested screens, so a new kind needs
 * matching cases in canWrite, metadata, detail and editor. Helpers for relations, attachments,
 * publication and confirmed commands, plus title, subtitle and display, turn JSON records into
 * rows and requests.
 */
package cz.renlelix.android;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the MainActivity, the resident screens used for ticket details, and the form, settings and
 * decision helpers that all admin screens share.
 */
final class AdminScreens {
    /**
     * Ordered menu definition; each module id is both the key in navigate and the tail of its
     * "admin/<id>" path. Each space-separated permission string is split into an array and passed
     * to api().permits to decide whether the module appears. Sections with empty titles are still
     * rendered as untitled sections, and the first one is kept even when none of its modules is
     * permitted.
     */
    private static final List<Section> SECTIONS = List.of(
            new Section("", List.of(
                    new Module("tasks", "Úkolovník", "vote", "task"),
                    new Module("tickets", "Požadavky na výbor", "chat", "ticket_edit"))),
            new Section("Správce (domovník)", List.of(
                    new Module("defects", "Nahlášené závady", "tool",
                            "troubleshooting troubleshooting_edit"),
                    new Module("revisions", "Revize", "vote", "revision revision_edit"),
                    new Module("maintenance", "Provozní deník", "document",
                            "maintenance maintenance_edit"))),
            new Section("Správa obsahu (web)", List.of(
                    new Module("articles", "Články", "article", "article"),
                    new Module("events", "Události", "calendar", "event"),
                    new Module("documents", "Dokumenty", "document", "document"),
                    new Module("company", "Společenství", "home", "company"),
                    new Module("theme", "Vzhled webu", "home", "company"))),
            new Section("", List.of(
                    new Module("users", "Uživatelé", "user", "user user_edit"),
                    new Module("cadastre", "Katastr nemovitostí", "home",
                            "building building_edit"),
                    new Module("units", "Jednotky", "home", "building building_edit"),
                    new Module("shares", "Družstvo", "home", "building building_edit"),
                    new Module("polls", "Ankety, hlasování", "vote", "poll_edit"),
                    new Module("meetings", "Schůze", "calendar", "meeting_edit"))),
            new Section("Nástroje", List.of(
                    new Module("userExport", "Export uživatelů", "document", "user user_edit"),
                    new Module("logs", "Audit změn", "calendar", "log"))),
            new Section("Administrace", List.of(
                    new Module("subscription", "Tarif a předplatné", "info", "subscription"),
                    new Module("credit", "Kredit", "info", "subscription"),
                    new Module("invoices", "Faktury", "document", "subscription"),
                    new Module("export", "Právo na data (export)", "document", "subscription"),
                    new Module("groups", "Skupiny oprávnění", "admin", "group group_edit"))));
    /**
     * Every permission name used by any module, taken in menu order with duplicates dropped; for
     * example "building building_edit" appears for three modules but each name is listed once.
     */
    static final String[] ADMIN_PERMISSIONS = SECTIONS.stream()
            .flatMap(section -> section.modules.stream())
            .flatMap(module -> Arrays.stream(module.permissions))
            .distinct()
            .toArray(String[]::new);
    /**
     * Key and label pairs for tasks; the task editor offers them in a select, and subtitle uses
     * them to replace a raw status key such as "inProgress" with its label.
     */
    static final List<AdminForms.Option> TASK_STATES = AdminForms.options(
            "new", "Nový", "inProgress", "Rozpracovaný", "completed", "Dokončený");
    /**
     * Offered only when a new typed relation is created; the chosen key later becomes the last
     * path segment of the PUT request.
     */
    private static final List<AdminForms.Option> RELATION_TYPES = AdminForms.options(
            "owner", "Vlastník", "tenant", "Nájemník");
    private final MainActivity ui;
    private final ResidentScreens resident;
    /**
     * Left non-private so code elsewhere in the package can reach the shared form helper.
     */
    final AdminForms forms;
    private final AdminSettings settings;
    private final AdminDecisions decisions;

    AdminScreens(MainActivity ui, ResidentScreens resident) {
        this.ui = ui;
        this.resident = resident;
        // forms is assigned before settings and decisions receive this, so their constructors see
        // it set; decisions is still null while AdminSettings is being constructed.
        forms = new AdminForms(ui);
        settings = new AdminSettings(ui, this);
        decisions = new AdminDecisions(ui, this, resident);
    }

    /**
     * Reads ui.session on every call instead of caching it, so each screen uses whatever session
     * MainActivity holds at that moment; detail, editor and others copy it into a local so their
     * load lambdas keep using the same session.
     */
    private SvjApi.Session api() {
        return ui.session;
    }

    /**
     * Draws the module menu, with one section per SECTIONS entry and one row per permitted module.
     */
    void home() {
        var screen =
                ui.screen("Admin", Json.text(api().company, "name"));
        for (int i = 0; i < SECTIONS.size(); i++) {
            var section = SECTIONS.get(i);
            // A module is listed only when api().permits accepts its permission array, so the same
            // table gives different menus to different users.
            var modules = section.modules.stream().filter(module -> api().permits(module.permissions)).toList();
            // Later sections with no permitted module are skipped completely, while index 0 always
            // gets a section because it also carries the dashboard row.
            if (i != 0 && modules.isEmpty()) {
                continue;
            }
            var body = ui.section(screen, section.title);
            if (i == 0) {
                // The "Domů" dashboard row is placed at the top of the first section, before any
                // module rows.
                ui.row(body, "Domů", "", "home", () -> ui.open(this::dashboard));
            }
            for (var module : modules) {
                // Each row opens navigate for its module through ui.open, so the target screen is
                // only built when tapped.
                ui.row(body, module.title, "", module.icon, () -> ui.open(() -> navigate(module)));
            }
        }
    }

    /**
     * Opens the chat screen owned by AdminSettings.
     */
    void assistant() {
        settings.chat();
    }

    /**
     * Ids with a dedicated screen go to AdminSettings or AdminDecisions, and "export" downloads a
     * zip from admin/exports/tenant. Every other id, such as tasks, tickets, defects, users, units
     * or groups, opens the generic list with a Resource built from the module and no filters.
     */
    private void navigate(Module module) {
        switch (module.id) {
            case "cadastre" -> settings.cadastre();
            case "subscription" -> settings.subscription();
            case "invoices" -> settings.invoices();
            case "company" -> settings.company();
            case "theme" -> settings.theme();
            case "logs" -> settings.logs();
            case "userExport" -> settings.userExport();
            case "credit" -> settings.credit();
            case "polls" -> decisions.polls();
            case "meetings" -> decisions.meetings(false);
            case "export" -> ui.file("Export dat domu.zip", "admin/exports/tenant");
            default -> list(new Resource(module), SvjApi.NO_QUERY);
        }
    }

    /**
     * Dashboard screen that asks admin/dashboard for at most 10 items and shows counts, the next
     * meeting, the plan and recent activity.
     */
    private void dashboard() {
        var screen =
                ui.screen("Domů", Json.text(api().company, "name"));
        ui.load(screen, () -> api().get("admin/dashboard", Map.of("limit", "10")), data -> {
            var summary = ui.section(screen, "Přehled domu");
            // Arguments after data are key and label pairs; a count is shown only when it has a
            // non-empty display value.
            fields(summary, data, "newDefectCount", "Nové závady", "unreadTicketCount",
                    "Nepřečtené požadavky");
            // Shows only the title of the nested nextMeeting object, and nothing when it is
            // missing or has no title.
            line(summary, "Nejbližší schůze", Json.child(data, "nextMeeting"), "title");
            line(summary, "Tarif", Json.child(data, "subscription"), "plan");
            var activity = Json.rows(Json.array(data, "items"));
            // The activity section is created only when the items array has at least one row.
            if (!activity.isEmpty()) {
                var list = ui.section(screen, "Poslední aktivita");
                for (var item : activity) {
                    var itemType = Json.text(item, "type");
                    var itemPath = Json.text(item, "detailUrl");
                    // Tickets and defects open their own detail screens; any other type shows a
                    // generic record detail from AdminSettings using the item's detailUrl.
                    Runnable open = switch (itemType) {
                        case "ticket" -> () -> resident.ticketDetail(itemPath, item, true);
                        case "defect" -> () -> defect(itemPath, item);
                        default -> () -> settings.detail(itemPath, title(item));
                    };
                    // The subtitle joins status and creation time with " · "; a row with an empty
                    // detailUrl gets a null action, so it cannot be opened.
                    ui.row(list, title(item),
                            Json.join(" · ", Json.text(item, "status"),
                                    MainActivity.date(Json.text(item, "createdAt"), true)),
                            "calendar", itemPath.isEmpty() ? null : () -> ui.open(open));
                }
            }
        }, ui::reload);
    }

    /**
     * Generic record list for one Resource, with filters sent as query parameters to api().list.
     */
    private void list(Resource resource, Map<String, String> filters) {
        var screen = ui.screen(resource.title, "Admin");
        var kind = resource.kind;
        // The create button appears only when canCreate allows the kind, and it opens the editor
        // with the collection path and no initial record.
        if (canCreate(kind))
            ui.action(screen, newTitle(kind), () -> ui.open(() -> editor(resource, resource.path, null)));
        // Only these kinds get a filter button; its label counts the active filters, so two
        // filters give "Filtry (2)".
        if (List.of("users", "articles", "events", "documents", "tasks", "maintenance",
                "revisions", "defects", "tickets").contains(kind))
            ui.secondary(screen, "Filtry" + (filters.isEmpty() ? "" : " (" + filters.size() + ")"),
                    () -> ui.open(() -> filter(resource, filters)));
        // The last argument rebuilds this same list with the same filters, so a retry keeps the
        // filtering.
        ui.load(screen, () -> api().list(resource.path, filters), list -> {
            if (list.isEmpty()) {
                // An empty result shows only the placeholder and no section.
                ui.empty(screen, "Žádné záznamy", "", resource.icon);
                return;
            }
            var content = ui.section(screen, "");
            for (var item : list) {
                // Item paths are the resource path plus the numeric id; optInt gives 0 when id is
                // missing, so a record with id 17 under admin/units opens admin/units/17.
                var itemPath = resource.path + "/" + item.optInt("id");
                ui.row(content, title(item), subtitle(item), resource.icon,
                        () -> ui.open(() -> {
                            // Tickets and defects use their own detail screens, while every other
                            // kind uses the generic detail.
                            if (kind.equals("tickets"))
                                resident.ticketDetail(itemPath, item, true);
                            else if (kind.equals("defects"))
                                defect(itemPath, item);
                            else
                                detail(resource, itemPath, item);
                        }));
            }
        }, () -> list(resource, filters));
    }

    /**
     * Filter form for a list; active filters prefill the form and metadata supplies the option
     * lists.
     */
    private void filter(Resource resource, Map<String, String> active) {
        var screen = ui.screen("Filtry", resource.title);
        ui.load(screen, () -> metadata(resource, api()), metadata -> {
            var values = forms.new Form(screen, new JSONObject(active));
            switch (resource.kind) {
                // Defects and tickets share a search field, a state select and an assignee lookup,
                // then differ in priority or category plus a "new only" switch.
                case "defects", "tickets" -> {
                    values.field("q", "Hledat", MainActivity.TEXT, false);
                    values.select("statusId", "Stav", AdminForms.options(Json.array(metadata, "states")), true,
                            false);
                    values.lookup("assigneeId", "Řešitel", resource.path + "/assignees");
                    if (resource.kind.equals("defects")) {
                        values.select("priorityId", "Priorita",
                                AdminForms.options(Json.array(metadata, "priorities")), true, false);
                    } else {
                        values.select("category", "Kategorie",
                                AdminForms.options(Json.array(metadata, "categories")), false, false);
                        values.toggle("new", "Pouze nové");
                    }
                }
                // Events are filtered only by time scope, with fixed options.
                case "events" -> values.select("scope", "Termín",
                        AdminForms.options("all", "Všechny", "upcoming", "Aktuální", "past", "Minulé"),
                        false, false);
                // Users filter by name or e-mail and by archive state; the empty key "" means
                // every user.
                case "users" -> {
                    values.field("q", "Jméno nebo e-mail", MainActivity.TEXT, false);
                    values.select("archived", "Uživatelé",
                            AdminForms.options("", "Všichni", "0", "Aktivní", "1", "Archivovaní"), false, false);
                }
                // Remaining kinds with a filter button (articles, documents, tasks, maintenance,
                // revisions) filter by category taken from their options endpoint.
                default -> values.select("category", "Kategorie",
                        AdminForms.options(Json.array(metadata, "categories")), false, false);
            }
            ui.action(screen, "Použít filtry", () -> {
                var submitted = values.payload(false);
                Map<String, String> filters = new LinkedHashMap<>();
                // Switches become "1" only when on, and off switches are dropped; other values are
                // kept only when their text is non-empty. For example q "", new true and statusId
                // "3" turn into new=1 and statusId=3.
                submitted.keys().forEachRemaining(key -> {
                    if (submitted.opt(key) instanceof Boolean) {
                        if (submitted.optBoolean(key))
                            filters.put(key, "1");
                    } else if (!Json.text(submitted, key).isEmpty())
                        filters.put(key, Json.text(submitted, key));
                });
                // The rebuilt list is handed to ui.replaceBack, not opened as a new screen on top
                // of this one.
                ui.replaceBack(() -> list(resource, filters));
            });
            // Clearing passes SvjApi.NO_QUERY, the same empty filter set that navigate uses.
            ui.secondary(screen, "Zrušit filtry", () -> ui.replaceBack(() -> list(resource, SvjApi.NO_QUERY)));
        }, ui::reload);
    }

    /**
     * Maps a record kind to the permission needed to change it; any kind not listed returns false,
     * so its detail shows no edit or delete actions.
     */
    private boolean canWrite(String kind) {
        return switch (kind) {
            case "users" -> api().permits("user_edit");
            case "units", "shares", "unitDocuments" -> api().permits("building_edit");
            case "tasks" -> api().permits("task");
            case "events" -> api().permits("event");
            case "defects" -> api().permits("troubleshooting_edit");
            case "maintenance" -> api().permits("maintenance_edit");
            case "revisions", "checks" -> api().permits("revision_edit");
            // Articles need "article" and documents need "document", so each name matches its menu
            // module.
            case "documents", "articles" -> api().permits(kind.equals("articles") ? "article" : "document");
            case "groups" -> api().permits("group_edit");
            case "tickets" -> api().permits("ticket_edit");
            default -> false;
        };
    }

    /**
     * Used both for the create button and for the editor title when no initial record exists;
     * unknown kinds get a generic label.
     */
    private String newTitle(String kind) {
        return switch (kind) {
            case "users" -> "Přidat uživatele";
            case "units" -> "Přidat jednotku";
            case "shares" -> "Přidat družstevní podíl";
            case "tasks" -> "Nový úkol";
            case "maintenance" -> "Přidat provozní záznam";
            case "revisions" -> "Přidat revizi";
            case "checks" -> "Přidat kontrolu";
            case "documents", "unitDocuments" -> "Nový dokument";
            case "articles" -> "Nový článek";
            case "events" -> "Nová událost";
            case "groups" -> "Přidat skupinu";
            default -> "Přidat záznam";
        };
    }

    /**
     * Tickets and defects can never be created here, even with write permission, though their
     * existing records can still be edited.
     */
    private boolean canCreate(String kind) {
        return !List.of("tickets", "defects").contains(kind) && canWrite(kind);
    }

    /**
     * Kinds whose detail shows attachments and whose editor offers an attachment input.
     */
    private boolean allowsFiles(String kind) {
        return List.of("articles", "documents", "tasks", "revisions", "checks", "maintenance",
                "unitDocuments").contains(kind);
    }

    /**
     * Generic detail screen; the initial record only supplies a provisional title, which is
     * replaced once the full record loads from path.
     */
    private void detail(Resource resource, String path, JSONObject initial) {
        var screen = ui.screen(title(initial), resource.title);
        var session = api();
        ui.load(screen, () -> session.get(path), data -> {
            ui.updateTitle(title(data));
            var section = ui.section(screen, "");
            // Each key and label pair appears only when the loaded record has a non-empty display
            // value, so one long list serves every kind.
            fields(section, data, "category", "Kategorie", "description", "Popis", "summary", "Perex",
                    "body", "Text", "status", "Stav", "name", "Označení", "type", "Typ", "alias",
                    "Název", "email", "E-mail", "phone", "Telefon", "organization", "Organizace",
                    "street", "Ulice", "city", "Město", "zip", "PSČ", "country", "Stát",
                    "internalNote", "Interní poznámka", "note", "Poznámka", "supplier", "Dodavatel",
                    "standard", "Norma", "conclusion", "Závěr", "dueDate", "Termín", "startsAt",
                    "Začátek", "recordedOn", "Datum záznamu", "performedOn", "Provedeno",
                    "lastPerformedOn", "Poslední kontrola", "validUntil", "Platnost do",
                    "published", "Zveřejněno", "archived", "Archivováno", "numerator", "Čitatel podílu",
                    "denominator", "Jmenovatel podílu");
            line(section, "Řešitel", Json.child(data, "assignee"), "displayName", "name");
            line(section, "Zástupce", Json.child(data, "representative"), "displayName", "name");
            line(section, "Skupina", Json.child(data, "group"), "name");
            // If no field or line produced a row, a single row with the record title is shown so
            // the section is not blank.
            if (section.getChildCount() == 0) {
                ui.row(section, title(data), "", resource.icon, null);
            }
            // Editing needs both the kind's write permission and the record's canEdit flag; a
            // missing canEdit counts as true.
            var canEdit = canWrite(resource.kind) && data.optBoolean("canEdit", true);
            switch (resource.kind) {
                // Users link to their units and cooperative shares; unit relations are typed as
                // owner or tenant, share relations are not.
                case "users" -> {
                    nested(screen, "Jednotky", "home", () -> relations(path + "/units", "Jednotky", "unitId",
                            "admin/units", true, canEdit));
                    nested(screen, "Družstevní podíly", "home", () -> relations(path + "/shares",
                            "Družstevní podíly", "shareId", "admin/shares", false, canEdit));
                    if (session.permits("user_edit_internal_note")) {
                        ui.secondary(screen, "Upravit interní poznámku", () -> ui.open(() -> internalNote(path)));
                    }
                    // Archive and restore are hidden for the signed-in user's own record and for
                    // admin accounts.
                    if (canEdit && data.optInt("id") != session.user.optInt("id") && !data.optBoolean("isAdmin")) {
                        var archived = data.optBoolean("archived");
                        // The current archived flag picks both the label and the endpoint,
                        // /restore or /archive, and the screen reloads afterwards.
                        command(screen, archived ? "Obnovit uživatele" : "Archivovat uživatele",
                                path + (archived ? "/restore" : "/archive"), "POST", Json.object(), ui::reload);
                    }
                }
                // Unit holders and unit documents are reachable only with the "user" permission;
                // documents open as a nested list of kind unitDocuments under this unit.
                case "units" -> {
                    if (session.permits("user")) {
                        nested(screen, "Vlastníci a nájemníci", "user", () -> relations(path + "/holders", "Vlastníci a nájemníci",
                                "userId", "admin/users", true, canEdit));
                        nested(screen, "Dokumenty jednotky", "document",
                                () -> list(new Resource("unitDocuments", "Dokumenty jednotky", "document",
                                        path + "/documents"), SvjApi.NO_QUERY));
                    }
                }
                // Share holders are untyped relations, and the share's units open as a plain
                // record list from AdminSettings.
                case "shares" -> {
                    if (session.permits("user")) {
                        nested(screen, "Podílníci", "user", () -> relations(path + "/holders", "Podílníci", "userId",
                                "admin/users", false, canEdit));
                        nested(screen, "Jednotky podílu", "home", () -> settings.records(path + "/units", "Jednotky podílu"));
                    }
                }
                // Checks are a nested list of kind "checks" under the revision, so canWrite,
                // newTitle and allowsFiles apply to them as well.
                case "revisions" -> nested(screen, "Kontroly", "calendar", () -> list(new Resource("checks",
                        "Kontroly revize", "calendar", path + "/checks"), SvjApi.NO_QUERY));
                case "groups" -> {
                    // Groups show their permission titles joined by commas, and the section is
                    // added only when at least one permission is present.
                    if (!AdminForms.options(Json.array(data, "permissions")).isEmpty())
                        ui.paragraph(ui.section(screen, "Oprávnění"), String.join(", ",
                                AdminForms.options(Json.array(data, "permissions")).stream()
                                        .map(AdminForms.Option::title).toList()));
                }
                default -> {
                }
            }
            // Attachments embedded in the record are used as they are; otherwise they are loaded
            // separately from path/attachments with no retry action.
            if (allowsFiles(resource.kind)) {
                if (data.has("attachments"))
                    manageFiles(screen, path, Json.rows(Json.array(data, "attachments")), canEdit);
                else
                    ui.load(screen, () -> session.list(path + "/attachments"),
                            files -> manageFiles(screen, path, files, canEdit), null);
            }
            if (canEdit) {
                ui.action(screen, "Upravit záznam", () -> ui.open(() -> editor(resource, path, data)));
                // Publication settings exist only for articles, documents and events, the same
                // kinds that get a visibility form in the editor.
                if (List.of("articles", "documents", "events").contains(resource.kind)) {
                    ui.secondary(screen, "Zveřejnění a oznámení",
                            () -> ui.open(() -> publish(resource, path, data)));
                }
                // && binds tighter than ||, so deletion is offered for every non-user kind, and
                // for users only when the record is neither the signed-in user nor an admin.
                if (!resource.kind.equals("users")
                        || data.optInt("id") != session.user.optInt("id") && !data.optBoolean("isAdmin")) {
                    command(screen, "Smazat záznam", path, "DELETE", Json.object(), ui::back);
                }
            }
        }, ui::reload);
    }

    /**
     * Fetches the option lists that forms need for a kind; kinds not listed, such as checks,
     * shares and unitDocuments, get an empty object, so their array lookups come back empty.
     */
    private JSONObject metadata(Resource resource, SvjApi.Session session) throws IOException {
        return switch (resource.kind) {
            // Defects need two separate calls, whose items arrays are combined into one object
            // under states and priorities.
            case "defects" -> Json.object(
                    "states", Json.array(session.get("admin/defects/states"), "items"),
                    "priorities", Json.array(session.get("admin/defects/priorities"), "items"));
            case "articles", "events", "documents", "groups", "tasks", "maintenance", "revisions", "units",
                    "users" -> session.get(resource.path + "/options");
            // Tickets likewise combine states and categories from two endpoints.
            case "tickets" -> Json.object(
                    "states", Json.array(session.get("admin/tickets/states"), "items"),
                    "categories", Json.array(session.get("admin/tickets/categories"), "items"));
            default -> Json.object();
        };
    }

    /**
     * Editor for one record; with no initial record it creates through POST to the collection
     * path, otherwise it edits through PATCH to the item path.
     */
    private void editor(Resource resource, String path, JSONObject initial) {
        var screen = ui.screen(initial == null ? newTitle(resource.kind) : "Upravit záznam",
                resource.title);
        var session = api();
        ui.load(screen, () -> {
            var data = metadata(resource, session);
            // For existing units and shares, and only with the "user" permission, the current
            // holders are added to the metadata so representative can offer them.
            if (initial != null && session.permits("user") && List.of("units", "shares").contains(resource.kind))
                Json.put(data, "eligibleRepresentatives", new JSONArray(session.list(path + "/holders")));
            return data;
        }, metadata -> {
            // The form is built over the initial record, or an empty object when creating.
            var form = forms.new Form(screen, initial == null ? Json.object() : initial);
            // Remains null except for articles, events and documents, which also send a visibility
            // object.
            Supplier<JSONObject> visibility = null;
            switch (resource.kind) {
                case "users" -> userFields(form, metadata, session);
                case "units" -> {
                    form.select("type", "Typ jednotky", AdminForms.options(Json.array(metadata, "unitTypes")), false, true);
                    form.field("name", "Katastrální číslo", MainActivity.TEXT, true);
                    form.field("alias", "Označení", MainActivity.TEXT, false);
                    form.integer("numerator", "Čitatel podílu", false);
                    form.integer("denominator", "Jmenovatel podílu", false);
                    representative(form, metadata, initial);
                    form.field("cadastreId", "Identifikátor v katastru", MainActivity.TEXT, false);
                    form.lookup("shareId", "Družstevní podíl", "admin/shares");
                }
                case "shares" -> {
                    form.field("name", "Členské číslo", MainActivity.TEXT, true);
                    representative(form, metadata, initial);
                }
                case "unitDocuments" -> {
                    form.field("title", "Název dokumentu", MainActivity.TEXT, true);
                    form.field("body", "Popis", MainActivity.MULTILINE, false);
                    form.toggle("published", "Zpřístupnit oprávněným členům");
                }
                case "groups" -> {
                    form.field("name", "Název skupiny", MainActivity.TEXT, true);
                    form.multiple("permissions", "Oprávnění",
                            AdminForms.options(Json.array(metadata, "permissions")), false);
                }
                case "articles", "events", "documents" -> {
                    form.field("title", "Název", MainActivity.TEXT, true);
                    if (!resource.kind.equals("events"))
                        form.field("category", "Kategorie", MainActivity.TEXT, false);
                    if (resource.kind.equals("events"))
                        form.date("startsAt", "Začátek události", true, true);
                    if (resource.kind.equals("articles")) {
                        richField(form, "summary", "summaryHtml", "Perex",
                                metadata.optBoolean("supportsRichText"));
                        richField(form, "body", "bodyHtml", "Text",
                                metadata.optBoolean("supportsRichText"));
                    } else {
                        form.field("body", "Text", MainActivity.MULTILINE, false);
                    }
                    visibility = visibility(screen, resource, initial, metadata);
                }
                case "tasks", "maintenance", "revisions", "checks" -> operationFields(form, metadata, resource.kind);
                // Any kind without a case here fails inside the load callback instead of showing
                // an empty form.
                default -> throw new IllegalArgumentException(resource.kind);
            }
            var attachments =
                    allowsFiles(resource.kind) ? ui.new AttachmentInput(screen, false, 5) : null;
            // Copied into an effectively final local because visibility is reassigned above and
            // the payload lambda must capture a final value.
            var explicitVisibility = visibility;
            form.save("Uložit záznam", path, initial == null ? "POST" : "PATCH", attachments, false, () -> {
                // payload receives true only when an existing record is edited.
                var payload = form.payload(initial != null);
                if (explicitVisibility != null) {
                    var next = explicitVisibility.get();
                    // Visibility is always sent on create; on edit it is sent only when its JSON
                    // text differs from the record's current visibility.
                    if (initial == null || !next.toString()
                            .equals(Json.child(initial, "visibility").toString()))
                        Json.put(payload, "visibility", next);
                }
                return payload;
            }, saved -> {
                ui.toast("Záznam uložen.");
                ui.back();
            });
        }, ui::reload);
    }

    /**
     * Adds a text field that can switch between plain and HTML input when rich text is enabled;
     * otherwise it is a single multiline field under plainKey.
     */
    void richField(AdminForms.Form form, String plainKey, String htmlKey, String label,
                   boolean enabled) {
        if (!enabled) {
            form.field(plainKey, label, MainActivity.MULTILINE, false);
            return;
        }
        var existingHtml = Json.text(form.initial, htmlKey);
        var existingText = Json.text(form.initial, plainKey);
        var container = form.group;
        // The switch starts on only when the record already has HTML, so an existing plain-text
        // value opens in the plain field.
        var useHtml = ui.toggle(container, label + " ve formátu HTML", !existingHtml.isEmpty());
        var plain = ui.field(container, label, existingText, MainActivity.MULTILINE);
        var html = ui.field(container, label + " (HTML)", existingHtml, MainActivity.MULTILINE);
        // Only the field matching the toggle is shown and submitted
        Runnable refresh = () -> {
            ((View) plain.getParent()).setVisibility(useHtml.isChecked() ? View.GONE : View.VISIBLE);
            ((View) html.getParent()).setVisibility(useHtml.isChecked() ? View.VISIBLE : View.GONE);
        };
        // Run once so the starting state matches the switch before any user change.
        refresh.run();
        // Every later change of the switch runs the same refresh.
        useHtml.setOnCheckedChangeListener((button, checked) -> refresh.run());
        // Each key's initial value follows the same rule as its supplier: with existing HTML, the
        // HTML key starts with that HTML and the plain key with AdminForms.OMIT; without it, the
        // reverse.
        form.add(htmlKey, () -> useHtml.isChecked() ? html.getText().toString() : AdminForms.OMIT,
                existingHtml.isEmpty() ? AdminForms.OMIT : existingHtml);
        form.add(plainKey, () -> useHtml.isChecked() ? AdminForms.OMIT : plain.getText().toString(),
                existingHtml.isEmpty() ? existingText : AdminForms.OMIT);
    }

    /**
     * Builds the visibility controls and returns a supplier that reads them at save time. Public
     * switches and groups live in a sub-form, while individual recipients are kept in a separate
     * map.
     */
    private Supplier<JSONObject> visibility(LinearLayout screen, Resource resource,
                                            JSONObject initial, JSONObject metadata) {
        var current = initial == null ? Json.object() : Json.child(initial, "visibility");
        var values = forms.new Form(screen, current);
        values.toggle("public", "Veřejně dostupné");
        if (resource.kind.equals("articles"))
            values.toggle("publicTitle", "Veřejně dostupný nadpis");
        values.multiple("groupIds", "Skupiny", AdminForms.options(Json.array(metadata, "groups")), true);
        // Only ids of existing recipients are known, so they start with placeholder labels such as
        // "Uživatel #12".
        var selectedValue = Json.array(current, "userIds");
        // Keyed by user id in insertion order, so picking the same user twice keeps one entry and
        // takes the newer title.
        Map<Integer, String> selected = new LinkedHashMap<>();
        for (var index = 0; index < selectedValue.length(); index++)
            selected.put(selectedValue.optInt(index), "Uživatel #" + selectedValue.optInt(index));
        var selection = ui.column();
        screen.addView(selection);
        Runnable refresh = () -> visibilityRows(selection, selected);
        refresh.run();
        // Recipients are searched through the resource's own /recipients endpoint.
        ui.secondary(screen, "Přidat příjemce", () -> forms.lookupDialog(
                "Příjemci", resource.path + "/recipients",
                option -> {
                    // Option keys must be numeric; a non-numeric key makes Integer.parseInt throw.
                    selected.put(Integer.parseInt(option.key()), option.title());
                    refresh.run();
                }));
        // Merges the current form values with the selected ids, so removals made after the form
        // was built are reflected when saving.
        return () -> {
            var payload = values.payload(false);
            Json.put(payload, "userIds", new JSONArray(selected.keySet()));
            return payload;
        };
    }

    /**
     * Redraws the recipient rows from the map each time, and draws nothing when no one is
     * selected.
     */
    private void visibilityRows(LinearLayout selection, Map<Integer, String> selected) {
        selection.removeAllViews();
        if (selected.isEmpty())
            return;
        var list = ui.section(selection, "Vybraní příjemci");
        // Iterates over a copy of the keys, and each tap removes its id and redraws the whole
        // block.
        for (var id : new ArrayList<>(selected.keySet())) {
            ui.row(list, selected.get(id), "Klepnutím odeberete", "user", () -> {
                selected.remove(id);
                visibilityRows(selection, selected);
            });
        }
    }

    /**
     * Separate screen that sends only visibility and the notify flag to path/publish, without
     * touching the other fields of the record.
     */
    private void publish(Resource resource, String path, JSONObject initial) {
        var screen = ui.screen("Zveřejnění a oznámení", title(initial));
        ui.load(screen, () -> metadata(resource, api()), metadata -> {
            var visibility = visibility(screen, resource, initial, metadata);
            var notify = ui.toggle(ui.section(screen, ""), "Odeslat oznámení příjemcům", false);
            // One Mutation is created per screen and passed to every ui.mutate call from it.
            var mutation = new SvjApi.Mutation();
            // The confirmation message is empty unless notifications were requested.
            ui.action(screen, "Uložit zveřejnění", () -> ui.confirm("Uložit zveřejnění?",
                    notify.isChecked() ? "Povolená oznámení se zařadí do fronty." : "",
                    () -> ui.mutate(null, mutation, path + "/publish", "POST",
                            Json.object("visibility", visibility.get(), "notifyRecipients", notify.isChecked()),
                            List.of(), false, saved -> {
                                ui.toast("Zveřejnění uloženo.");
                                ui.back();
                            })));
        }, ui::reload);
    }

    /**
     * Adds the voting representative select for an existing unit or share, using the holders that
     * editor placed in the metadata; new records get no select.
     */
    private void representative(AdminForms.Form form, JSONObject metadata, JSONObject initial) {
        if (initial == null || !metadata.has("eligibleRepresentatives"))
            return;
        List<AdminForms.Option> options = new ArrayList<>();
        for (var item : Json.rows(Json.array(metadata, "eligibleRepresentatives"))) {
            // Tenants are skipped, so only the remaining holder types can be chosen as
            // representative.
            if (Json.text(item, "type").equals("tenant"))
                continue;
            var id = Json.text(item, "userId", "id");
            var title = Json.text(item, "displayName", "name", "label");
            // When the item has no name of its own, the nested user object is tried, and finally
            // the id itself is used as the label.
            if (title.isEmpty())
                title = Json.text(Json.child(item, "user"), "displayName", "name");
            // Holders without any id are dropped because the select needs a key.
            if (!id.isEmpty())
                options.add(new AdminForms.Option(id, title.isEmpty() ? id : title));
        }
        form.select("representativeId", "Hlasovací zástupce", options, true, false);
    }

    /**
     * User editor fields, with personal and two address blocks, and the internal note only when
     * that permission is held.
     */
    private void userFields(AdminForms.Form form, JSONObject metadata, SvjApi.Session session) {
        form.field("name", "Jméno", MainActivity.TEXT, false);
        form.field("surname", "Příjmení", MainActivity.TEXT, false);
        form.field("degree", "Titul", MainActivity.TEXT, false);
        form.field("organization", "Organizace", MainActivity.TEXT, false);
        form.field("email", "E-mail", MainActivity.EMAIL, false);
        form.field("phone", "Telefon", InputType.TYPE_CLASS_PHONE, false);
        form.select("groupId", "Skupina", AdminForms.options(Json.array(metadata, "groups")), true, false);
        // Defaults accountType to 0 for records that lack it, so the required select starts on the
        // first type.
        if (!form.initial.has("accountType"))
            Json.put(form.initial, "accountType", 0);
        var types = Json.array(metadata, "accountTypes");
        List<AdminForms.Option> options = new ArrayList<>();
        // The array index becomes the key and non-string entries are skipped without renumbering,
        // so ["Nečlen", null, "Člen"] yields keys "0" and "2".
        for (var index = 0; index < types.length(); index++)
            if (types.opt(index) instanceof String text)
                options.add(new AdminForms.Option(Integer.toString(index), text));
        // Falls back to the fixed member and non-member pair when the metadata has no usable
        // account types.
        form.select("accountType", "Typ účtu", options.isEmpty()
                ? AdminForms.options("0", "Nečlen", "1", "Člen") : options, true, true);
        form.toggle("pollOnline", "Online hlasování");
        form.integer("numerator", "Čitatel podílu", false);
        form.integer("denominator", "Jmenovatel podílu", false);
        form.section("Osobní údaje");
        form.date("birthDate", "Datum narození", false, false);
        form.field("birthPlace", "Místo narození", MainActivity.TEXT, false);
        form.field("personalNumber", "Rodné číslo", MainActivity.TEXT, false);
        form.section("Adresa");
        addressFields(form, "street", "city", "zip", "country");
        form.section("Korespondenční adresa");
        addressFields(form, "contactStreet", "contactCity", "contactZip", "contactCountry");
        if (session.permits("user_edit_internal_note"))
            form.field("internalNote", "Interní poznámka", MainActivity.MULTILINE, false);
    }

    /**
     * Adds the same four address labels for either the main or the correspondence key set.
     */
    private void addressFields(AdminForms.Form form, String street, String city, String zip, String country) {
        form.field(street, "Ulice", MainActivity.TEXT, false);
        form.field(city, "Město", MainActivity.TEXT, false);
        form.field(zip, "PSČ", MainActivity.TEXT, false);
        form.field(country, "Stát", MainActivity.TEXT, false);
    }

    /**
     * Fields for tasks, maintenance records, revisions and checks; checks have no title, category
     * or description of their own.
     */
    private void operationFields(AdminForms.Form form, JSONObject metadata, String kind) {
        if (!kind.equals("checks")) {
            form.field("title", "Název", MainActivity.TEXT, true);
            form.field("category", "Kategorie", MainActivity.TEXT, true);
            form.field("description", "Popis", MainActivity.MULTILINE, false);
        }
        switch (kind) {
            case "tasks" -> {
                // New tasks default to the "new" state so the required select has a value.
                if (!form.initial.has("status"))
                    Json.put(form.initial, "status", "new");
                form.date("dueDate", "Termín", false, true);
                form.select("status", "Stav", TASK_STATES, false, true);
                form.lookup("assignedToId", "Řešitel", "admin/tasks/assignees");
                form.multiple("groupIds", "Viditelné skupiny",
                        AdminForms.options(Json.array(metadata, "groups")), true);
            }
            case "maintenance" -> form.date("recordedOn", "Datum záznamu", false, true);
            case "revisions", "checks" -> {
                form.field("supplier", "Dodavatel", MainActivity.TEXT, false);
                form.field("standard", "Norma", MainActivity.TEXT, false);
                if (kind.equals("checks")) {
                    form.date("performedOn", "Provedeno", false, true);
                    form.date("validUntil", "Platnost do", false, true);
                    form.field("conclusion", "Závěr kontroly", MainActivity.MULTILINE, false);
                }
            }
            default -> {
            }
        }
        // Every kind here except maintenance gets a trailing note field.
        if (!kind.equals("maintenance")) {
            form.field("note", "Poznámka", MainActivity.MULTILINE, false);
        }
    }

    /**
     * The internal note has its own endpoint: it is read with GET and saved with PATCH at
     * path/internal-note.
     */
    private void internalNote(String path) {
        var screen = ui.screen("Interní poznámka", "Uživatelé");
        ui.load(screen, () -> api().get(path + "/internal-note"), data -> {
            var form = forms.new Form(screen, data);
            form.field("internalNote", "Poznámka", MainActivity.MULTILINE, false);
            form.save("Uložit poznámku", path + "/internal-note", "PATCH", null, false,
                    () -> form.payload(true), saved -> ui.back());
        }, ui::reload);
    }

    /**
     * Defect detail with reporter and assignee; edit and delete appear only with
     * troubleshooting_edit and when the record does not set canEdit to false.
     */
    private void defect(String path, JSONObject initial) {
        var screen = ui.screen(title(initial), "Nahlášené závady");
        ui.load(screen, () -> api().get(path), data -> {
            var section = ui.section(screen, "");
            fields(section, data, "location", "Místo", "description", "Popis", "status", "Stav",
                    "priority", "Priorita", "managerResponse", "Odpověď správce", "internalNote",
                    "Interní poznámka", "createdAt", "Nahlášeno", "updatedAt", "Poslední změna");
            line(section, "Řešitel", Json.child(data, "assignee"), "displayName", "name");
            line(section, "Oznamovatel", Json.child(data, "reporter"), "displayName", "name", "email");
            ui.attachments(screen, Json.rows(Json.array(data, "attachments")), path + "/attachments");
            if (api().permits("troubleshooting_edit") && data.optBoolean("canEdit", true)) {
                ui.action(screen, "Upravit závadu", () -> ui.open(() -> editWorkflow(path, data, true)));
                command(screen, "Smazat závadu", path, "DELETE", Json.object(), ui::back);
            }
        }, ui::reload);
    }

    /**
     * Edits the workflow fields of a defect, or of a ticket when defect is false, through PATCH to
     * path.
     */
    void editWorkflow(String path, JSONObject initial, boolean defect) {
        var kind = defect ? "defects" : "tickets";
        var screen = ui.screen(defect ? "Upravit závadu" : "Upravit požadavek",
                title(initial));
        var session = api();
        var resourcePath = "admin/" + kind;
        // A Resource with only kind and path set is enough for metadata to pick the right state,
        // priority or category endpoints.
        ui.load(screen, () -> metadata(new Resource(kind, "", "", resourcePath), session), metadata -> {
            var form = forms.new Form(screen, initial);
            // Defects edit state, priority and the manager's response; tickets edit only category;
            // both share the internal note and assignee.
            if (defect) {
                form.select("statusId", "Stav", AdminForms.options(Json.array(metadata, "states")), true, false);
                form.select("priorityId", "Priorita",
                        AdminForms.options(Json.array(metadata, "priorities")), true, false);
                form.field("managerResponse", "Odpověď správce", MainActivity.MULTILINE, false);
            } else {
                form.field("category", "Kategorie", MainActivity.TEXT, false);
            }
            form.field("internalNote", "Interní poznámka", MainActivity.MULTILINE, false);
            form.lookup("assigneeId", "Řešitel", resourcePath + "/assignees");
            form.save("Uložit změny", path, "PATCH", null, false, () -> form.payload(true), saved -> ui.back());
        }, ui::reload);
    }

    /**
     * Lists links between records, where key names the id field in each relation, lookup is the
     * search path for new links, and typed means each link carries an owner or tenant type.
     */
    private void relations(String path, String title, String key, String lookup, boolean typed,
                           boolean canEdit) {
        var screen = ui.screen(title, "Evidence domu");
        var session = api();
        if (canEdit)
            ui.action(screen, "Přidat vazbu", () -> forms.lookupDialog(
                    "Vybrat záznam", lookup, option -> ui.open(() -> relation(path, title,
                            option.key(), option.title(), Json.object(), typed))));
        ui.load(screen, () -> session.list(path), relations -> {
            if (relations.isEmpty()) {
                ui.empty(screen, "Žádné vazby", "", "user");
                return;
            }
            var content = ui.section(screen, "");
            for (var item : relations) {
                // The id comes from the key field, or from the relation's own id when that is
                // missing.
                var id = Json.text(item, key, "id");
                var displayName = Json.text(item, "displayName", "name", "alias", "title");
                // The nested base record is chosen by key: userId reads "user", unitId reads
                // "unit", anything else reads "share".
                var baseRecord = Json.child(item, key.equals("userId") ? "user"
                        : key.equals("unitId") ? "unit" : "share");
                // Exactly one part is non-empty, so the label is the relation's own name, or else
                // the base record's name.
                var label = Json.join("", displayName, displayName.isEmpty()
                        ? Json.text(baseRecord, "displayName", "alias", "name") : "");
                var kind = Json.text(item, "type");
                // Builds text such as "Vlastník · 1/4"; isNull is true for a missing or null
                // numerator, and then no fraction is shown.
                var detail = Json.join(" · ", kind.equals("owner") ? "Vlastník"
                        : kind.equals("tenant") ? "Nájemník" : "",
                        item.isNull("numerator") ? "" : Json.text(item, "numerator") + "/"
                                + Json.text(item, "denominator"));
                // Rows open the editor only when editing is allowed and an id exists; unnamed rows
                // fall back to "Záznam #" plus the id.
                ui.row(content, label.isEmpty() ? "Záznam #" + id : label, detail, "user",
                        canEdit && !id.isEmpty() ? () -> ui.open(() -> relation(path, title, id,
                                label.isEmpty() ? "Záznam #" + id : label, item, typed)) : null);
            }
        }, ui::reload);
    }

    /**
     * Edits one link; an empty initial object means a new link, any other means an existing one,
     * whose type cannot be changed.
     */
    private void relation(String path, String title, String id, String label, JSONObject initial,
                          boolean typed) {
        var screen = ui.screen(label, title);
        var values = forms.new Form(screen, initial);
        var existing = initial.length() > 0;
        var typeName = Json.text(initial, "type");
        // Only new typed links offer the type select, which defaults to owner by writing into the
        // initial object.
        if (typed && !existing) {
            Json.put(initial, "type", "owner");
            values.select("type", "Vztah k jednotce", RELATION_TYPES, false, true);
        }
        values.integer("numerator", "Čitatel podílu", false);
        values.integer("denominator", "Jmenovatel podílu", false);
        var mutation = new SvjApi.Mutation();
        ui.action(screen, "Uložit vazbu", () -> {
            try {
                var payload = values.payload(false);
                // Type is taken out of the body because it goes into the URL; existing links keep
                // their original type.
                var selectedType = existing ? typeName : Json.text(payload, "type");
                payload.remove("type");
                // Tenants carry no share, so only other relations need a positive fraction
                var tenant = typed && selectedType.equals("tenant");
                // optInt returns 0 for a missing value, so an owner with an empty or zero
                // numerator or denominator is refused before any request.
                if (!tenant && (payload.optInt("numerator") <= 0 || payload.optInt("denominator") <= 0)) {
                    ui.toast("Uveďte kladný čitatel i jmenovatel podílu.");
                    return;
                }
                // For example, path admin/units/12/holders, id 7 and type tenant give a PUT to
                // admin/units/12/holders/7/tenant with an empty body.
                ui.mutate(null, mutation, path + "/" + id + (typed ? "/" + selectedType : ""), "PUT",
                        tenant ? Json.object() : payload, List.of(), false, saved -> ui.back());
            } catch (IllegalArgumentException failure) {
                // An IllegalArgumentException raised while building the payload or starting the
                // request is shown through ui.error instead of escaping the click handler.
                ui.error(failure);
            }
        });
        // Removal uses the type the link was loaded with, so the DELETE path matches the stored
        // link.
        if (existing)
            command(screen, "Odebrat vazbu", path + "/" + id + (typed ? "/" + typeName : ""),
                    "DELETE", Json.object(), ui::back);
    }

    /**
     * Shows the attachments and, when editing is allowed, adds buttons to upload more and to
     * remove one.
     */
    void manageFiles(LinearLayout screen, String path, List<JSONObject> attachments, boolean canEdit) {
        ui.attachments(screen, attachments, path + "/attachments");
        if (!canEdit)
            return;
        ui.secondary(screen, "Přidat přílohy", () -> ui.open(() -> {
            var uploadScreen = ui.screen("Přidat přílohy", "");
            var files = ui.new AttachmentInput(uploadScreen, false, 5);
            var mutation = new SvjApi.Mutation();
            ui.action(uploadScreen, "Nahrát soubory",
                    () -> {
                        // Taps are ignored while no file is chosen or a file is still loading;
                        // files are posted to path/attachments.
                        if (!files.files.isEmpty() && !files.loading)
                            ui.mutate(null, mutation, path + "/attachments", "POST", Json.object(),
                                    files.files, false, response -> ui.back());
                    });
        }));
        // The remove button exists only when there is something to remove.
        if (!attachments.isEmpty()) {
            ui.secondary(screen, "Odebrat přílohu", () -> {
                // Names come from title, name or filename; the chosen index maps straight back
                // into the attachments list to find the id to delete.
                var names = attachments.stream().map(file -> Json.text(file,
                        "title", "name", "filename")).toArray(String[]::new);
                var mutation = new SvjApi.Mutation();
                new AlertDialog.Builder(ui).setTitle("Odebrat přílohu")
                        .setItems(names, (dialog, index) -> ui.confirm("Odebrat přílohu?", names[index],
                                () -> ui.mutate(null, mutation, path + "/attachments/"
                                                + attachments.get(index).optInt("id"), "DELETE",
                                        Json.object(), List.of(), false, response -> ui.reload())))
                        .show();
            });
        }
    }

    /**
     * Adds a button that asks for confirmation, titled with the text plus "?", before sending the
     * request, and runs onSuccess after it succeeds.
     */
    void command(LinearLayout screen, String text, String path, String method, JSONObject payload,
                        Runnable onSuccess) {
        var mutation = new SvjApi.Mutation();
        ui.secondary(screen, text, () -> ui.confirm(text + "?", "",
                () -> ui.mutate(null, mutation, path, method, payload, List.of(), false,
                        response -> onSuccess.run())));
    }

    /**
     * Puts each link in its own untitled section so nested entries are spaced apart.
     */
    void nested(LinearLayout screen, String text, String icon, Runnable destination) {
        ui.row(ui.section(screen, ""), text, "", icon, () -> ui.open(destination));
    }

    /**
     * Arguments come as key and label pairs, so an odd count makes fields[index + 1] go out of
     * bounds. Keys ending in "At" show date and time; keys ending in "On", "Date" or "Until" show
     * only the date, so createdAt and validUntil are treated differently.
     */
    void fields(LinearLayout section, JSONObject data, String... fields) {
        for (var index = 0; index < fields.length; index += 2) {
            var value = display(data.opt(fields[index]));
            if (!value.isEmpty()) {
                if (fields[index].endsWith("At")) {
                    value = MainActivity.date(value, true);
                } else if (fields[index].endsWith("On") || fields[index].endsWith("Date")
                        || fields[index].endsWith("Until")) {
                    value = MainActivity.date(value, false);
                }
                ui.row(section, fields[index + 1], value, "", null);
            }
        }
    }

    /**
     * Adds a row only when one of the given keys on the object has text.
     */
    void line(LinearLayout section, String title, JSONObject object, String... fields) {
        var value = Json.text(object, fields);
        if (!value.isEmpty())
            ui.row(section, title, value, "", null);
    }

    /**
     * Tries the usual naming keys in order and falls back to "Záznam" when none has text.
     */
    static String title(JSONObject data) {
        var value = Json.text(data, "title", "subject", "displayName", "alias", "name", "description",
                "invoiceNumber", "number", "id");
        return value.isEmpty() ? "Záznam" : value;
    }

    /**
     * A task status key is replaced by its label; the status, the first descriptive field and the
     * first date found are then joined with " · ".
     */
    static String subtitle(JSONObject data) {
        var status = Json.text(data, "status");
        for (var option : TASK_STATES)
            if (option.key().equals(status))
                status = option.title();
        return Json.join(" · ", status, Json.text(data, "category", "location", "email", "type"),
                MainActivity.date(Json.text(data, "startsAt", "dueDate", "recordedOn", "performedOn", "createdAt"),
                        false));
    }

    /**
     * Turns a JSON value into row text: null gives "", booleans give "Ano" or "Ne", objects give
     * their first label field, and arrays are joined recursively with empty parts skipped. For
     * example [{"name":"A"}, null, true] gives "A, Ano".
     */
    static String display(Object value) {
        if (value == null || value == JSONObject.NULL)
            return "";
        if (value instanceof Boolean bool)
            return bool ? "Ano" : "Ne";
        if (value instanceof JSONObject object)
            return Json.text(object, "displayName", "title", "label", "name", "id");
        if (value instanceof JSONArray array) {
            List<String> labels = new ArrayList<>();
            for (var index = 0; index < array.length(); index++) {
                var text = display(array.opt(index));
                if (!text.isEmpty())
                    labels.add(text);
            }
            return String.join(", ", labels);
        }
        return value.toString();
    }

    /**
     * What a list screen works on: kind selects behaviour, while path is the API collection, which
     * nested resources set directly to paths under a parent record.
     */
    private record Resource(String kind, String title, String icon, String path) {
        Resource(Module module) {
            // Top-level modules always map to "admin/" plus their id.
            this(module.id, module.title, module.icon, "admin/" + module.id);
        }
    }

    record Module(String id, String title, String icon, String[] permissions) {
        /**
         * Lets the menu table give permissions as one space-separated string, so "user user_edit"
         * becomes two entries.
         */
        Module(String id, String title, String icon, String permissions) {
            this(id, title, icon, permissions.split(" "));
        }
    }

    /**
     * A titled group of modules in the menu; an empty title still produces a section.
     */
    private record Section(String title, List<Module> modules) {
    }
}
