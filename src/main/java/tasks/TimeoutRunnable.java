/*
 * Runnable posted to fire at the ringing deadline; it ends the alarm through the service it was
 * built with.
 */
package tasks;

import com.zallebex.niumalog.NiumaTodoAlarmRingingService;

/**
 * Ends the ringing at its deadline: the reminder is posted as a plain notification and the
 * service stops. kind 7 is the ringing timeout.
 */
public final class TimeoutRunnable implements Runnable {
    public final NiumaTodoAlarmRingingService service;
    public final int kind;

    public TimeoutRunnable(NiumaTodoAlarmRingingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The ringing is stopped first, with true, and only then is the service stopped.
        service.stopRinging(true);
        service.stopSelf();
    }
}
