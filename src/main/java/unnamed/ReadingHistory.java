package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Rolling buffer of the newest readings, oldest first. The modem I/O thread adds to it while the
 * EDT copies it, so every method is synchronized.
 */
public class ReadingHistory {
    private final int capacity;
    private final ArrayDeque<DeviceStatus> readings = new ArrayDeque<>();

    public ReadingHistory(int capacity) {
        this.capacity = capacity;
    }

    /** Appends a reading, dropping the oldest once the buffer holds capacity readings. */
    public synchronized void add(DeviceStatus status) {
        readings.addLast(status);
        while (readings.size() > capacity) {
            readings.removeFirst();
        }
    }

    public synchronized void clear() {
        readings.clear();
    }

    /** A copy of the readings, oldest first. */
    public synchronized List<DeviceStatus> snapshot() {
        return new ArrayList<>(readings);
    }
}
