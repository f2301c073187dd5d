/*
 * Tracks bytes received per download id and sums them into one bytes-per-second figure. start
 * resets a download's sample, add is ignored for ids not started, and end drops the id from the
 * rate.
 */
package me.zaza.reader;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

final class DownloadMeter {
    static final ConcurrentHashMap<String, Sample> samples = new ConcurrentHashMap<>();

    static void start(String id) {
        samples.put(id, new Sample());
    }

    static void add(String id, int bytes) {
        Sample sample = samples.get(id);
        if (sample != null) {
            synchronized (sample) { sample.bytes += bytes; }
        }
    }

    static void end(String id) {
        samples.remove(id);
    }

    /**
     * Samples younger than one second are skipped; 3,000,000 bytes after 2,000 ms adds 1,500,000
     * bytes per second.
     */
    static long rate() {
        long now = SystemClock.elapsedRealtime(), total = 0;
        for (Sample sample : samples.values()) {
            synchronized (sample) {
                long elapsed = now - sample.start;
                if (elapsed >= 1_000) total += sample.bytes * 1_000 / elapsed;
            }
        }
        return total;
    }

    static final class Sample {
        long start = SystemClock.elapsedRealtime();
        long bytes;
        boolean active = true;
    }
}
