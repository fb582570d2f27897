/*
 * Builds Android admin edit forms in which each field registers, under a JSON key, a reader for
 * the widget's current value and the value the field started with. Form lays widgets into its
 * current section. payload walks the readers in registration order to build a request body, and
 * save wires an action button that calls a body supplier and passes the result to the activity's
 * mutate call. Readers report bad input by throwing IllegalArgumentException, which save catches
 * and shows. lookupDialog runs server searches in a dialog and returns the picked key and title to
 * lookup fields.
 */
package cz.renlelix.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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

/** Structured admin form primitives. */
final class AdminForms {
    /**
     * A selectable value: key is what gets submitted, title is what the user sees.
     */
    record Option(String key, String title) {}

    /**
     * Activity used as the dialog context and for the widget, loading, session and mutation
     * helpers.
     */
    private final MainActivity ui;

    /** Marks a conditional field as intentionally omitted from the submitted payload. */
    static final Object OMIT = new Object();

    /**
     * A JSON object element gives its key and title through Json.text over the listed candidate
     * names. Any other element is read as a string and used as both key and title. An empty title
     * falls back to the key.
     */
    static List<Option> options(JSONArray all) {
        List<Option> choices = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            String key = item == null ? all.optString(i) : Json.text(item, "id", "key", "value", "name");
            String title = item == null ? key : Json.text(item, "name", "label", "title", "displayName");
            choices.add(new Option(key, title.isEmpty() ? key : title));
        }
        return choices;
    }

    /**
     * Takes alternating key and title arguments, so options("a", "A", "b", "B") yields two
     * options; an odd count throws at the last, unpaired key.
     */
    static List<Option> options(String... pairs) {
        List<Option> choices = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) choices.add(new Option(pairs[i], pairs[i + 1]));
        return choices;
    }

    /**
     * An empty string becomes JSONObject.NULL, and with integer set "12" becomes Integer 12.
     * Non-digits throw NumberFormatException, which is an IllegalArgumentException and so reaches
     * save's handler when thrown while a body is built.
     */
    static Object typed(String value, boolean integer) {
        if (value.isEmpty()) return JSONObject.NULL;
        return integer ? Integer.valueOf(value) : value;
    }

    AdminForms(MainActivity ui) {
        this.ui = ui;
    }

    /**
     * Each search clears the previous results and loads path with a q parameter, or with NO_QUERY
     * when the box is empty. Tapping a row dismisses the dialog and then hands its option to
     * onPick.
     */
    void lookupDialog(String title, String path, Consumer<Option> onPick) {
        LinearLayout layout = ui.column();
        var query = ui.field(layout, "Hledat", "", MainActivity.TEXT);
        LinearLayout results = ui.column();
        ScrollView scroll = new ScrollView(ui);
        scroll.addView(results);
        layout.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(290)));
        // Both buttons get null listeners here. The search button's real listener is attached
        // after show, so tapping it runs a search without the builder's automatic dismissal.
        AlertDialog dialog = new AlertDialog.Builder(ui)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton("Zavřít", null)
                .setPositiveButton("Vyhledat", null)
                .create();
        // The session is read once when the dialog is built, so every search in this dialog uses
        // the same one.
        var session = ui.session;
        Runnable search = () -> {
            results.removeAllViews();
            String text = MainActivity.value(query);
            ui.load(results, () -> session.list(path,
                    text.isEmpty() ? SvjApi.NO_QUERY : Map.of("q", text)), rows -> {
                // Results can arrive after the user has closed the dialog; adding rows then would
                // be wasted, so the callback stops.
                if (!dialog.isShowing()) return;
                if (rows.isEmpty()) {
                    ui.paragraph(results, "Žádné výsledky.");
                    return;
                }
                LinearLayout group = ui.section(results, "");
                for (JSONObject row : rows) {
                    // Key and label come from several candidate field names, so rows of different
                    // shapes share one renderer. A row with no key is skipped because there would
                    // be nothing to submit.
                    String key = Json.text(row, "id", "userId", "unitId", "shareId");
                    String label = Json.text(row, "displayName", "name", "title", "alias", "label");
                    if (key.isEmpty()) continue;
                    Option option = new Option(key, label.isEmpty() ? key : label);
                    ui.row(group, option.title(), "", "user", () -> {
                        dialog.dismiss();
                        onPick.accept(option);
                    });
                }
            }, null);
        };
        // The positive button exists only once the dialog is shown, so its listener is attached
        // here.
        dialog.setOnShowListener(instance -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> search.run());
            // Municipalities are searched only on request; other lists load right away.
            if (!path.endsWith("municipalities")) search.run();
        });
        dialog.show();
    }

    /**
     * An empty value shows the title followed by a prompt to choose; otherwise the title and the
     * value are joined by a middle dot.
     */
    private static String selectionLabel(String title, String value) {
        return value.isEmpty() ? title + " · Vybrat" : title + " · " + value;
    }

    private String dateLabel(String value, boolean includeTime) {
        return value.isEmpty() ? "Vybrat" : MainActivity.date(value, includeTime);
    }

    /**
     * Relies on the layout ui.row builds: its second child is a container whose second child is
     * the text showing the value. A different row layout would make these casts fail.
     */
    private void updateDate(LinearLayout row, String value, boolean includeTime) {
        ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1)).setText(dateLabel(value, includeTime));
    }

    /**
     * Marks the input with the message and returns the exception rather than throwing it, so call
     * sites can write throw invalid(...) inside their readers.
     */
    private IllegalArgumentException invalid(EditText input, String message) {
        input.setError(message);
        return new IllegalArgumentException(message);
    }

    /**
     * Collects field bindings for one page. Fields must be added in display order, because
     * bindings keep insertion order for the payload; section only redirects fields added after it.
     */
    final class Form {
        final LinearLayout page;
        final JSONObject initial;
        /**
         * Section that receives new fields; each section call replaces it.
         */
        LinearLayout group;
        /**
         * LinkedHashMap keeps payload keys in field order. Registering a key twice replaces its
         * reader and original value but keeps the key's first position.
         */
        final Map<String, Supplier<Object>> bindings = new LinkedHashMap<>();
        final Map<String, Object> initialValues = new LinkedHashMap<>();

        Form(LinearLayout page, JSONObject source) {
            this.page = page;
            initial = source;
            group = ui.section(page, "");
        }
        void section(String title) { group = ui.section(page, title); }
        void field(String key, String label, int keyboard, boolean required) {
            // The text is returned untrimmed; only the required check trims, so input made only of
            // spaces fails it.
            var input = ui.field(group, label, Json.text(initial, key), keyboard);
            add(key, () -> {
                String value = input.getText().toString();
                if (required && value.trim().isEmpty())
                    throw invalid(input, "Vyplňte pole „" + label + "“.");
                return value;
            }, Json.text(initial, key));
        }
        void integer(String key, String label, boolean required) {
            var input = ui.field(group, label, Json.text(initial, key), MainActivity.NUMBER);
            add(key, () -> {
                // An empty optional input submits null. An empty required input falls through to
                // parseInt and gets the whole-number error.
                if (MainActivity.value(input).isEmpty() && !required) return JSONObject.NULL;
                try { return Integer.parseInt(MainActivity.value(input)); }
                catch (NumberFormatException e) {
                    throw invalid(input, "Zadejte celé číslo.");
                }
            }, initial.isNull(key) ? JSONObject.NULL : initial.optInt(key));
        }
        void toggle(String key, String label) {
            var input = ui.toggle(group, label, initial.optBoolean(key));
            // A missing or non-boolean value starts unchecked, since optBoolean defaults to false.
            add(key, input::isChecked, initial.optBoolean(key));
        }

        void date(String key, String label, boolean includeTime, boolean required) {
            // One-element arrays serve as mutable holders that the picker and clear lambdas can
            // update.
            String[] selected = {Json.text(initial, key)};
            LinearLayout[] row = new LinearLayout[1];
            row[0] = ui.row(group, label, dateLabel(selected[0], includeTime), "calendar", () -> {
                ZoneId zone = ZoneId.of("Europe/Prague");
                LocalDate initialDate = LocalDate.now(zone);
                try {
                    // A date-time value seeds the picker with its Prague date, a date-only value
                    // with its leading yyyy-MM-dd. Anything unparsable falls back to today in Prague.
                    initialDate = LocalDate.parse(selected[0].substring(0, 10));
                    // If this second parse fails, the date from the first parse stays; a string
                    // shorter than ten characters fails both, and today remains. A UTC instant
                    // late in the evening can therefore seed the following Prague day.
                    initialDate = OffsetDateTime.parse(selected[0]).atZoneSameInstant(zone).toLocalDate();
                } catch (RuntimeException ignored) {}
                new DatePickerDialog(ui, (dialogView, y, m, d) -> {
                    // DatePickerDialog months are zero-based, hence m + 1 here and getMonthValue()
                    // - 1 when the picker is opened.
                    LocalDate picked = LocalDate.of(y, m + 1, d);
                    if (!includeTime) {
                        // A date-only field stores the ISO yyyy-MM-dd form.
                        selected[0] = picked.toString();
                        updateDate(row[0], selected[0], false);
                        return;
                    }
                    // A new time defaults to 18:00 unless the stored value is a full offset
                    // date-time, whose time is read in Prague.
                    int hour = 18;
                    int minute = 0;
                    try {
                        ZonedDateTime moment = OffsetDateTime.parse(selected[0]).atZoneSameInstant(zone);
                        hour = moment.getHour();
                        minute = moment.getMinute();
                    } catch (DateTimeException ignored) {}
                    new TimePickerDialog(ui, (timeView, hh, mm) -> {
                        // Stores the picked wall time with Prague's offset for that date, so 18:00
                        // becomes T18:00:00+01:00 in winter and T18:00:00+02:00 in summer.
                        selected[0] = picked.atTime(hh, mm).atZone(zone)
                                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                        updateDate(row[0], selected[0], true);
                    }, hour, minute, true).show();
                }, initialDate.getYear(), initialDate.getMonthValue() - 1, initialDate.getDayOfMonth()).show();
            });
            // Only optional dates get a clear button; clearing makes the reader submit null.
            if (!required) ui.secondary(group, "Vymazat " + label.toLowerCase(Locale.forLanguageTag("cs-CZ")),
                    () -> {
                selected[0] = "";
                updateDate(row[0], "", includeTime);
            });
            add(key, () -> {
                // There is no text input to mark, so this message is shown only through save's
                // error handler.
                if (required && selected[0].isEmpty())
                    throw new IllegalArgumentException("Vyberte „" + label + "“.");
                return selected[0].isEmpty() ? JSONObject.NULL : selected[0];
            }, Json.text(initial, key).isEmpty() ? JSONObject.NULL : Json.text(initial, key));

        }
        void select(String key, String label, List<Option> choices, boolean integer, boolean required) {
            List<Option> selectable = new ArrayList<>(choices);
            // An optional select gets a leading empty option unless the caller already supplied
            // one, so the user can choose nothing and submit null.
            if (!required && selectable.stream().noneMatch(item -> item.key().isEmpty()))
                selectable.add(0, new Option("", "Bez výběru"));
            String initialKey = Json.text(initial, key);
            // A stored key missing from the choices is appended with itself as the title, so the
            // current value stays selected and is saved unchanged.
            if (!initialKey.isEmpty() && selectable.stream()
                    .noneMatch(item -> item.key().equals(initialKey))) {
                selectable.add(new Option(initialKey, initialKey));
            }
            var selected = ui.choose(group, label,
                    selectable.stream().map(Option::key).collect(Collectors.toList()),
                    selectable.stream().map(Option::title).collect(Collectors.toList()), initialKey, null);
            add(key, () -> {
                String value = selected.get();
                if (value.isEmpty() && required) throw new IllegalArgumentException("Vyberte „" + label + "“.");
                return typed(value, integer);
            }, typed(initialKey, integer));
        }

        void multiple(String key, String label, List<Option> choices, boolean integer) {
            JSONArray initialValuesArray = Json.array(initial, key);
            List<String> selected = new ArrayList<>();
            // Stored values are read as strings so they can be matched against option keys.
            for (int i = 0; i < initialValuesArray.length(); i++) selected.add(initialValuesArray.optString(i));

            List<Option> choiceList = new ArrayList<>(choices);
            // A stored value with no matching choice becomes an option titled by its key, so it
            // stays checked and is kept on save.
            for (String value : selected)
                if (choiceList.stream().noneMatch(choice -> choice.key().equals(value))) choiceList.add(new Option(value, value));
            TextView[] summary = new TextView[1];
            summary[0] = ui.secondary(group, label + " (" + selected.size() + ")", () -> {
                // Checks are rebuilt from selected each time the dialog opens, so Zpět discards
                // the toggles; only Hotovo rewrites selected, in option order.
                boolean[] checks = new boolean[choiceList.size()];
                for (int i = 0; i < checks.length; i++) checks[i] = selected.contains(choiceList.get(i).key());
                new AlertDialog.Builder(ui).setTitle(label)
                        .setMultiChoiceItems(choiceList.stream().map(Option::title).toArray(String[]::new),
                            checks, (dialog, which, checked) -> checks[which] = checked)
                        .setNegativeButton("Zpět", null)
                        .setPositiveButton("Hotovo", (dialog, which) -> {
                            selected.clear();
                            for (int i = 0; i < checks.length; i++) if (checks[i]) selected.add(choiceList.get(i).key());
                            summary[0].setText(label + " (" + selected.size() + ")");
                        }).show();
            });
            // The original value is the stored array. Patch mode compares string forms, so the
            // same keys in a different order count as a change.
            add(key, () -> new JSONArray(selected.stream().map(value -> typed(value, integer)).collect(Collectors.toList())),
                    initialValuesArray);
        }

        /** Searches an admin endpoint and stores the selected server key only. */
        void lookup(String key, String label, String endpoint) {
            String[] value = {Json.text(initial, key)};
            // The title starts as the key because a stored value has no label; a pick replaces
            // both.
            String[] title = {value[0]};
            TextView[] summary = new TextView[1];
            summary[0] = ui.secondary(group, selectionLabel(label, title[0]), () ->
                lookupDialog(label, endpoint, option -> {
                    value[0] = option.key();
                    title[0] = option.title();
                    summary[0].setText(selectionLabel(label, title[0]));
                }));
            // The remove button is added only when the form opened with a value; removing makes
            // the reader submit null.
            if (!value[0].isEmpty()) ui.secondary(group, "Odebrat výběr", () -> {
                value[0] = "";
                title[0] = "";
                summary[0].setText(selectionLabel(label, ""));
            });
            // Lookup keys are sent as integers, or as null when empty.
            add(key, () -> typed(value[0], true), typed(Json.text(initial, key), true));
        }

        void add(String key, Supplier<Object> reader, Object originalValue) {
            bindings.put(key, reader); initialValues.put(key, originalValue);
        }

        /**
         * Calls every reader in field order, so an exception from the first invalid field aborts
         * the whole body. In patch mode a value is dropped when its String.valueOf equals the
         * original's, for example Integer 5 against an original 5, or NULL against NULL.
         */
        JSONObject payload(boolean patch) {
            JSONObject result = Json.object();
            for (var entry : bindings.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue().get();
                if (value == OMIT) continue;
                Object original = initialValues.get(key);
                if (patch && String.valueOf(value).equals(String.valueOf(original))) continue;
                Json.put(result, key, value);
            }
            return result;
        }
        void save(String label, String path, String method, MainActivity.AttachmentInput attachment,
                  boolean fieldParts, Supplier<JSONObject> supplier, Consumer<JSONObject> done) {
            // One Mutation per save button, reused on every tap and passed to ui.mutate together
            // with the button itself.
            var mutation = new SvjApi.Mutation();
            View[] button = new View[1];
            button[0] = ui.action(page, label, () -> {
                // Taps are ignored while attachments are still loading.
                if (attachment != null && attachment.loading) return;
                // Validation errors from the supplier, including NumberFormatException from typed,
                // are shown by ui.error and nothing is sent.
                try {
                    JSONObject body = supplier.get();
                    List<SvjApi.Upload> files = attachment == null ? Collections.emptyList() : attachment.files;
                    // A PATCH with no changed fields and no files is not sent; the user is told
                    // there is nothing to save.
                    if (method.equals("PATCH") && body.length() == 0 && files.isEmpty())
                        ui.toast("Žádné změny k uložení.");
                    else ui.mutate(button[0], mutation, path, method, body, files, fieldParts, done);
                } catch (IllegalArgumentException invalid) { ui.error(invalid); }
            });
        }
    }
}
