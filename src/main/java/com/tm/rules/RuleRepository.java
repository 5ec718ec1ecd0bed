package com.tm.rules;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.scheduling.TaskRecord;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.util.DataStore;
import com.tm.util.NetworkRequests;
import com.tm.util.Settable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's task definitions. The server's answer to a report names the id of its current
 * definitions ("taskdef"); a newer id is fetched from the config server
 * ({cfgUrl}/mobile_clients/tasks/android/{id}.task, packed like the config) and its tasks are
 * stored in the SchedTasks table, from where the event engine reads the active ones.
 */
public class RuleRepository implements Settable {

    private static final String KEY_TASKDEF = "core.taskdef";

    public List<EventTask> getActiveTasks(long now) {
        List<EventTask> tasks = new ArrayList<>();
        DataStore store = CoreMediator.getUtilities();
        if (store != null) {
            for (EventTask task : store.loadSchedTasks(now, now + 1)) {
                if (task != null && task.active) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * The measurement task for Wi-Fi ("rattype" w) at the given time, or null.
     */
    public Object getTask(long now) {
        return findMeasurementTask(now, "m");
    }

    /**
     * The measurement task for mobile networks ("rattype" m) at the given time, or null.
     */
    public Object getActiveTask(long now) {
        return findMeasurementTask(now, "w");
    }

    /**
     * The last stored task running at the given time that sets a connection test interval, for
     * any rat type but the excluded one.
     */
    private TaskRecord findMeasurementTask(long now, String excludedRatType) {
        TaskRecord found = null;
        for (EventTask task : getActiveTasks(now)) {
            JSONObject definition = task.getDefinition();
            if (definition.has("conntest_interval_min") && !excludedRatType.equals(definition.optString("rattype"))) {
                found = new TaskRecord(definition);
            }
        }
        return found;
    }

    /**
     * The server's task definition id, from its answer to a report.
     */
    @Override
    public void setDuration(final long taskdef) {
        if (taskdef <= Prefs.getLong(KEY_TASKDEF, 0L)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                update(taskdef);
            }
        }, "RO.RuleRepository").start();
    }

    private synchronized void update(long taskdef) {
        try {
            CoreConfig config = CoreMediator.getConfig();
            if (config == null || taskdef <= Prefs.getLong(KEY_TASKDEF, 0L)) {
                return;
            }
            byte[] raw = NetworkRequests.get(config.getCfgUrl(), "/mobile_clients/tasks/android/" + taskdef + ".task", 30000);
            JSONArray tasks = ConfigLoader.parseConfig(raw).getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                EventTask task = new EventTask(tasks.getJSONObject(i));
                CoreMediator.getUtilities().saveSchedTask(task.type, task.getName(), task.id, task.getStart(), task.getEnd(), task.getDefinition().toString());
            }
            PrefsEditor editor = new PrefsEditor();
            editor.putLong(KEY_TASKDEF, taskdef);
            editor.apply();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    @Override
    public void setTimestamp(long timestamp) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void setJson(JSONObject json) {
    }

    @Override
    public void reset() {
    }
}
