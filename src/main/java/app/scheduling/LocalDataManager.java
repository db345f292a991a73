package app.scheduling;

import java.util.HashMap;

/**
 * Data that data connector pages hand to the player, by name.
 */
public final class LocalDataManager {
    public static LocalDataManager instance;

    /**
     * A plain HashMap with no locking of its own.
     */
    public final HashMap<String, DataValue> data = new HashMap<>();

    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public static synchronized LocalDataManager getInstance() {
        if (instance == null) {
            instance = new LocalDataManager();
        }
        return instance;
    }
}
