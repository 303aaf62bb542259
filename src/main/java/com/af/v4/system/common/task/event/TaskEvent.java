/*
 * Ring-buffer slot that pairs a task with the handler that runs it; Disruptor reuses slots, so the
 * setters overwrite what an earlier task left.
 */
package com.af.v4.system.common.task.event;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;

public class TaskEvent {
    private Task task;
    private TaskHandler taskHandler;
    /**
     * Delegates to the stored handler, which must have been set first.
     */
    public TaskResult<String> interruptTask(Integer id) {
        return taskHandler.interrupt(id);
    }
    public void setTemplateTask(Task task) {
        this.task = task;
    }
    public void setTemplateTaskHandler(TaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }
    public Task getTemplateTask() { return task; }
    public TaskHandler getTemplateTaskHandler() { return taskHandler; }
}
