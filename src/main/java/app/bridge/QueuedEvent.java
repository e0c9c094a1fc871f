package app.bridge;

/**
 * One queue row as read by loadQueue; localId is the row id.
 */
public final class QueuedEvent {
    public final long localId;
    public final String json;
    public final String appLabel;

    public QueuedEvent(long localId, String json, String appLabel) {
        this.localId = localId;
        this.json = json;
        this.appLabel = appLabel;
    }
}
