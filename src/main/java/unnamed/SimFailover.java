package unnamed;

import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * SIM failover controller. Policy lives here; the actual slot switch is done by a callback the
 * owner supplies, so this stays UI-agnostic.
 *
 *  - fail over when the current SIM is unhealthy for {@link #failThreshold} consecutive polls;
 *  - in AUTO_RETURN mode, probe back to the main slot at most once per
 *    {@link #returnIntervalMinutes} (no timers, driven by the caller's poll cadence);
 *  - a switch can never happen sooner than {@link #cooldownSeconds} after the last one;
 *  - {@link #holdFor} suspends evaluation for a while.
 */
public class SimFailover {

    /** Owner-supplied action that performs the slot switch. */
    public interface SwitchListener { void switchSlot(int slot, String carrierLabel, String reason); }

    // Policy settings; volatile so polling threads see updates without locking.
    public volatile boolean enabled = false;
    /** Slot holding the main SIM. */
    public volatile int mainSlot = 1;
    public static enum FailoverMode { AUTO_RETURN, STICKY }
    public volatile FailoverMode mode = FailoverMode.AUTO_RETURN;
    public volatile String primaryLabel = "", fallbackLabel = "";
    public volatile int failThreshold = 3;             // consecutive bad polls before failing over
    public volatile int cooldownSeconds = 40;          // floor between any two switches
    public volatile int returnIntervalMinutes = 5;     // probe-back period

    private volatile int failCount = 0;
    private volatile long lastSwitchMillis = 0;
    private volatile long lastReturnMillis = 0;
    /** Hold expiry: while now < this, evaluate() does nothing. */
    private volatile long holdUntilMillis = 0;

    private final Deque<String> logEntries = new ArrayDeque<>();

    /**
     * Only slots 1 and 2 exist here. Any mainSlot other than 1 maps to 1.
     */
    public int otherSlot() { return mainSlot == 1 ? 2 : 1; }

    public String slotLabel(int slot) {
        // Slot 2 always reads fallbackLabel and any other slot primaryLabel, whatever mainSlot
        // holds.
        String l = (slot == 2) ? fallbackLabel : primaryLabel;
        return l == null ? "" : l;
    }

    /** Role of a slot — Main if it is the main slot, otherwise Fallback. */
    public String slotRole(Integer slot) {
        if (slot == null) return "—";
        return slot == mainSlot ? "Main" : "Fallback";
    }

    public synchronized List<String> recentLog() { return new ArrayList<>(logEntries); }
    public synchronized void clearLog() { logEntries.clear(); }
    private synchronized void appendLog(String msg) {
        // The log is capped at 60 entries, with the oldest dropped first.
        logEntries.addLast(LocalTime.now().withNano(0) + "  " + msg);
        while (logEntries.size() > 60) logEntries.removeFirst();
    }

    /** Owner calls this after a successful switch it initiated (manual or automatic). */
    public void markSwitched() {
        // Failures counted before the switch must not carry over to the new SIM.
        lastSwitchMillis = System.currentTimeMillis();
        failCount = 0;
    }

    /** Suspends automatic switching for the given number of seconds and resets the failure count. */
    public void holdFor(int seconds) {
        // The 1000L keeps the product in long. As an int, holds longer than about 24.8 days would
        // overflow.
        holdUntilMillis = System.currentTimeMillis() + seconds * 1000L;
        failCount = 0;
    }

    /** Shared "current SIM is usable" test: the module is registered and the SIM state reads READY. */
    public static boolean isHealthy(DeviceStatus d) {
        boolean registered = d.isRegistered();
        boolean simReady = d.simState != null && d.simState.toUpperCase().contains("READY");
        return registered && simReady;
    }

    /**
     * Evaluate one poll. May invoke the switch listener at most once. No timers: the probe-back
     * happens on whichever tick falls at least {@code returnIntervalMinutes} after the last one.
     */
    public void evaluate(DeviceStatus d, SwitchListener listener) {
        // A no-op when disabled or with no reading. failCount is left unchanged.
        if (!enabled || d.simSlot == null) return;
        long now = System.currentTimeMillis();
        if (now < holdUntilMillis) return;                      // on hold — hands off
        // With 40 s, a switch at t=0 blocks all evaluation until t=40 s. Failures are not counted
        // during that window either.
        if (now - lastSwitchMillis < cooldownSeconds * 1000L) return; // hard cooldown floor

        int active = d.simSlot;
        if (isHealthy(d)) {
            failCount = 0;
            // lastReturnMillis starts at 0, so the first probe back can happen on the first
            // healthy tick on the other slot.
            if (mode == FailoverMode.AUTO_RETURN && active == otherSlot()
                    && now - lastReturnMillis >= returnIntervalMinutes * 60_000L) {
                lastReturnMillis = now;
                // Stamping the switch time makes the cooldown also cover the probe.
                lastSwitchMillis = now;              // the probe IS the switch attempt
                appendLog("auto-return: probing main (slot " + mainSlot + ")");
                listener.switchSlot(mainSlot, slotLabel(mainSlot), "auto-return probe");
            }
        } else {
            failCount++;
            // With threshold 3, three consecutive unhealthy ticks outside hold and cooldown
            // trigger a switch. A threshold of 1 or less switches on the first one.
            if (failCount >= failThreshold) {
                // 1 flips to 2 and every other value to 1.
                int target = active == 1 ? 2 : 1;
                String reason = active == mainSlot ? "main SIM unhealthy → failover to fallback"
                                                     : "current SIM unhealthy → switching to main";
                // Failing away from main also restarts the probe-back clock, so the first return
                // waits a full interval.
                if (active == mainSlot) lastReturnMillis = now; // don't probe-back a dead SIM
                failCount = 0;
                lastSwitchMillis = now;
                appendLog(reason + " (slot " + active + "→" + target + ")");
                // Called with no lock held. The listener may call markSwitched() or holdFor().
                listener.switchSlot(target, slotLabel(target), reason);
            }
        }
    }
}
