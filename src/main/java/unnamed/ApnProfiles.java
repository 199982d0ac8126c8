package unnamed;

/**
 * APN profile shape and the AT+QICSGP codes for its PDP type and authentication.
 */
public final class ApnProfiles {

    private ApnProfiles() {
    }

    /** What ModemClient needs to write a PDP context (CGDCONT + QICSGP). */
    public interface PdpProfile {
        String getPdpType();

        String getApn();

        String getUsername();

        String getPassword();

        String getAuthProtocol();
    }

    /** AT+QICSGP context type: IP 1, IPV6 2, IPV4V6 3 (also for a blank or unknown type). */
    public static int contextTypeCode(String pdpType) {
        String t = pdpType == null ? "" : pdpType.trim().toUpperCase();
        switch (t) {
            case "IP": return 1;
            case "IPV6": return 2;
            default: return 3;
        }
    }

    /** AT+QICSGP authentication: None 0 (also for blank or unknown), PAP 1, CHAP 2, PAP_OR_CHAP 3. */
    public static int authTypeCode(String auth) {
        String a = auth == null ? "" : auth.trim().toUpperCase();
        switch (a) {
            case "PAP": return 1;
            case "CHAP": return 2;
            case "PAP_OR_CHAP": return 3;
            default: return 0;
        }
    }
}
