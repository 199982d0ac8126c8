package unnamed;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Writes {@link DeviceStatus} readings (modem info + cellular telemetry) as CSV, one row
 * per reading, with a timestamp column first. Supports both a one-shot export of a list of
 * readings and streaming rows to a file as they arrive.
 */
public final class CsvWriter implements Closeable {

    /**
     * Column name -> accessor. A LinkedHashMap keeps the column order stable, the timestamp
     * first and the rest grouped by what they describe.
     */
    private static final LinkedHashMap<String, Function<DeviceStatus, Object>> columns = new LinkedHashMap<>();

    static {
        // Insertion order is the column order. HEADER and every row iterate this same map, so
        // adding or moving an entry changes both together.
        columns.put("timestamp", s -> s.createdAt);
        columns.put("manufacturer", s -> s.manufacturer);
        columns.put("model", s -> s.model);
        columns.put("firmware", s -> s.firmware);
        columns.put("imei", s -> s.imei);
        columns.put("simState", s -> s.simState);
        columns.put("simSlot", s -> s.simSlot);
        columns.put("iccid", s -> s.iccid);
        columns.put("imsi", s -> s.imsi);
        columns.put("operatorName", s -> s.operatorName);
        columns.put("operatorNumeric", s -> s.operatorNumeric);
        columns.put("accessTech", s -> s.accessTech);
        columns.put("regCs", s -> s.regCs);
        columns.put("regPs", s -> s.regPs);
        columns.put("reg5g", s -> s.reg5g);
        columns.put("networkTech", s -> s.networkTech);
        columns.put("band", s -> s.band);
        columns.put("channel", s -> s.channel);
        columns.put("servingRat", s -> s.servingRat);
        columns.put("servingState", s -> s.servingState);
        columns.put("csqDbm", s -> s.csqDbm);
        columns.put("rsrp", s -> s.rsrp);
        columns.put("rsrq", s -> s.rsrq);
        columns.put("rssi", s -> s.rssi);
        columns.put("sinr", s -> s.sinr);
        columns.put("pci", s -> s.pci);
        columns.put("earfcn", s -> s.earfcn);
        columns.put("cellId", s -> s.cellId);
        columns.put("tac", s -> s.tac);
        columns.put("caCarriers", s -> s.caCarriers);
        columns.put("apn", s -> s.apn);
        columns.put("pdpType", s -> s.pdpType);
        columns.put("ipAddress", s -> s.ipAddress);
        columns.put("dataActive", s -> s.dataActive);
        columns.put("usbnetMode", s -> s.usbnetMode);
        columns.put("modePref", s -> s.modePref);
        columns.put("baud", s -> s.baud);
        columns.put("vbattMv", s -> s.vbattMv);
        columns.put("tempC", s -> s.tempC);
        columns.put("hotSensor", s -> s.hotSensor);
        columns.put("gnssOn", s -> s.gnssOn);
        columns.put("gpsFixType", s -> s.gpsFixType);
        columns.put("gpsLat", s -> s.gpsLat);
        columns.put("gpsLon", s -> s.gpsLon);
        columns.put("gpsAlt", s -> s.gpsAlt);
        columns.put("gpsSpeedKmh", s -> s.gpsSpeedKmh);
        columns.put("gpsCourse", s -> s.gpsCourse);
        columns.put("gpsHdop", s -> s.gpsHdop);
        columns.put("gpsSats", s -> s.gpsSats);
        columns.put("gpsUtc", s -> s.gpsUtc);
        columns.put("gpsDate", s -> s.gpsDate);
        columns.put("dataSentBytes", s -> s.dataSentBytes);
        columns.put("dataRecvBytes", s -> s.dataRecvBytes);
        columns.put("ownNumber", s -> s.ownNumber);
        columns.put("moduleTime", s -> s.moduleTime);
    }

    /** The CSV header line, built from the {@link #columns} map so it can never drift out of sync. */
    public static final String HEADER = String.join(",", columns.keySet());

    /** Formats one reading as a single CSV row, quoting values where needed. */
    public static String toCsvRow(DeviceStatus status) {
        StringBuilder row = new StringBuilder();
        boolean first = true;
        for (Function<DeviceStatus, Object> column : columns.values()) {
            if (!first) {
                row.append(',');
            }
            row.append(escapeCsv(column.apply(status)));
            first = false;
        }
        return row.toString();
    }

    /** RFC 4180 quoting: wrap in quotes and double internal quotes, but only when needed. */
    static String escapeCsv(Object value) {
        // Null becomes an empty field.
        if (value == null) {
            return "";
        }
        String s = String.valueOf(value);
        // Only values containing a comma, quote, CR or LF are quoted, e.g. a"b,c becomes "a""b,c".
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    /**
     * Exports a list of readings to a CSV file in one shot.
     *
     * @throws IOException when the file can't be written
     */
    public static void writeCsv(Path file, List<DeviceStatus> samples) throws IOException {
        // Creates or truncates the file, and try-with-resources closes it even if a write throws.
        // newLine() writes the platform line separator.
        try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            out.write(HEADER);
            out.newLine();
            for (DeviceStatus sample : samples) {
                out.write(toCsvRow(sample));
                out.newLine();
            }
        }
    }

    // --- streaming/append mode --------------------------------------------------------

    private final Path file;
    private final BufferedWriter writer;
    private long rowCount;

    /**
     * Opens {@code file} for streaming appends, writing the header row first when starting
     * a new file (or when {@code append} is false, which truncates any existing content).
     */
    public CsvWriter(Path file, boolean append) throws IOException {
        this.file = file;
        // Decided before opening, because opening with TRUNCATE_EXISTING would empty the file
        // first. The header is skipped only when appending to an existing, non-empty file.
        boolean writeHeader = !append || !Files.exists(file) || Files.size(file) == 0L;
        // CREATE makes a missing file. APPEND keeps the existing rows, and TRUNCATE_EXISTING
        // discards them.
        this.writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        if (writeHeader) {
            this.writer.write(HEADER);
            this.writer.newLine();
            // Flushed so the header reaches the file even if no row ever follows.
            this.writer.flush();
        }
    }

    /** Appends one reading as a row and flushes it to the file. */
    public synchronized void append(DeviceStatus status) throws IOException {
        // Synchronized with close and getRowCount. Rows from several threads therefore never
        // interleave, and the count matches the rows written.
        this.writer.write(toCsvRow(status));
        this.writer.newLine();
        // Each row is pushed to the file as soon as it is appended, rather than waiting for the
        // buffer to fill or for close.
        this.writer.flush();
        // Counted only after write and flush succeed; a failing row throws before reaching this.
        this.rowCount++;
    }

    /** Number of data rows written since this writer was opened (header excluded). */
    public synchronized long getRowCount() {
        return this.rowCount;
    }

    public Path getFile() {
        return this.file;
    }

    @Override
    public synchronized void close() throws IOException {
        this.writer.close();
    }
}
