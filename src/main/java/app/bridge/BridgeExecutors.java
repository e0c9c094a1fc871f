package app.bridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Shared single-thread executor.
public abstract class BridgeExecutors {
    /**
     * Tasks run one at a time in submission order; a blocked task delays every later one.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
