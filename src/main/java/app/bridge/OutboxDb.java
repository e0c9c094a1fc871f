package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Holds notification payloads waiting for upload (queue) and the most recent server results for
 * them (outcomes).
 */
public final class OutboxDb extends SQLiteOpenHelper {

    private static final int FLUSH_MAX_EVENTS = 50;
    private static final long MAX_QUEUE_ROWS = 2000L;
    private static final int MAX_OUTCOME_ROWS = 100;

    public static volatile OutboxDb instance;
    public static final DeviceClient provider = new DeviceClient();

    public OutboxDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE queue (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "json TEXT NOT NULL," +
                        "app_label TEXT," +
                        "created_at INTEGER NOT NULL," +
                        "attempts INTEGER NOT NULL DEFAULT 0)"
        );
        // outcomes.local_id keeps a queue id after that queue row is deleted. No foreign key ties
        // the two tables.
        db.execSQL(
                "CREATE TABLE outcomes (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "local_id INTEGER NOT NULL," +
                        "package TEXT NOT NULL," +
                        "app_label TEXT," +
                        "post_time INTEGER NOT NULL," +
                        "status TEXT NOT NULL," +
                        "amount INTEGER," +
                        "invoice_reference TEXT," +
                        "message TEXT," +
                        "created_at INTEGER NOT NULL)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema migrations.
    }

    /**
     * Insert a payload and keep the queue bounded: rows more than
     * MAX_QUEUE_ROWS ids older than the new one are dropped.
     */
    public void enqueue(String json, String appLabel) {
        var db = getWritableDatabase();
        var values = new ContentValues();
        values.put("json", json);
        values.put("app_label", appLabel);
        values.put("created_at", System.currentTimeMillis());
        // Ids only grow. With a new id of 2500, every row with id 500 or lower is removed, leaving
        // at most 2000 rows. If the insert fails, id is -1 and the delete matches nothing.
        long id = db.insert("queue", null, values);
        db.execSQL(
                "DELETE FROM queue WHERE id <= ?",
                new Object[]{id - MAX_QUEUE_ROWS}
        );
    }

    /**
     * Returns at most FLUSH_MAX_EVENTS rows, oldest id first. An empty list means the queue is
     * empty.
     */
    public ArrayList<QueuedEvent> loadQueue() {
        var events = new ArrayList<QueuedEvent>();
        try (Cursor cursor = getReadableDatabase().query(
                "queue", new String[]{"id", "json", "app_label"}, null, null, null, null, "id ASC",
                String.valueOf(FLUSH_MAX_EVENTS))) {
            while (cursor.moveToNext()) {
                long localId = cursor.getLong(0);
                String json = cursor.getString(1);
                String appLabel = cursor.isNull(2) ? null : cursor.getString(2);
                events.add(new QueuedEvent(localId, json, appLabel));
            }
        }
        return events;
    }

    /**
     * An empty list returns before opening the database.
     */
    public void insertOutcomes(ArrayList<Outcome> outcomes) {
        if (outcomes.isEmpty()) return;
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (var entry : outcomes) {
                var values = new ContentValues();
                values.put("local_id", entry.localId);
                values.put("package", entry.packageName);
                values.put("app_label", entry.appLabel);
                values.put("post_time", entry.postTime);
                values.put("status", entry.status);
                if (entry.amount != null) values.put("amount", entry.amount);
                else values.putNull("amount");
                values.put("invoice_reference", entry.invoiceReference);
                values.put("message", entry.message);
                values.put("created_at", entry.createdAt);
                db.insert("outcomes", null, values);
            }
            // The trim runs in the same transaction as the inserts and keeps only the newest
            // MAX_OUTCOME_ROWS ids.
            db.execSQL(
                    "DELETE FROM outcomes WHERE id NOT IN " +
                            "(SELECT id FROM outcomes ORDER BY id DESC LIMIT ?)",
                    new Object[]{MAX_OUTCOME_ROWS}
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
