/*
 * Holds one modem status snapshot: identity, SIM, registration, serving cell, per-antenna signal,
 * power, GNSS and data counters. Every field is boxed and public, so a value that was never read
 * stays null rather than zero. The object also records when it was created and offers a single
 * derived check for network registration.
 */
package unnamed;

import java.time.Instant;

//=== DeviceStatus ========================================================
// Device status fields collected in one object.
//

public class DeviceStatus {
    public String manufacturer;
    public String model;
    public String firmware;
    public String imei;
    public String simState;

    public String iccid;
    public String imsi;
    public Integer simSlot;
    public String operatorName;
    public Integer accessTechCode;
    public String accessTech;

    /**
     * Registration codes for CS, PS and 5G; isRegistered accepts only 1 or 5, and treats null as
     * not registered.
     */
    public Integer regCs;
    public Integer regPs;
    public Integer reg5g;

    public String networkTech;
    public String operatorNumeric;

    public String band;
    public Long channel;
    public Integer csqRaw;
    public Integer csqDbm;
    public String servingRat;
    public String servingState;
    public Integer rsrp;
    public Integer rsrq;
    public Integer rssi;
    public Double sinr;
    public Integer pci;
    public Integer earfcn;
    public String cellId;
    public Integer tac;
    public String apn;
    public String pdpType;
    public String ipAddress;
    public Boolean dataActive;
    public Integer usbnet;
    public String usbnetMode;
    public String modePref;
    public Integer baud;
    public Integer[] antennaRsrp;
    public Integer[] antennaRsrq;
    public Double[] antennaSinr;
    public String antennaRat;
    public Integer vbattMv;
    public Double tempC;
    public String hotSensor;
    public Integer caCarriers;
    public Boolean gnssOn;
    public String gpsFixType;
    public Double gpsLat;
    public Double gpsLon;
    public Double gpsAlt;
    public Double gpsSpeedKmh;
    public Double gpsCourse;
    public Double gpsHdop;
    public Integer gpsSats;
    public String gpsUtc;
    public String gpsDate;
    public Long dataSentBytes;
    public Long dataRecvBytes;
    public String ownNumber;
    public String moduleTime;

    public DeviceStatus() { }

    /**
     * Set once at construction, so it marks when the snapshot object was built, not when any field
     * was filled.
     */
    public Instant createdAt = Instant.now();

    // --- Helpers ---

    /** Returns true if any of CREG, CEREG or C5GREG reports registered: home (1) or roaming (5). */
    public boolean isRegistered() {
        // Checks PS first, then 5G, then CS and stops at the first match; the result is false only
        // when all three are null or hold other codes.
        return isRegisteredCode(regPs) || isRegisteredCode(reg5g) || isRegisteredCode(regCs);
    }

    private static boolean isRegisteredCode(Integer v) {
        // The null test must come first, because comparing a null Integer with an int would unbox
        // it and throw.
        return v != null && (v == 1 || v == 5);
    }
}
