/*
 * Holds one planning snapshot as final public fields. These are its identity (datasetId,
 * contextId, sequence), its generation time in milliseconds, the displayed date range, the
 * schedule switch and the day rows. Nothing is checked here, and the day list is kept as the
 * caller passed it.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.List;

/**
 * One synced planning snapshot, as PlanningStore parses it: 90 displayed days inside whole weeks
 * of day rows.
 */
public final class PlanningDataset {
    public final String datasetId;
    public final String contextId;
    public final long sequence;
    public final long generatedAtMs;
    public final LocalDate displayStart;
    public final LocalDate displayEnd;
    public final boolean scheduleEnabled;
    public final List<DayEntry> days;

    public PlanningDataset(String datasetId, String contextId, long sequence, long generatedAtMs,
            LocalDate displayStart, LocalDate displayEnd, boolean scheduleEnabled, List<DayEntry> days) {
        this.datasetId = datasetId;
        this.contextId = contextId;
        this.sequence = sequence;
        this.generatedAtMs = generatedAtMs;
        this.displayStart = displayStart;
        this.displayEnd = displayEnd;
        this.scheduleEnabled = scheduleEnabled;
        this.days = days;
    }
}
