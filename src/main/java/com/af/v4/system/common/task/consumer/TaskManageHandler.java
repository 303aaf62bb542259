/*
 * Runs one queued task event on the current Disruptor worker thread. An event is skipped if its id
 * is no longer in TaskProduct.taskIdRingBufferSequence. Otherwise the running thread is published
 * in the shared static threadMap under the task id, RUNNING is saved, and the handler runs. The
 * handler's result, an InterruptedException or any other exception is then turned into the final
 * status. Each save posts both the task record and an execution-log row to the task server.
 */
package com.af.v4.system.common.task.consumer;

import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.af.v4.system.common.task.product.TaskProduct;
import com.lmax.disruptor.WorkHandler;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TaskManageHandler implements WorkHandler<TaskEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskManageHandler.class);
    /**
     * An entry exists only while a task is being handled here. It is removed after run returns or
     * throws, whatever the outcome.
     */
    public static Map<Integer, Thread> threadMap = new ConcurrentHashMap<>();

    @Override
    public void onEvent(TaskEvent event) {
        Task task = event.getTemplateTask();
        // 待执行时已被中断的任务不再执行
        if (!TaskProduct.taskIdRingBufferSequence.containsKey(task.getId())) return;
        threadMap.put(task.getId(), Thread.currentThread());
        String status = null;
        try {
            save(task, TaskStatus.RUNNING.getStatus());
            // A null result or a null msg throws NullPointerException, which the generic catch
            // turns into FAIL.
            status = event.getTemplateTaskHandler().run(task).getMsg().getStatus();
        } catch (InterruptedException e) {
            // status stays null, so the final save below is skipped.
            LOGGER.info(">>>> 任务已中断: " + task.getId());
        } catch (Exception e) {
            LOGGER.error(">>>> 任务执行失败: " + task.getId(), e);
            status = TaskStatus.FAIL.getStatus();
        }
        // Both catches swallow their exceptions, so these removals run on every path.
        TaskProduct.taskIdRingBufferSequence.remove(task.getId());
        threadMap.remove(task.getId());
        // 被中断的任务已由 TaskProduct.interrupt 保存
        if (!Thread.interrupted() && status != null) {
            task.setEndTime(new Timestamp(System.currentTimeMillis()));
            save(task, status);
        }
    }

    /**
     * setTaskStatus changes the caller's task, so later saves carry the new status. The full
     * record is posted to /taskSave, then a log row with the id, current time and status is posted
     * to /taskExecuteSave, both on the worker thread.
     */
    private void save(Task task, String status) {
        task.setTaskStatus(status);
        RestTools.post(TaskProduct.serverAddress + "/taskSave",
                new JSONObject().put("t_task_management", Task.convertToJson(task)));
        RestTools.post(TaskProduct.serverAddress + "/taskExecuteSave",
                new JSONObject().put("t_task_execute_log",
                        new JSONObject().put("f_task_id", task.getId())
                                .put("f_time", new Timestamp(System.currentTimeMillis()))
                                .put("f_task_status", status)));
    }
}
