/*
 * Holds app settings in a Properties object loaded lazily from a file under the home folder and
 * rewrites the whole file on every put. The typed getters read the shared in-memory copy and fall
 * back to the caller's default when a key is missing or unparsable. Window bounds are stored as
 * one comma-separated string. A failed load or save is swallowed, so settings always keep working
 * in memory.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The app's persisted settings: a properties file in ~/.rm520-monitor, written on each put.
 */
public final class Preferences2 {
    /**
     * Null until the first props() call; access goes through props() so the file is loaded before
     * use.
     */
    private static Properties props;

    private Preferences2() {
    }

    private static Path file() {
        return Path.of(System.getProperty("user.home", "."), ".rm520-monitor", "settings.properties");
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            Path f = file();
            // A missing file leaves the set empty, so every getter returns its default.
            if (Files.exists(f)) {
                try (InputStream in = Files.newInputStream(f)) {
                    props.load(in);
                } catch (IOException ignored) {
                    // An unreadable file starts from the defaults.
                }
            }
        }
        return props;
    }

    private static synchronized void put(String key, String value) {
        // A null value deletes the key, so later reads of it return their default.
        if (value == null) props().remove(key);
        else props().setProperty(key, value);
        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            try (OutputStream out = Files.newOutputStream(f)) {
                // The field is non-null here because props() was called just above.
                props.store(out, "RM520 Monitor settings");
            }
        } catch (IOException ignored) {
            // Settings are best-effort; the value stays in memory for this run.
        }
    }

    public static String getString(String key, String def) {
        return props().getProperty(key, def);
    }

    public static int getInt(String key, int def) {
        try {
            // A missing key reaches parseInt as null, which throws NumberFormatException, so both
            // missing and non-numeric values give def.
            return Integer.parseInt(getString(key, null));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = getString(key, null);
        // Any stored value other than "true", ignoring case, reads as false.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public static void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /** The saved window bounds, or null until saveWindowBounds has run. */
    public static Rectangle windowBounds() {
        String v = getString("ui.win.bounds", null);
        if (v == null) return null;
        // Example: "10,20,1600,1050" gives x 10, y 20, width 1600, height 1050; fewer than four
        // parts or a non-number throws and yields null.
        String[] p = v.split(",");
        try {
            return new Rectangle(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void saveWindowBounds(Rectangle r) {
        put("ui.win.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
    }
}
