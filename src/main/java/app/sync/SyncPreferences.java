package app.sync;

/**
 * Holds the upload screen's sync settings; the screen keeps one and reads none of it yet.
 */
public class SyncPreferences {
}
