/*
 * Links a call to the test task that placed it, and saves it to or loads it from preferences under
 * three keys.
 */
package com.tm.autotest;

import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;

@SuppressWarnings("CanBeFinal")
public class CallTicket {

    public static enum CallTicketType {
        MANUAL, AUTOMATIC
    }

    /**
     * An unfilled ticket is MANUAL with zero ids, which is what buildTicket returns for a null
     * intent.
     */
    public CallTicketType type = CallTicketType.MANUAL;
    public long taskId = 0;
    public long taskInitTime = 0;

    public static void saveTicket(CallTicket callTicket) {
        PrefsEditor edit = new PrefsEditor();

        // A null ticket removes all three keys, so a later loadTicket returns null.
        if (callTicket != null) {
            edit.putInt("CALL_TICKET_TYPE", callTicket.type.ordinal());
            edit.putLong("CALL_TICKET_TASK_ID", callTicket.taskId);
            edit.putLong("CALL_TICKET_TASK_INIT", callTicket.taskInitTime);
        } else {
            edit.remove("CALL_TICKET_TASK_ID");
            edit.remove("CALL_TICKET_TYPE");
            edit.remove("CALL_TICKET_TASK_INIT");
        }

        edit.apply();
    }

    public static CallTicket loadTicket() {
        int callTicketType = Prefs.getInt("CALL_TICKET_TYPE", -1);
        long taskId = Prefs.getLong("CALL_TICKET_TASK_ID", -1);
        long taskInit = Prefs.getLong("CALL_TICKET_TASK_INIT", -1);

        CallTicket callTicket = null;

        // Returns null unless all three keys are set; a missing key reads as -1, and a stored -1
        // counts as missing.
        if (callTicketType != -1 && taskId != -1 && taskInit != -1) {
            callTicket = new CallTicket();
            // The stored ordinal indexes values() directly, so only 0 or 1 is valid.
            callTicket.type = CallTicketType.values()[callTicketType];
            callTicket.taskId = taskId;
            callTicket.taskInitTime = taskInit;
        }

        return callTicket;
    }

}
