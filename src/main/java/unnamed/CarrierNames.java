package unnamed;

/**
 * Carrier / technology naming helpers for display. Lebanese operator codes are
 * mapped to their brand names here.
 *
 * The input operator code is "MCCMNC" with NO separator (e.g. "41503").
 */
public final class CarrierNames {

    private CarrierNames() {}

    /**
     * Localised Lebanese brand names. Examples:
     *   "41501" → "Alfa", "41503" → "touch".
     */
    public static String carrierName(String raw) {
        if (raw == null) return null;
        String d = raw.trim();
        // Under 5 characters there is no 3-digit MCC plus 2-digit MNC, so the trimmed text is
        // returned, or null when blank.
        if (d.length() < 5) return d.isEmpty() ? null : d;
        String mcc = d.substring(0, 3);
        // The MNC is everything after the MCC, e.g. "41503" gives "03" and "415030" gives "030",
        // which reaches the default label.
        String mnc = d.substring(3);
        if ("415".equals(mcc)) {
            switch (mnc) {
                case "01":
                case "1":  return "Alfa";
                case "03":
                case "3":  return "touch";
                default:   return "Lebanon MNC " + mnc;
            }
        }
        // Other MCCs return the trimmed code unchanged.
        return d;
    }

    /** Normalise a network technology string → LTE / NR / GSM / UMTS (LTE by default). */
    public static String networkType(String raw) {
        if (raw == null) return "LTE";
        String n = raw.toUpperCase();
        // NR is tested first, so a string naming both, e.g. "LTE+NR", maps to NR. Null or
        // unrecognised input gives LTE.
        if (n.contains("NR")) return "NR";
        if (n.contains("LTE")) return "LTE";
        if (n.contains("WCDMA") || n.contains("UMTS") || n.contains("HSPA")) return "UMTS";
        if (n.contains("GSM")) return "GSM";
        return "LTE";
    }
}
