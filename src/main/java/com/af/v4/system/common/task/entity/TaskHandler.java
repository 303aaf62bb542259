/*
 * Contract for task types: run a given task, or interrupt one by its id.
 */
package com.af.v4.system.common.task.entity;

import com.af.v4.system.common.task.entity.vo.TaskResult;

public interface TaskHandler {
    TaskResult<String> run(Task taskTemplate) throws Exception;
    TaskResult<String> interrupt(Integer taskId);
}
