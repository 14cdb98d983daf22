/*
 * Routes broadcasts to Reminders. The fire action passes the "rid" extra as it stands, while boot
 * completion and package replacement reschedule all reminders. Any other action is ignored.
 */
package com.zalvarex.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires a reminder when its alarm goes off, and reschedules all reminders after a reboot
 * or an app update.
 */
public class ReminderReceiver extends BroadcastReceiver {

    static final String FIRE = "com.zalvarex.notes.REMINDER_FIRE";

    @Override
    public void onReceive(Context ctx, Intent in) {
        String a = in.getAction();
        if (FIRE.equals(a)) {
            Reminders.fire(ctx, in.getStringExtra("rid"));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            Reminders.rescheduleAll(ctx);
        }
    }
}
