/*
 * Builds the admin screens for polls and meetings from the activity's screen, load, section and
 * row helpers and from the shared admin and resident screens. Each list loads from the current
 * session and opens a detail screen per row, using a path built from the item's id. A poll detail
 * shows its fields, its attachments and a results link, then loads its ballots into a separate
 * column. An unsubmitted ballot of an open poll opens a form that records the vote for one chosen
 * holder. Meetings are listed per upcoming or past scope, and switching the scope rebuilds the
 * whole screen.
 */
package cz.renlelix.android;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Admin screens for decisions: polls with ballots recorded for their holders, and meetings. */
final class AdminDecisions {
    private final MainActivity ui;
    private final AdminScreens admin;
    private final ResidentScreens resident;
    AdminDecisions(MainActivity ui, AdminScreens admin, ResidentScreens resident) { this.ui = ui; this.admin = admin; this.resident = resident; }
    /**
     * Reads ui.session on each call. The screens copy it into a local before loading, so their
     * loaders and callbacks keep using the session that built the screen.
     */
    private SvjApi.Session api() { return ui.session; }
    /**
     * A row whose item has no id gets the path admin/polls/0, because optInt falls back to zero.
     */
    void polls() { LinearLayout screen = ui.screen("Ankety, hlasování", "Admin"); SvjApi.Session session = api(); ui.load(screen, () -> session.list("admin/polls"), items -> {
        if (items.isEmpty()) ui.empty(screen, "Žádná hlasování", "", "vote"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject item : items) { String path = "admin/polls/" + item.optInt("id"); ui.row(section, AdminScreens.title(item), AdminScreens.subtitle(item), "vote", () -> ui.open(() -> poll(path, item))); } }
    }, ui::reload); }
    /**
     * Ballots load below the poll's fields and attachments. A submitted ballot only shows its
     * state; an open one takes a vote recorded for one of its holders.
     */
    private void poll(String path, JSONObject summary) { LinearLayout screen = ui.screen(AdminScreens.title(summary), "Ankety, hlasování"); SvjApi.Session session = api(); ui.load(screen, () -> session.get(path), poll -> {
        ui.updateTitle(AdminScreens.title(poll)); LinearLayout section = ui.section(screen, "");
        admin.fields(section, poll, "type", "Typ", "body", "Popis", "startsAt", "Začátek", "endsAt", "Konec hlasování", "open", "Otevřeno", "smsRequired", "Ověření SMS");
        // Attachments are editable only when the session permits poll_edit and the poll does not
        // set canEdit to false. A poll without a canEdit key counts as editable.
        admin.manageFiles(screen, path, Json.rows(Json.array(poll, "attachments")), session.permits("poll_edit") && poll.optBoolean("canEdit", true));
        admin.nested(screen, "Výsledky hlasování", "vote", () -> resident.results(path, poll));
        // The ballots get their own column and load only after the poll has arrived, so a failing
        // ballot list still leaves the poll fields shown.
        LinearLayout ballots = ui.column(); screen.addView(ballots);
        ui.load(ballots, () -> session.list(path + "/ballots"), items -> {
            if (items.isEmpty()) { ui.empty(ballots, "Žádné hlasovací lístky", "", "vote"); return; }
            LinearLayout list = ui.section(ballots, "Hlasovací lístky");
            // A ballot opens the vote form only if it is not submitted and the poll is open.
            // optBoolean gives false for a missing open key, so such a poll lists every ballot
            // without an action.
            for (JSONObject ballot : items) { boolean submitted = ballot.optBoolean("submitted"); ui.row(list, "Hlasovací lístek č. " + ballot.optInt("number"), Json.join(" · ", holderNames(ballot), submitted ? "Odevzdán" : ""), "vote", submitted || !poll.optBoolean("open") ? null : () -> ui.open(() -> ballot(path, poll, ballot))); }
        }, ui::reload);
    }, ui::reload); }
    private static String holderNames(JSONObject ballot) { List<String> names = new ArrayList<>(); for (JSONObject holder : Json.rows(Json.array(ballot, "holders"))) names.add(Json.text(holder, "displayName", "name")); return Json.join(", ", names.toArray(new String[0])); }
    /**
     * The holder starts unpicked, so voteForm stops the submit until one is chosen. After the
     * vote the poll detail is shown again with fresh ballots.
     */
    private void ballot(String path, JSONObject poll, JSONObject ballot) { int number = ballot.optInt("number"); LinearLayout screen = ui.screen(Json.text(poll, "title"), "Hlasovací lístek č. " + number);
        List<String> ids = new ArrayList<>(), names = new ArrayList<>();
        // Holders without an id are skipped in both lists together, which keeps each id at the
        // same index as its name for the chooser.
        for (JSONObject holder : Json.rows(Json.array(ballot, "holders"))) { String id = Json.text(holder, "userId", "id"); if (!id.isEmpty()) { ids.add(id); names.add(Json.text(holder, "displayName", "name")); } }
        Supplier<String> holder = ui.choose(ui.section(screen, "Držitel lístku"), "Hlasuje", ids, names, "", null);
        // The submit path ends in the ballot number, not in an id.
        resident.voteForm(screen, path + "/ballots/" + number, poll, holder, () -> { ui.toast("Hlas byl zaznamenán."); ui.back(); });
    }
    /**
     * Switching between upcoming and past replaces this screen with the other value.
     */
    void meetings(boolean past) { LinearLayout screen = ui.screen("Schůze", "Admin"); String scope = past ? "past" : "upcoming";
        // Picking a segment hands ui.replace a rebuild of this screen with the chosen scope; any
        // value other than past means upcoming.
        resident.segments(ui.section(screen, ""), scope, List.of("upcoming", "past"), List.of("Aktuální", "Minulé"), value -> ui.replace(() -> meetings(value.equals("past"))));
        SvjApi.Session session = api(); ui.load(screen, () -> session.list("admin/meetings", Map.of("scope", scope)), items -> {
            if (items.isEmpty()) ui.empty(screen, "Žádné schůze", "", "calendar"); else { LinearLayout section = ui.section(screen, ""); for (JSONObject item : items) { String path = "admin/meetings/" + item.optInt("id"); ui.row(section, AdminScreens.title(item), AdminScreens.subtitle(item), "calendar", () -> ui.open(() -> meeting(path, item))); } }
        }, () -> meetings(past)); }
    private void meeting(String path, JSONObject summary) { LinearLayout screen = ui.screen(AdminScreens.title(summary), "Schůze"); SvjApi.Session session = api(); ui.load(screen, () -> session.get(path), meeting -> {
        ui.updateTitle(AdminScreens.title(meeting)); LinearLayout section = ui.section(screen, "");
        admin.fields(section, meeting, "type", "Typ", "startsAt", "Začátek", "location", "Místo konání", "status", "Stav", "body", "Program");
        // Uses the same edit rule as polls, but with the meeting_edit permission.
        admin.manageFiles(screen, path, Json.rows(Json.array(meeting, "attachments")), session.permits("meeting_edit") && meeting.optBoolean("canEdit", true));
    }, ui::reload); }
}
