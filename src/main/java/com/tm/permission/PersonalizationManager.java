/*
 * Keeps the app's personalization states, at most one per PermissionState.Type, and turns each
 * change into an asynchronous report. enable and addEntry insert entries and persist them through
 * saveEntries, while updateEntry, disable and applyRemoteFlag change an existing entry's
 * activation. Each change that finds its entry starts a report through startTransmission. The
 * report's reset callback calls dispatchStateChange, which drops entries that were switched off,
 * may wipe stored data, saves the list again and notifies the listener. loadEntries restores the
 * list from Prefs and must run before lookups if earlier states are to be seen.
 */
package com.tm.permission;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.util.Logger;
import com.tm.util.DataCodec;
import com.tm.util.NetworkRequests;
import com.tm.util.ReportSettings;
import com.tm.util.Settable;
import com.ixvoza.netperform.NetPerformStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationManager {
    /**
     * Kept in insertion order; appendState numbers entries by this position.
     */
    private List<PermissionState> entries = new ArrayList();

    public PersonalizationManager() {
    }

    /**
     * Returns the first entry whose type matches by identity, or null when the list is empty or
     * has no entry of that type.
     */
    public PermissionState findEntry(PermissionState.Type type) {
        if(!this.entries.isEmpty()) {
            Iterator iterator = this.entries.iterator();

            while(iterator.hasNext()) {
                PermissionState entry = (PermissionState)iterator.next();
                if(entry.type == type) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing for a null entry or when its type already exists, so an existing state is never
     * replaced here.
     */
    public void enable(PermissionState entry, NetPerformStateListener listener) {
        if(entry != null && !this.hasEntry(entry.type)) {
            this.addEntry(entry, listener);
        }

    }

    /**
     * Replaces any entry of the same type, saves, then reports. Unlike enable, it always
     * transmits.
     */
    public void addEntry(PermissionState entry, NetPerformStateListener listener) {
        if(this.entries == null) {
            this.entries = new ArrayList();
        }

        this.removeEntry(entry.type);
        this.entries.add(entry);
        this.saveEntries();
        this.startTransmission(entry, listener);
    }

    /**
     * Needs an entry of the same type and a stored item equal to the argument; otherwise it
     * returns false and sends nothing. UPDATED is set on the argument, and the list is saved only
     * when dispatchStateChange runs later.
     */
    public boolean updateEntry(PermissionState entry, NetPerformStateListener listener) {
        if(entry != null && this.hasEntry(entry.type) && this.entries != null && !this.entries.isEmpty()) {
            Iterator iterator = this.entries.iterator();

            PermissionState item;
            do {
                if(!iterator.hasNext()) {
                    return false;
                }

                item = (PermissionState)iterator.next();
            } while(!item.equals(entry));

            entry.state = PermissionState.Activation.UPDATED;
            this.startTransmission(entry, listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Switches an existing entry of the type to OFF_MANUAL and ignores unknown types. With result
     * true, the later dispatch also wipes stored data through Prefs.resetData.
     */
    public void disable(PermissionState.Type type, boolean result, NetPerformStateListener listener) {
        this.setEntryState(type, PermissionState.Activation.OFF_MANUAL, result, listener);
    }

    private void setEntryState(PermissionState.Type type, PermissionState.Activation state, boolean result, NetPerformStateListener listener) {
        PermissionState entry = this.findEntry(type);
        if(entry != null) {
            entry.state = state;
            entry.result = result;
            this.startTransmission(entry, listener);
        }

    }

    private void removeEntry(PermissionState.Type type) {
        // Keeps the last matching index, so at most one entry is removed per call; if none
        // matches, nothing happens.
        int index = -1;

        for(int i = 0; i < this.entries.size(); ++i) {
            if(this.entries.get(i).type == type) {
                index = i;
            }
        }

        if(index > -1) {
            this.entries.remove(index);
        }

    }

    // Entries are stored as a JSON array, XOR-encoded and Base64-encoded.
    private void saveEntries() {
        if(this.entries != null) {
            try {
                JSONArray array = new JSONArray();
                Iterator iterator = this.entries.iterator();

                while(iterator.hasNext()) {
                    PermissionState entry = (PermissionState)iterator.next();
                    array.put(entry.toJson());
                }

                // getBytes here and new String in loadEntries both use the platform default
                // charset, which must be the same for the JSON to read back.
                byte[] bytes = array.toString().getBytes();
                // loadEntries runs the same call with the same key before parsing, so the two
                // constants must stay equal.
                DataCodec.xorKeystreamAdd(bytes, 0, bytes.length, -8526607216885045059L);
                // Flag 2 is Base64.NO_WRAP, which gives a single-line string; loadEntries decodes
                // with the same flag.
                Prefs.setPersonalizationStates(Base64.encodeToString(bytes, 2));
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }

        }
    }

    public void loadEntries() {
        try {
            String stored = Prefs.getPersonalizationStates();
            // A null or empty stored value leaves the current list unchanged.
            if(stored != null && stored.length() != 0) {
                byte[] data = Base64.decode(stored.getBytes(), 2);
                DataCodec.xorKeystreamAdd(data, 0, data.length, -8526607216885045059L);
                String base64String = new String(data);
                JSONArray stateArray = new JSONArray(base64String);
                // The list is replaced before entries are parsed, so an exception partway leaves
                // only the entries read so far. Entries for which the factory returns null are
                // skipped.
                this.entries = new ArrayList();
                if(stateArray.length() > 0) {
                    for(int i = 0; i < stateArray.length(); ++i) {
                        JSONObject stateObj = stateArray.getJSONObject(i);
                        PermissionState state = PermissionStateFactory.create(stateObj);
                        if(state != null) {
                            this.entries.add(state);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

    }

    public boolean hasEntry(PermissionState.Type type) {
        return this.findEntry(type) != null;
    }

    public void appendState(StringBuilder builder) {
        if(this.entries != null) {
            // Writes dAM{e0...e1...}, with each entry's log string after its index. With no
            // entries it writes dAM{state{n}}, where n is the ordinal of OFF_MANUAL.
            builder.append("dAM{");
            if(!this.entries.isEmpty()) {
                for(int i = 0; i < this.entries.size(); ++i) {
                    builder.append("e");
                    builder.append(i);
                    builder.append(this.entries.get(i).toLogString());
                }
            } else {
                builder.append("state{");
                builder.append(PermissionState.Activation.OFF_MANUAL.ordinal());
                builder.append("}");
            }

            builder.append("}");
        }

    }

    private void startTransmission(final PermissionState entry, final NetPerformStateListener listener) {
        // Only reset() acts; the other callbacks just log. The entry is therefore cleaned up,
        // saved and announced only once reset() is called on this receiver.
        Settable receiver = new Settable() {
            @Override
            public void setTimestamp(long id) {
                Logger.debug(PersonalizationManager.class, "onConfigReceived");
            }

            @Override
            public void setName(String name) {
                Logger.debug(PersonalizationManager.class, "onTransmissionFailed");
            }

            @Override
            public void setJson(JSONObject json) {
                Logger.debug(PersonalizationManager.class, "onTransmissionSuccess");
            }

            @Override
            public void reset() {
                Logger.debug(PersonalizationManager.class, "onTransmissionStart");
                PersonalizationManager.this.dispatchStateChange(listener, entry);
            }

            @Override
            public void setDuration(long id) {
                Logger.debug(PersonalizationManager.class, "onTaskDefReceived");
            }
        };
        // The current trace, if the engine exists, travels as the report's subtag.
        StringBuilder dataBuffer = new StringBuilder(50000);
        TraceMonitor engine = CoreMediator.getEngine();
        if(engine != null) {
            engine.appendTrace(dataBuffer);
        }

        ReportSettings settings = new ReportSettings(receiver);
        // The report type follows the entry's activation through toAnonymisationState.
        NetworkRequests.runAsync(settings.setReportType(this.toAnonymisationState(entry.state)).setSubtag(dataBuffer.toString()).setAutoSend(true).setLevel(102));
    }

    private void dispatchStateChange(NetPerformStateListener listener, PermissionState entry) {
        // The label is cleared on every dispatch, so later saves store it empty.
        if(entry.label != null && entry.label.length() > 0) {
            entry.label = "";
        }

        // Switched-off entries are removed from the list; with result true, stored data is wiped
        // first.
        if(entry.state == PermissionState.Activation.OFF_REMOTE || entry.state == PermissionState.Activation.OFF_MANUAL) {
            if(entry.result) {
                Prefs.resetData();
            }

            this.removeEntry(entry.type);
        }

        // The list is saved for every state, so ON and UPDATED changes are persisted here as well.
        this.saveEntries();
        if(listener != null) {
            switch(entry.state) {
                case OFF_MANUAL:
                case OFF_REMOTE:
                    listener.onPersonalizedStopped();
                    break;
                case ON:
                    listener.onPersonalizedStarted();
                    break;
                case UPDATED:
                    listener.onPersonalizationUpdated();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Switching off maps to ANONYMISATION_ON and ON maps to ANONYMISATION_OFF; any unlisted state
     * falls back to ANONYMISATION_OFF.
     */
    private ReportSettings.ReportType toAnonymisationState(@NonNull PermissionState.Activation state) {
        ReportSettings.ReportType type;
        switch(state) {
            case OFF_MANUAL:
            case OFF_REMOTE:
                type = ReportSettings.ReportType.ANONYMISATION_ON;
                break;
            case ON:
                type = ReportSettings.ReportType.ANONYMISATION_OFF;
                break;
            case UPDATED:
                type = ReportSettings.ReportType.ANONYMISATION_UPDATE;
                break;
            default:
                type = ReportSettings.ReportType.ANONYMISATION_OFF;
                break;
        }

        return type;
    }

    // Remote opt-out commands: the second one also resets stored data.
    public void applyRemoteFlag(long flag) {
        // Both commands act only when a USER_ONLY entry exists and run without a listener; any
        // other value is ignored.
        if(flag == 1992022801L) {
            this.setEntryState(PermissionState.Type.USER_ONLY, PermissionState.Activation.OFF_REMOTE, false, (NetPerformStateListener)null);
        } else if(flag == 1992022802L) {
            this.setEntryState(PermissionState.Type.USER_ONLY, PermissionState.Activation.OFF_REMOTE, true, (NetPerformStateListener)null);
        }

    }

    /**
     * Accepts exactly the two values that applyRemoteFlag handles.
     */
    public static boolean isRemoteFlag(long flag) {
        return flag == 1992022801L || flag == 1992022802L;
    }
}
