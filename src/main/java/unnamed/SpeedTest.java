/*
 * Runs a blocking speed test through one provider and fills a single SpeedResult: run picks the
 * provider, the provider method measures latency, public IP and server, then calls the shared
 * download and upload measurements. Each measurement starts a pool of worker threads that add to a
 * shared byte counter while the calling thread samples that counter and reports rates. One
 * instance-wide cancelled flag, set by cancel from any thread, stops workers, sampling loops and
 * the upload phase. The flag is never cleared, so an instance that was cancelled stays cancelled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speed test core bound to a specific source interface.
 *
 * <p>Two providers are supported:</p>
 * <ul>
 *   <li><b>FAST</b>  — fast.com / Netflix Open Connect, with target URLs taken
 *       from the fast.com API.</li>
 *   <li><b>CLOUDFLARE</b> — speed.cloudflare.com ({@code /__down} and {@code /__up}).</li>
 * </ul>
 * <p>In both cases latency is a TCP-connect time to the provider host, and all
 * traffic is bound to the chosen local address.</p>
 *
 * <p>The caller wires this to whatever UI sink it wants through
 * {@link ProgressListener}.</p>
 */
public class SpeedTest {

    public enum Provider { FAST, CLOUDFLARE }

    /**
     * When null, the HttpClient gets no local address and the latency socket is not bound, so
     * traffic follows the system's default route.
     */
    private final InetAddress bindAddress;   // may be null = default route
    private final Provider provider;
    /**
     * Read by run, by the sampling loops and by every worker thread, which is why it is atomic.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Uses the FAST provider.
     */
    public SpeedTest(InetAddress bindAddress) {
        this(bindAddress, Provider.FAST);
    }

    public SpeedTest(InetAddress bindAddress, Provider provider) {
        this.bindAddress = bindAddress;
        this.provider = provider;
    }

    /** Signal the running test to stop ASAP. */
    public void cancel() {
        cancelled.set(true);
    }

    /** Run the test, blocking the calling thread. */
    public SpeedResult run(ProgressListener listener) {
        // Starts with latencyMs at -1 and status null; a null status at the end means the test
        // finished normally.
        SpeedResult r = new SpeedResult();
        try {
            HttpClient client = NetInterfaces.createHttpClient(bindAddress);
            if (provider == Provider.CLOUDFLARE) {
                runCloudflareTest(client, listener, r);
            } else {
                runFastTest(client, listener, r);
            }
            // A cancel in any phase, the upload included, makes the status "cancelled", and then
            // no "Done" is sent.
            if (cancelled.get()) r.status = "cancelled";
            // Every listener callback in this class runs on the calling thread, because the
            // workers only add to counters.
            if (!"cancelled".equals(r.status)) listener.onStatus("Done");
        } catch (Exception e) {
            // Any failure ends the whole test, and the exception text becomes the status; fields
            // already filled, such as latency or download, are kept in the result.
            r.status = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return r;
    }

    // ------------------------------------------------------------------ fast.com

    private void runFastTest(HttpClient client, ProgressListener listener, SpeedResult r) throws Exception {
        listener.onStatus("Measuring latency via module…");
        // A failed connect gives -1 and a failed IP lookup gives null; neither stops the test.
        r.latencyMs = NetInterfaces.measureLatency(bindAddress, "fast.com", 443, 6000);
        r.publicIp = NetInterfaces.fetchPublicIp(bindAddress);

        listener.onStatus("Fetching fast.com token…");
        // The token is scraped in two steps: the fast.com page names a script, and that script
        // holds the token.
        String token = fetchToken(client);
        listener.onStatus("Getting test servers…");
        // Asks for five target URLs; an empty list throws, and run turns that into the status.
        List<String> urls = fetchServerUrls(client, token, 5, r);
        if (urls.isEmpty()) throw new IOException("fast.com returned no targets");

        listener.onStatus("Testing download (fast.com)…");
        r.downloadMbps = measureDownload(client, urls, 12, listener);
        // Skips the upload entirely when cancelled during the download.
        if (cancelled.get()) { r.status = "cancelled"; return; }

        listener.onStatus("Testing upload (fast.com)…");
        r.uploadMbps = measureUpload(client, urls, 8, listener);
    }

    private String fetchToken(HttpClient client) throws Exception {
        String page = client.send(
                HttpRequest.newBuilder(URI.create("https://fast.com/")).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Takes the first script name that matches the pattern.
        Matcher js = Pattern.compile("app-[a-z0-9]+\\.js").matcher(page);
        if (!js.find()) throw new IOException("fast.com app script not found");
        String script = client.send(
                HttpRequest.newBuilder(URI.create("https://fast.com/" + js.group())).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Captures the text between the quotes after token: in the script.
        Matcher tk = Pattern.compile("token:\"([^\"]+)\"").matcher(script);
        if (!tk.find()) throw new IOException("fast.com token not found");
        return tk.group(1);
    }

    /** Hit the fast.com API for target URLs (also picks up the serving location). */
    private List<String> fetchServerUrls(HttpClient client, String token, int urlCount, SpeedResult r) throws Exception {
        String api = "https://api.fast.com/netflix/speedtest/v2?https=true&token=" + token
                + "&urlCount=" + urlCount;
        String body = client.send(
                HttpRequest.newBuilder(URI.create(api)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();

        List<String> urls = new ArrayList<>();
        // The API escapes slashes as \/, so each captured URL is unescaped before use.
        Matcher m = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(body);
        while (m.find()) urls.add(m.group(1).replace("\\/", "/"));

        // best-effort location from {"location":{"city":"…","country":"…"}...}
        Matcher loc = Pattern.compile("\"location\":\\{\"city\":\"([^\"]+)\",\"country\":\"([^\"]+)\"").matcher(body);
        // Matches only when city comes directly before country with no spaces; otherwise server
        // stays null.
        if (loc.find()) r.server = loc.group(1) + ", " + loc.group(2);
        return urls;
    }

    // ------------------------------------------------------------------ cloudflare

    private void runCloudflareTest(HttpClient client, ProgressListener listener, SpeedResult r) throws Exception {
        listener.onStatus("Measuring latency via module…");
        r.latencyMs = NetInterfaces.measureLatency(bindAddress, "speed.cloudflare.com", 443, 6000);
        r.publicIp = NetInterfaces.fetchPublicIp(bindAddress);
        r.server = "Cloudflare";
        // One fixed URL of 26214400 bytes (25 MiB); workers request it again each time a body
        // ends.
        List<String> downUrls = List.of("https://speed.cloudflare.com/__down?bytes=26214400");
        List<String> upUrls = List.of("https://speed.cloudflare.com/__up");

        listener.onStatus("Testing download (Cloudflare)…");
        r.downloadMbps = measureDownload(client, downUrls, 12, listener);
        if (cancelled.get()) { r.status = "cancelled"; return; }

        listener.onStatus("Testing upload (Cloudflare)…");
        r.uploadMbps = measureUpload(client, upUrls, 8, listener);
    }

    // ------------------------------------------------------------------ measurement

    /** Saturating download across many streams for ~durationSec; reports throughput to listener. */
    private double measureDownload(HttpClient client, List<String> urls, int durationSec,
                                   ProgressListener listener) throws InterruptedException {
        // Eight workers share the URLs round-robin: with five URLs, workers 0 to 7 get URLs
        // 0,1,2,3,4,0,1,2; with one URL all eight use it.
        final int threads = 8;           // parallel download streams
        ExecutorService pool = Executors.newFixedThreadPool(threads, namedDaemonFactory("spd-dl"));
        AtomicLong bytes = new AtomicLong();
        AtomicBoolean running = new AtomicBoolean(true);

        for (int i = 0; i < threads; i++) {
            // An empty list would divide by zero here; both callers make sure it is not empty.
            final String url = urls.get(i % urls.size());
            pool.submit(() -> {
                byte[] buf = new byte[65536];
                while (running.get() && !cancelled.get()) {
                    try {
                        HttpResponse<InputStream> resp = client.send(
                                HttpRequest.newBuilder(URI.create(url)).GET().build(),
                                HttpResponse.BodyHandlers.ofInputStream());
                        try (InputStream in = resp.body()) {
                            int n;
                            // When the body ends, read returns -1 and the outer loop sends a new
                            // request.
                            while (running.get() && !cancelled.get() && (n = in.read(buf)) > 0) {
                                bytes.addAndGet(n);
                            }
                        }
                    } catch (Exception e) {
                        // While the test is running, a failed request is simply retried.
                        if (!running.get()) break;
                    }
                }
            });
        }
        // Warm-up for one second, then count only the bytes received in the measuring window.
        Thread.sleep(1000);
        // Bytes received during the warm-up second are excluded by taking this baseline.
        long b0 = bytes.get();
        long t0 = System.nanoTime();
        long end = t0 + (long) durationSec * 1_000_000_000L;
        while (System.nanoTime() < end && !cancelled.get()) {
            Thread.sleep(250);
            long dt1 = System.nanoTime();
            long db1 = bytes.get();
            double e = (dt1 - t0) / 1e9;
            // Example: 30,000,000 bytes after 2 s gives 30e6 × 8 / 2 / 1e6 = 120 Mbps.
            if (e > 0.05) listener.onDownloadSpeed(((db1 - b0) * 8.0) / e / 1e6);
        }
        double elapsed = (System.nanoTime() - t0) / 1e9;
        // Elapsed time is measured again after the loop, so a last sleep that runs past the end or
        // an early cancel is accounted for.
        double mbps = (bytes.get() - b0) * 8.0 / elapsed / 1e6;
        // Workers stop at their next check; shutdownNow also interrupts threads blocked in send or
        // read.
        running.set(false);
        pool.shutdownNow();
        listener.onDownloadSpeed(mbps);
        return mbps;
    }

    /** Saturating upload across many streams for ~durationSec; reports Mbps to listener. */
    private double measureUpload(HttpClient client, List<String> urls, int durationSec,
                                 ProgressListener listener) throws InterruptedException {
        final int threads = 4;
        ExecutorService pool = Executors.newFixedThreadPool(threads, namedDaemonFactory("spd-ul"));
        AtomicLong bytes = new AtomicLong();
        AtomicBoolean running = new AtomicBoolean(true);
        // Shared read-only by all workers, so each POST sends the same 4194304 bytes.
        byte[] payload = new byte[4 * 1024 * 1024];   // 4 MiB zero-filled payload, reused

        for (int i = 0; i < threads; i++) {
            final String url = urls.get(i % urls.size());
            pool.submit(() -> {
                while (running.get() && !cancelled.get()) {
                    try {
                        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                                .header("Content-Type", "application/octet-stream")
                                .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                                .build();
                        client.send(req, HttpResponse.BodyHandlers.discarding());
                        // Bytes are counted only when a whole POST finishes, so the total rises in
                        // 4 MiB steps and an upload still in flight at the end is not counted.
                        if (running.get()) bytes.addAndGet(payload.length);
                    } catch (Exception e) {
                        if (!running.get()) break;
                    }
                }
            });
        }
        // Warm-up then measure only the steady window: bytes-sent in the window, over the
        // window's elapsed time.
        Thread.sleep(1000);
        long b0 = bytes.get();
        long t0 = System.nanoTime();
        long end = t0 + (long) durationSec * 1_000_000_000L;
        while (System.nanoTime() < end && !cancelled.get()) {
            Thread.sleep(250);
            long dt1 = System.nanoTime();
            long db1 = bytes.get();
            double e = (dt1 - t0) / 1e9;
            if (e > 0.05) listener.onUploadSpeed(((db1 - b0) * 8.0) / e / 1e6);
        }
        double elapsed = (System.nanoTime() - t0) / 1e9;
        // Example: 10 POSTs completed in an 8 s window give 10 × 4194304 × 8 / 8 / 1e6 ≈ 41.9
        // Mbps.
        double mbps = (bytes.get() - b0) * 8.0 / elapsed / 1e6;
        running.set(false);
        pool.shutdownNow();
        listener.onUploadSpeed(mbps);
        return mbps;
    }

    private static ThreadFactory namedDaemonFactory(String name) {
        // Daemon threads keep leftover workers from holding the JVM open; all threads of one pool
        // share the same name.
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    // ------------------------------------------------------------------ results

    /** Final test output. */
    public static class SpeedResult {
        /**
         * Stays -1 when the connect failed or the test failed before latency was measured.
         */
        public long latencyMs = -1;
        public double downloadMbps;
        public double uploadMbps;
        public String publicIp;
        public String server;
        /**
         * Null means success; otherwise it is "cancelled" or the failure text.
         */
        public String status;   // non-null => failed or "cancelled"
    }

    /** Receives progress updates from the test. */
    public interface ProgressListener {
        void onStatus(String s);
        void onDownloadSpeed(double mbps);
        void onUploadSpeed(double mbps);
    }
}
