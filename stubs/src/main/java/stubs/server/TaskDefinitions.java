package stubs.server;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server's task definitions: the tasks published last, under an id that grows
 * with each publication. Its answer to a report names that id ("taskdef"); the app then fetches
 * {cfgUrl}/mobile_clients/tasks/android/{id}.task, packed like the config.
 */
public class TaskDefinitions {

    private long taskdef;
    private String tasks = "[]";

    /** Publishes the given JSON array of tasks as the current definitions. */
    public synchronized void publish(String tasksJson) {
        tasks = tasksJson;
        taskdef++;
    }

    /** The report answer, with the id of the current definitions once there are any. */
    synchronized byte[] answer(byte[] reportAnswer) {
        String json = new String(reportAnswer, StandardCharsets.US_ASCII);
        if (taskdef > 0) {
            json = json.substring(0, json.lastIndexOf('}')) + ",\"taskdef\":" + taskdef + "}";
        }
        return json.getBytes(StandardCharsets.US_ASCII);
    }

    /** The JSON of the definitions with the given id; none for an id not published. */
    synchronized String definitions(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.equals(taskdef + ".task") ? "{\"tasks\":" + tasks + "}" : null;
    }
}
