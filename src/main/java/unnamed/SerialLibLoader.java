package unnamed;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Extracts the bundled jSerialComm Windows DLL from this class's own resources into a temp
 * directory and points jSerialComm at it through the {@code jSerialComm.library.path} system
 * property. Runs once; does nothing on non-Windows platforms or when the property is already set.
 */
public final class SerialLibLoader {

    /**
     * Read and written only under the class lock held by loadNativeLibrary().
     */
    private static boolean loaded = false;

    private SerialLibLoader() {}

    public static synchronized void loadNativeLibrary() {
        if (loaded) return;
        // Set before any check, so extraction is attempted at most once per JVM, even when it
        // fails or returns early.
        loaded = true;
        // An explicitly set library path always wins.
        if (System.getProperty("jSerialComm.library.path") != null) return;

        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (!os.contains("win")) return; // other platforms: let jSerialComm do its own extraction

        String dllResource;
        // The 64-bit names are tested before the bare "86" check, because "x86_64" also contains
        // "86".
        if (arch.contains("amd64") || arch.contains("x86_64")) {
            dllResource = "/Windows/x86_64/jSerialComm.dll";
        } else if (arch.contains("aarch64") || arch.contains("arm64")) {
            dllResource = "/Windows/aarch64/jSerialComm.dll";
        } else if (arch.contains("86")) {
            dllResource = "/Windows/x86/jSerialComm.dll";
        } else {
            return; // unknown arch — leave it to jSerialComm
        }

        try (InputStream in = SerialLibLoader.class.getResourceAsStream(dllResource)) {
            if (in == null) return; // JAR doesn't have the expected binary
            // Each run gets a fresh directory. deleteOnExit deletes in reverse registration order,
            // so the DLL goes first and the now-empty directory after it.
            Path dir = Files.createTempDirectory("rm520-jsc");
            dir.toFile().deleteOnExit();
            Path dll = dir.resolve("jSerialComm.dll");
            Files.copy(in, dll, StandardCopyOption.REPLACE_EXISTING);
            dll.toFile().deleteOnExit();
            // The property is set only after a complete copy. Any failure earlier leaves
            // jSerialComm on its default lookup.
            System.setProperty("jSerialComm.library.path", dir.toString());
        } catch (Throwable t) {
            // Extraction failures are ignored; jSerialComm is left to load on its own.
        }
    }
}
