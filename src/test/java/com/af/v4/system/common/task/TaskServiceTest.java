/*
 * Integration tests that start the in-process task server on the configured port, get TaskService
 * from a Spring context, and check what it posts to the server. Job is the handler under test: its
 * param chooses an immediate success, a thrown failure, a 10 s sleep, or a park until interrupted.
 * Job adds its id to RAN whenever it leaves run. The helpers read the server's in-memory tasks and
 * logs, and await polls a condition every 20 ms for up to 5 s. Static state is shared, so ids and
 * log rows pile up across tests.
 */
package com.af.v4.system.common.task;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.service.TaskService;
import com.af.v4.task.server.TaskServer;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class TaskServiceTest {
    /**
     * Ids whose run has ended, by return or by exception, which proves the handler really ran.
     */
    static final Set<Integer> RAN = ConcurrentHashMap.newKeySet();
    static TaskService taskService;
    /**
     * The status Job.interrupt returns. One test switches it to FAIL and back, so tests that
     * depend on it must not run at the same time.
     */
    static TaskStatus answer = TaskStatus.INTERRUPT;

    public static class Job implements TaskHandler {
        @Override
        public TaskResult<String> run(Task task) throws Exception {
            try {
                switch (task.getParam()) {
                    case "fail" -> throw new IllegalStateException("fail");
                    // An interrupt here throws InterruptedException out of run, and
                    // TaskManageHandler then saves no final status.
                    case "sleep" -> Thread.sleep(10000);
                    // park can return spuriously, so the loop checks the flag again. On interrupt
                    // run returns SUCCESS with the flag still set, and TaskManageHandler's
                    // Thread.interrupted check then skips the SUCCESS save.
                    case "park" -> {
                        while (!Thread.currentThread().isInterrupted()) LockSupport.park();
                    }
                }
            } finally {
                RAN.add(task.getId());
            }
            return new TaskResult<>(TaskStatus.SUCCESS, "");
        }

        @Override
        public TaskResult<String> interrupt(Integer taskId) {
            return new TaskResult<>(answer, "");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        JSONObject config = new LiuLiConfigService().get(TaskService.CONFIG_NAME);
        // Only the port of serverAddress is used, so the server listens where the client posts.
        TaskServer.start(URI.create(config.getString("serverAddress")).getPort());
        taskService = new AnnotationConfigApplicationContext("com.af.v4.system.common").getBean(TaskService.class);
    }

    static JSONObject send(String name, String param) throws Exception {
        return taskService.send(new JSONObject().put("f_task_name", name)
                .put("f_task_type", "test")
                .put("f_task_class", Job.class.getName())
                .put("f_param", param)
                .put("f_user_id", "u"));
    }

    static String interrupt(JSONObject task) throws Exception {
        return taskService.interrupt(task).getData();
    }

    static JSONObject serverTask(JSONObject task) {
        // Gives null until the server holds a record with that id.
        return TaskServer.tasks.get(task.getInt("id"));
    }

    static List<Object> log(JSONObject task) {
        // Keeps, in posting order, the statuses of the log rows whose task id matches.
        return TaskServer.logs.stream().filter(entry -> entry.getInt("f_task_id") == task.getInt("id"))
                .map(entry -> entry.get("f_task_status")).toList();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails after 5 s instead of hanging the test.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void startRegistersClient() {
        JSONObject client = new JSONObject().put("address", TaskService.config.getString("address"))
                .put("appName", TaskService.config.getString("appName"));
        assertTrue(TaskServer.clients.stream().anyMatch(client::similar));
    }

    @Test
    void sendRunsTaskAndSavesItsStatus() throws Exception {
        JSONObject task = send("ok", "0");
        // A normal run logs exactly two rows, RUNNING then SUCCESS.
        await(() -> log(task).equals(List.of("RUNNING", "SUCCESS")));
        assertTrue(RAN.contains(task.getInt("id")));
        assertEquals("SUCCESS", serverTask(task).getString("f_task_status"));
        assertTrue(serverTask(task).has("f_end_time"));
        // Interrupting a finished task returns this fixed message as data.
        assertEquals("任务已执行完成", interrupt(task));
        JSONObject failing = send("fail", "fail");
        // An exception thrown by run ends as FAIL on the server.
        await(() -> "FAIL".equals(serverTask(failing).optString("f_task_status")));
    }

    @Test
    void sendTaskOfGroupSkipsTaskSend() throws Exception {
        // The task arrives with its own id and group id. The test checks that it still runs to
        // SUCCESS and that the server record keeps group 7.
        JSONObject task = taskService.send(new JSONObject().put("f_task_group_id", 7).put("id", 1000)
                .put("f_task_name", "group")
                .put("f_task_type", "test")
                .put("f_task_class", Job.class.getName())
                .put("f_param", "0")
                .put("f_user_id", "u"));
        await(() -> log(task).equals(List.of("RUNNING", "SUCCESS")));
        assertEquals(7, serverTask(task).getInt("f_task_group_id"));
    }

    @Test
    void interruptStopsRunningTask() throws Exception {
        JSONObject task = send("long", "sleep");
        await(() -> log(task).contains("RUNNING"));
        // Sending the same name and user again while the first task is unfinished returns the same
        // id instead of creating a second task.
        assertEquals(task.getInt("id"), send("long", "sleep").getInt("id"));
        // Interrupting a running task returns empty data.
        assertEquals("", interrupt(task));
        await(() -> RAN.contains(task.getInt("id")));
        // Only two rows appear because, after the InterruptedException, the worker saves nothing
        // itself.
        assertEquals(List.of("RUNNING", "INTERRUPT"), log(task));
        assertEquals("INTERRUPT", serverTask(task).getString("f_task_status"));
        // An unknown id gets the same finished-task message.
        assertEquals("任务已执行完成", interrupt(new JSONObject().put("id", 999)));
    }

    @Test
    void interruptedPendingTaskNeverRuns() throws Exception {
        // Both parked tasks must be running before the third is sent; the test expects the third
        // to stay queued.
        JSONObject first = send("busy1", "park");
        JSONObject second = send("busy2", "park");
        await(() -> log(first).contains("RUNNING") && log(second).contains("RUNNING"));
        JSONObject pending = send("pending", "0");
        answer = TaskStatus.FAIL;
        // With answer set to FAIL the interrupt call returns FAIL as msg. The pending task is then
        // interrupted again with INTERRUPT.
        assertEquals(TaskStatus.FAIL, taskService.interrupt(pending).getMsg());
        answer = TaskStatus.INTERRUPT;
        interrupt(pending);
        interrupt(first);
        interrupt(second);
        JSONObject after = send("after", "0");
        // Waiting for a later task to finish gives the workers time to reach the pending event,
        // which must then be skipped.
        await(() -> log(after).equals(List.of("RUNNING", "SUCCESS")));
        // No RUNNING row means the pending task's run never started.
        assertEquals(List.of("INTERRUPT"), log(pending));
        // first returned normally from park, yet there is no SUCCESS row, because the worker's
        // interrupted-flag check held back the final save.
        assertEquals(List.of("RUNNING", "INTERRUPT"), log(first));
    }

    @Test
    void updateProgressSendsOnlyValuesInRange() {
        // If 1.5 or -0.5 reached the server they would overwrite 0.5 in the record, so the final
        // 0.5 shows both were held back.
        TaskService.updateProgress(2000, "u", 0.5);
        TaskService.updateProgress(2000, "u", 1.5);
        TaskService.updateProgress(2000, "u", -0.5);
        assertEquals(0.5, TaskServer.tasks.get(2000).getDouble("f_task_progress"));
    }
}
