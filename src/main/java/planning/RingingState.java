/*
 * Mutable holder whose public fields its users read and write directly.
 */
package planning;

/**
 * The entry the ringing service is ringing for, and the elapsed-realtime moment it stops.
 */
public final class RingingState {
    public String entryId;
    public long deadlineMillis;
}
