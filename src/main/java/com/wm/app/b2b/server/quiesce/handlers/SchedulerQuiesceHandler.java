package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.scheduler.ScheduledTask;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, for quiesce mode, the scheduled tasks created in it with their state (0 enabled,
 * 2 suspended) and the parent of each child task, so that only enabled tasks run.
 */
public class SchedulerQuiesceHandler {

    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    private final Map<String, String> parents = new ConcurrentHashMap<>();

    /**
     * The condition that keeps the task queries to the enabled tasks, ending with AND so that the
     * query's own condition follows it. The ids are the server's own (hex digits); quotes are
     * doubled all the same.
     */
    public String getUpdateTaskQueryQuiesceMode() {
        StringBuilder sb = new StringBuilder("UUID IN (''");
        for (String uuid : getAllEnabledTask()) {
            sb.append(", '").append(uuid.replace("'", "''")).append('\'');
        }
        return sb.append(") AND ").toString();
    }

    public Set<String> getAllEnabledTask() {
        Set<String> enabled = new TreeSet<>();
        states.forEach((uuid, state) -> {
            if (state == 0) {
                enabled.add(uuid);
            }
        });
        return enabled;
    }

    public void createAssetQuiesceMode(String uuid, int state) {
        states.put(uuid, state);
    }

    public void addParentChildScheduledTask(String child, String parent) {
        parents.put(child, parent);
    }

    public void suspendTaskQuiesceMode(String uuid) {
        states.computeIfPresent(uuid, (k, v) -> 2);
    }

    /** The state kept for the task, or null when it is not kept. */
    public Integer getScheduleTaskStatus(ScheduledTask task) {
        return states.get(task.getUUID());
    }

    /** Forgets the task and its children. */
    public void removeAsset(String uuid) {
        states.remove(uuid);
        parents.remove(uuid);
        removeAllChildTask(uuid);
    }

    /** Forgets the task, and its parent uuidRef once that has no child left. */
    public void removeAsset(String uuid, String uuidRef) {
        removeAsset(uuid);
        if (uuidRef != null && !parents.containsValue(uuidRef)) {
            removeAsset(uuidRef);
        }
    }

    public void removeAllChildTask(String parent) {
        parents.forEach((child, p) -> {
            if (p.equals(parent)) {
                parents.remove(child);
                states.remove(child);
            }
        });
    }
}
