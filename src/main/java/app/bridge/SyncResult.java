package app.bridge;

/**
 * Result of flushQueue. RETRY makes heartbeat schedule a retry job.
 */
public enum SyncResult {
    OK, RETRY, FAILED
}
