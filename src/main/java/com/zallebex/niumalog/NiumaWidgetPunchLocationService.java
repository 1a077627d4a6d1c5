package com.zallebex.niumalog;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;

import app.reminder.ReminderScheduler;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

/**
 * Foreground service the punch button starts when fine location is granted: it takes the last
 * known location and hands the punch on to HomeWidgetBackgroundReceiver as
 * niuma://widget?action=...&latitude=...&longitude=..., as the broadcast path does without the
 * location, then stops.
 */
public final class NiumaWidgetPunchLocationService extends Service {
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // ensureChannel returns the channel id the notification is posted on.
        Notification notification = new Notification.Builder(this, ReminderScheduler.ensureChannel(this))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("正在打卡")
                .build();
        // Going foreground with the location type must come first, before any location is read.
        startForeground(24013, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        try {
            // The intent can be null when the system restarts the service, and then nothing is
            // broadcast.
            String action = intent != null ? intent.getStringExtra("punch_action") : null;
            if (action != null) {
                Uri.Builder uri = new Uri.Builder().scheme("niuma").authority("widget").appendQueryParameter("action", action);
                Location location = lastKnownLocation();
                // Without a fix the punch is still sent, only without coordinates.
                if (location != null) {
                    uri.appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                            .appendQueryParameter("longitude", String.valueOf(location.getLongitude()));
                }
                // The explicit component, the BACKGROUND action and the data URI form the request
                // the home_widget receiver handles.
                sendBroadcast(new Intent(this, HomeWidgetBackgroundReceiver.class)
                        .setAction("es.antonborri.home_widget.action.BACKGROUND").setData(uri.build()));
            }
        } finally {
            stopForeground(STOP_FOREGROUND_REMOVE);
            // stopSelf(startId) stops only if no newer start request has arrived since this one.
            stopSelf(startId);
        }
        // With START_NOT_STICKY the service is not recreated after being killed, so a punch is
        // never replayed.
        return START_NOT_STICKY;
    }

    /** The newest last known fix of any provider; null when there is none or it is refused. */
    private Location lastKnownLocation() {
        LocationManager manager = getSystemService(LocationManager.class);
        Location newest = null;
        // Only enabled providers are asked for a fix.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // The fix with the latest timestamp wins; ties keep the provider seen first.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // A refused permission on any provider abandons the search entirely, even if an
                // earlier provider returned a fix.
                return null;
            }
        }
        return newest;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
