package unnamed;

import java.time.Instant;

//=== DeviceStatus ========================================================
// Device status fields collected in one object.
//

public class DeviceStatus {
    public String modelName;
    public String manufacturer;
    public String serialNumber;
    public String firmwareVersion;
    public String hardwareVersion;

    public String operatorName;
    public String signalLabel;
    public Integer signalStrength;
    public String registrationState;
    public Integer networkType;
    public String imei;

    public Integer statusFlagA;
    public Integer statusFlagB;
    public Integer statusFlagC;

    public String simIccid;
    public String simPin;

    public String simState;
    public Long uptimeMillis;
    public Integer batteryLevel;
    public Integer batteryTemperature;
    public String ipAddress;
    public String gateway;
    public Integer rssi;
    public Integer bitErrorRate;
    public Integer cellId;
    public Double voltage;
    public Integer locationAreaCode;
    public Integer channel;
    public String apn;
    public Integer mobileCountryCode;
    public String  mobileNetworkCode;
    public String smsCenter;
    public String lastError;
    public Boolean online;
    public Integer retryCount;
    public String note;
    public String lastCommand;
    public Integer queueLength;
    public Integer[] slotIndexes;
    public Integer[] lengths;
    public Double[] samples;
    public String timezone;
    public Integer pollIntervalSeconds;
    public Double latitude;
    public String locale;
    public Integer priority;
    public Boolean enabled;
    public String label;
    public Double minValue;
    public Double maxValue;
    public Double averageValue;
    public Double peakValue;
    public Double lowValue;
    public Double highValue;
    public Integer sequence;
    public String host;
    public String port;
    public Long lastSeenMillis;
    public Long firstSeenMillis;
    public String path;
    public String token;

    public DeviceStatus() { }

    /**
     * Set when the object is constructed, since field initialisers run before the constructor
     * body. It is not the time the device reported.
     */
    public Instant createdAt = Instant.now();

    // --- Helpers ---

    /** Returns true if any of the three status flags holds code 1 or 5. */
    public boolean needsAttention() {
        return isAlertCode(statusFlagB) || isAlertCode(statusFlagC) || isAlertCode(statusFlagA);
    }

    private static boolean isAlertCode(Integer v) {
        // The null check must come first. Comparing a null Integer with 1 unboxes it and throws
        // NullPointerException.
        return v != null && (v == 1 || v == 5);
    }
}
