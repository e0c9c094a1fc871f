package app.bridge;

/**
 * One server result for a queued notification, as stored in the outcomes table.
 */
public final class Outcome {
    public final long localId;
    public final String packageName;
    public final String appLabel;
    public final long postTime;
    public final String status;
    public final Long amount;
    public final String invoiceReference;
    public final String message;
    public final long createdAt;

    public Outcome(long localId, String packageName, String appLabel, long postTime, String status,
                   Long amount, String invoiceReference, String message, long createdAt) {
        this.localId = localId;
        this.packageName = packageName;
        this.appLabel = appLabel;
        this.postTime = postTime;
        this.status = status;
        this.amount = amount;
        this.invoiceReference = invoiceReference;
        this.message = message;
        this.createdAt = createdAt;
    }
}
