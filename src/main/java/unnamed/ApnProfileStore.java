/*
 * Keeps APN profiles from three sources: a fixed built-in list, a user list cached in memory and
 * mirrored to a CSV file under the home folder, and a database downloaded over HTTPS. The saved
 * list loads lazily on first use through saved(), which always hands out copies. save and remove
 * edit such a copy, and write makes it the new cache only after the file write succeeds. parse
 * reads both the saved file and the downloaded body, and countries, operators and profiles narrow
 * a downloaded list step by step for pickers.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * APN profiles: the built-in operators plus the user's saved ones, which persist as a CSV in
 * ~/.rm520-monitor, and the public profile database that "Download…" fetches.
 */
public final class ApnProfileStore {
    /**
     * Source that downloadDatabase fetches; the same value appears in its HTTP error message.
     */
    static final String DATABASE_URL = "https://appstudio.example/rm520/apn-profiles.csv";
    /**
     * First line that write emits; parse skips any line starting with "country,", so this header
     * is never read back as a profile. The column order must match the values array in write and
     * the indices in parse.
     */
    private static final String HEADER = "country,operator,plmn,apn,pdpType,user,password,auth";

    /**
     * Always listed ahead of saved profiles by allProfiles and never written to the file; remove
     * refuses them by their builtIn flag.
     */
    private static final List<ApnProfile> BUILT_INS = List.of(
            new ApnProfile("Lebanon", "Alfa", "41501", "internet.mic1.com.lb", "IPV4V6", "", "", "None", true),
            new ApnProfile("Lebanon", "touch", "41503", "touch", "IPV4V6", "", "", "None", true));

    private ApnProfileStore() {
    }

    /** One operator's data APN settings. */
    public record ApnProfile(String country, String operator, String plmn, String apn, String pdpType,
                             String user, String password, String auth, boolean builtIn)
            implements ApnProfiles.PdpProfile {

        public boolean isBuiltIn() {
            return builtIn;
        }

        /** A copy of this profile that is not built-in. */
        public ApnProfile asSaved() {
            // save stores this copy, so a built-in profile that is edited and saved becomes a
            // removable user row instead of keeping its built-in flag.
            return new ApnProfile(country, operator, plmn, apn, pdpType, user, password, auth, false);
        }

        /** The profile's name: the operator, e.g. "Alfa". */
        public String name() {
            return operator;
        }

        @Override public String getPdpType() { return pdpType; }
        @Override public String getApn() { return apn; }
        @Override public String getUsername() { return user; }
        @Override public String getPassword() { return password; }
        @Override public String getAuthProtocol() { return auth; }

        @Override
        public String toString() {
            return country + " / " + operator + " - " + apn + " [" + pdpType + "]";
        }
    }

    private static Path file() {
        return Path.of(System.getProperty("user.home", "."), ".rm520-monitor", "apn-profiles.csv");
    }

    /** The saved profiles, read from the file once and kept in step by save and remove. */
    private static List<ApnProfile> saved;

    /** A copy of the saved profiles, in the order they were saved. */
    private static synchronized List<ApnProfile> saved() {
        // Loaded once: a missing file and a read failure both start from an empty list, and since
        // saved is then non-null the read is never retried.
        if (saved == null) {
            try {
                Path f = file();
                saved = Files.exists(f) ? parse(Files.readString(f, StandardCharsets.UTF_8)) : new ArrayList<>();
            } catch (IOException e) {
                saved = new ArrayList<>();
            }
        }
        // Returns a copy so callers can change it freely; save and remove rely on this to build
        // the new list before write commits it.
        return new ArrayList<>(saved);
    }

    /** Built-in profiles first, then the saved ones. */
    public static List<ApnProfile> allProfiles() {
        // Built-ins come first, so findByApn and findProfile return a built-in before a saved
        // profile with the same APN or name.
        List<ApnProfile> all = new ArrayList<>(BUILT_INS);
        all.addAll(saved());
        return all;
    }

    /** The saved profiles' names. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        for (ApnProfile p : saved()) {
            // Keeps only the first occurrence of each operator name, so two saved profiles for the
            // same operator in different countries yield one entry.
            if (!out.contains(p.name())) out.add(p.name());
        }
        return out;
    }

    /** The profile whose APN equals the modem's reported APN (trimmed, ignoring case), or null. */
    public static ApnProfile findByApn(String apn) {
        if (apn == null || apn.isBlank()) return null;
        for (ApnProfile p : allProfiles()) {
            // Both sides are trimmed and compared without case, e.g. a reported "Internet "
            // matches a profile whose APN is "internet"; profiles with a null APN are skipped.
            if (p.apn() != null && p.apn().trim().equalsIgnoreCase(apn.trim())) return p;
        }
        return null;
    }

    /** The profile with that name, or null. */
    public static ApnProfile findProfile(String name) {
        for (ApnProfile p : allProfiles()) {
            // Exact, case-sensitive match on the operator; a null name matches nothing because
            // equals(null) is false.
            if (p.name() != null && p.name().equals(name)) return p;
        }
        return null;
    }

    /** Saves the profile, replacing a saved one of the same country and operator. */
    public static synchronized void save(ApnProfile profile) {
        List<ApnProfile> list = saved();
        // Replacement is keyed on country and operator only, so saving a second APN for the same
        // operator overwrites the first; the new row goes to the end.
        list.removeIf(p -> Objects.equals(p.country(), profile.country())
                && Objects.equals(p.operator(), profile.operator()));
        list.add(profile.asSaved());
        try {
            // If write throws, the cache stays as before, because only write assigns saved.
            write(list);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save APN profiles: " + e.getMessage(), e);
        }
    }

    /** Removes a saved profile; true only when one was removed. */
    public static synchronized boolean remove(ApnProfile profile) {
        // Built-in profiles exist only in BUILT_INS and never in the file, so they cannot be
        // removed.
        if (profile == null || profile.isBuiltIn()) return false;
        List<ApnProfile> list = saved();
        // Record equality compares every component, including builtIn, so the argument must match
        // a saved row field for field, as returned by allProfiles.
        if (!list.remove(profile)) return false;
        try {
            write(list);
            return true;
        } catch (IOException e) {
            // A failed write reports false and leaves the cached list unchanged.
            return false;
        }
    }

    private static void write(List<ApnProfile> list) throws IOException {
        StringBuilder sb = new StringBuilder(HEADER).append('\n');
        for (ApnProfile p : list) {
            Object[] values = {p.country(), p.operator(), p.plmn(), p.apn(), p.pdpType(), p.user(), p.password(), p.auth()};
            for (int i = 0; i < values.length; i++) {
                if (i > 0) sb.append(',');
                // Each field is escaped by CsvWriter.escapeCsv, and parse splits lines with
                // ModemClient.splitCsv, so the two must agree on quoting for values with commas to
                // survive.
                sb.append(CsvWriter.escapeCsv(values[i]));
            }
            sb.append('\n');
        }
        // Creates the settings folder on the first save.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), sb.toString(), StandardCharsets.UTF_8);
        // Commits the new list as the cache only after the file write has succeeded.
        saved = list;
    }

    /** Reads profile rows (header skipped, blank fields get the defaults), not built-in. */
    static List<ApnProfile> parse(String csv) {
        List<ApnProfile> out = new ArrayList<>();
        // Accepts both LF and CRLF line ends, so the saved file and a downloaded body split the
        // same way.
        for (String line : csv.split("\\r?\\n")) {
            if (line.isBlank() || line.startsWith("country,")) continue;
            List<String> f = ModemClient.splitCsv(line);
            while (f.size() < 8) f.add("");
            // Rows without an APN are dropped.
            if (f.get(3).isEmpty()) continue;
            out.add(new ApnProfile(f.get(0), f.get(1), f.get(2), f.get(3),
                    f.get(4).isEmpty() ? "IPV4V6" : f.get(4), f.get(5), f.get(6),
                    f.get(7).isEmpty() ? "None" : f.get(7), false));
        }
        return out;
    }

    /** Fetches the public APN profile database over HTTPS. */
    public static List<ApnProfile> downloadDatabase() throws IOException, InterruptedException {
        // Follows redirects; connecting may take up to 10 s and the whole request up to 30 s.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(DATABASE_URL))
                .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
        // Only a 200 response is parsed; any other status becomes an IOException naming the code.
        if (resp.statusCode() != 200) {
            throw new IOException("HTTP " + resp.statusCode() + " from " + DATABASE_URL);
        }
        List<ApnProfile> db = parse(resp.body());
        // A body that yields no rows counts as a failure rather than an empty database.
        if (db.isEmpty()) throw new IOException("The APN database has no profiles.");
        return db;
    }

    public static List<String> countries(List<ApnProfile> db) {
        // TreeSet removes duplicates and sorts, so each country appears once in natural string
        // order.
        TreeSet<String> out = new TreeSet<>();
        for (ApnProfile p : db) out.add(p.country());
        return new ArrayList<>(out);
    }

    public static List<String> operators(List<ApnProfile> db, String country) {
        TreeSet<String> out = new TreeSet<>();
        for (ApnProfile p : db) {
            // Exact, case-sensitive match on the chosen country.
            if (p.country().equals(country)) out.add(p.operator());
        }
        return new ArrayList<>(out);
    }

    public static List<ApnProfile> profiles(List<ApnProfile> db, String country, String operator) {
        List<ApnProfile> out = new ArrayList<>();
        for (ApnProfile p : db) {
            // Skips exact duplicates, equal in every field, then sorts by the toString label the
            // user sees.
            if (p.country().equals(country) && p.operator().equals(operator) && !out.contains(p)) out.add(p);
        }
        out.sort(Comparator.comparing(ApnProfile::toString));
        return out;
    }
}
