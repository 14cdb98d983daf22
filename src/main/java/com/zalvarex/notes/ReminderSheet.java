/*
 * Lists the reminders in a MenuSheet, soonest first. A tap hands the reminder to
 * MainActivity.reminderActions; an empty list says where new reminders come from.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.List;

/** قايمة التذكيرات. */
final class ReminderSheet {
    static void show(final MainActivity a, List<Reminders.R> list) {
        ArrayList<MenuSheet.Row> rows = new ArrayList<>();
        if (list.isEmpty()) rows.add(MenuSheet.header("مفيش تذكيرات. اعمل تذكير من قايمة الدفتر ← تذكير"));
        for (final Reminders.R r : list)
            rows.add(new MenuSheet.Row("bell", a.titleOf(r) + " · " + Reminders.when(r.at), new Runnable() {
                public void run() { a.reminderActions(r); }
            }));
        List<List<MenuSheet.Row>> groups = new ArrayList<>();
        groups.add(rows);
        MenuSheet.show(a, "التذكيرات", groups, null);
    }
}
