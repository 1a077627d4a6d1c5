package com.zallebex.niumalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.time.LocalDate;

import app.reminder.PlanningStore;
import app.reminder.ReminderScheduler;
import app.reminder.WidgetUpdater;

import kotlin.Result;
import kotlin.ResultKt;

public final class NiumaPlanningWidgetActionReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Object objWrapFailure;
        // A missing planningAction is treated as complete.
        String stringExtra = intent.getStringExtra("planningAction");
        if (stringExtra == null) {
            stringExtra = "complete";
        }
        switch (stringExtra) {
            case "complete":
                String todoId = intent.getStringExtra("todoId");
                if (todoId != null) {
                    String datasetId = intent.getStringExtra("datasetId");
                    if (datasetId != null) {
                        // A missing revision reads as 0.
                        int revision = intent.getIntExtra("revision", 0);
                        try {
                            PlanningStore.INSTANCE.completeTodo(revision, context, todoId, datasetId);
                            // Runs only if completeTodo returns without throwing. A failure in any
                            // of these three calls shows the toast instead.
                            ReminderScheduler.currentStatus(context);
                            WidgetUpdater.updateAll(context);
                        } catch (Exception unused) {
                            Toast.makeText(context, "\u6682\u672a\u5b8c\u6210\uff0c\u8bf7\u6253\u5f00\u725b\u9a6c\u65e5\u5fd7\u5904\u7406", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case "view":
            case "edit":
                try {
                    // A missing date becomes the empty string. Parse errors are wrapped as a
                    // Kotlin Result failure and mapped to null below, so a bad date starts no
                    // activity.
                    String stringExtra4 = intent.getStringExtra("date");
                    if (stringExtra4 == null) {
                        stringExtra4 = "";
                    }
                    objWrapFailure = PlanningStore.parseDate(stringExtra4);
                } catch (Throwable th) {
                    objWrapFailure = ResultKt.createFailure(th);
                }
                LocalDate localDate = (LocalDate) (objWrapFailure instanceof Result.Failure ? null : objWrapFailure);
                if (localDate != null) {
                    Uri uriBuild = new Uri.Builder().scheme("niuma").authority("planning").appendQueryParameter("date", localDate.toString()).appendQueryParameter("action", stringExtra).appendQueryParameter("todoId", intent.getStringExtra("todoId")).appendQueryParameter("datasetId", intent.getStringExtra("datasetId")).build();
                    // NEW_TASK is required to start an activity from a receiver's context.
                    // SINGLE_TOP reuses an instance already on top instead of stacking another
                    // one.
                    Intent intentAddFlags = new Intent(context, MainActivity.class).setData(uriBuild).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intentAddFlags);
                }
                break;
        }
    }
}
