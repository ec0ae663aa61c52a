// Stand-in for the estate backend's database, which can't be had here: named tables of JSON rows
// in memory, loaded from a seed file (stubs/server/seed.json: {"table": [{row}, ...], ...}) and the
// parts' seed files beside it (stubs/server/seed/*.json), plus the files uploaded to it and the
// files the seed names (stubs/server/seed/uploads/...). Sessions are the table "session". Callers
// hold the store's lock.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();

    /** A stored date or time (pattern stored) in the form a screen reads; a value that isn't in that pattern, or is empty, stays as it is. */
    static String reformat(String value, String stored, String form) {
        try {
            return new java.text.SimpleDateFormat(form, java.util.Locale.ENGLISH).format(new java.text.SimpleDateFormat(stored, java.util.Locale.ENGLISH).parse(value));
        } catch (java.text.ParseException e) {
            return value;
        }
    }
    private final Map<String, byte[]> files = new HashMap<>();

    /** The day the seed describes: load moves the seed's dates by the days from it to the day the server starts. */
    public static final java.time.LocalDate SEEDED = java.time.LocalDate.of(2026, 12, 14);

    /**
     * A seed value moved by days: a date or date-time in a pattern the seed writes, in that pattern, or
     * a field's time in milliseconds (named "...Millis"); a row's or list's values are moved in place.
     * Anything else (free text, times of day, years) stays as it is.
     */
    private static Object moved(Object value, String field, long days) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject row = (JSONObject) value;
            for (Iterator<String> names = row.keys(); names.hasNext(); ) {
                String name = names.next();
                row.put(name, moved(row.get(name), name, days));
            }
        } else if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            for (int i = 0; i < list.length(); i++) {
                list.put(i, moved(list.get(i), field, days));
            }
        } else if (value instanceof Number && field.endsWith("Millis")) {
            return ((Number) value).longValue() + days * 86400000L;
        } else if (value instanceof String) {
            for (String pattern : new String[] {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd MMM yyyy",
                    "dd MMM yyyy hh:mm a", "hh:mm:ss a, dd-MMM-yyyy", "dd-MMM-yyyy, hh:mm a"}) {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, java.util.Locale.ENGLISH);
                format.setLenient(false);
                java.text.ParsePosition end = new java.text.ParsePosition(0);
                java.util.Date date = format.parse((String) value, end);
                if (date != null && end.getIndex() == ((String) value).length() && format.format(date).equals(value)) {
                    java.util.Calendar day = java.util.Calendar.getInstance();
                    day.setTime(date);
                    day.add(java.util.Calendar.DATE, (int) days);
                    return format.format(day.getTime());
                }
            }
        }
        return value;
    }

    /**
     * Loads the seed file, then each part's seed file in the folder "seed" beside it (by name), with
     * their dates moved from SEEDED to today, and the files under seed/uploads.
     */
    static Store load(Path seed) throws IOException {
        Store store = new Store();
        List<Path> seeds = new ArrayList<>();
        seeds.add(seed);
        Path parts = seed.resolveSibling("seed");
        if (Files.isDirectory(parts)) {
            try (java.util.stream.Stream<Path> list = Files.list(parts)) {
                list.filter(p -> p.toString().endsWith(".json")).sorted().forEach(seeds::add);
            }
        }
        for (Path file : seeds) {
            try {
                JSONObject root = (JSONObject) moved(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), "",
                        java.time.temporal.ChronoUnit.DAYS.between(SEEDED, java.time.LocalDate.now()));
                for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray rows = root.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) {
                        store.table(name).add(rows.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                throw new IOException("Bad seed " + file + ": " + e.getMessage(), e);
            }
        }
        Path uploads = parts.resolve("uploads");
        if (Files.isDirectory(uploads)) {
            try (java.util.stream.Stream<Path> list = Files.walk(uploads)) {
                for (Path file : (Iterable<Path>) list.filter(Files::isRegularFile)::iterator) {
                    store.putFile(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
        }
        return store;
    }

    /** The rows of a table (an empty table is made on first use); callers may add and change rows. */
    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, n -> new ArrayList<>());
    }

    /** The rows whose field has the given text value. */
    public List<JSONObject> where(String table, String field, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (row.optString(field).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first row whose field has the given text value, or null. */
    public JSONObject find(String table, String field, String value) {
        List<JSONObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row, giving it the next numeric id in idField when it has none. */
    public JSONObject insert(String table, String idField, JSONObject row) throws JSONException {
        if (!row.has(idField)) {
            long max = 0;
            for (JSONObject other : table(table)) {
                max = Math.max(max, other.optLong(idField));
            }
            row.put(idField, String.valueOf(max + 1));
        }
        table(table).add(row);
        return row;
    }

    public void putFile(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    public byte[] file(String name) {
        return files.get(name);
    }
}
