package app.db;

/**
 * Abstract with no members; it cannot be instantiated and holds no state.
 */
public abstract class DatabaseMarker {
}
