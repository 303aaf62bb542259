/*
 * Runs a demo task handler against the task service. run reads the task parameter as a step count,
 * sleeps 100 ms per step, reports progress after each step through TaskService.updateProgress, and
 * returns SUCCESS. interrupt answers INTERRUPT every time. main gets TaskService from a Spring
 * context scanned over com.af.v4.system.common, sends a 3-step task and a 100-step task, waits one
 * second, then interrupts both and prints the results.
 */
package com.af.v4.example;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.service.TaskService;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Example implements TaskHandler {
    @Override
    public TaskResult<String> run(Task task) throws Exception {
        // A non-numeric param makes run throw NumberFormatException. With steps of 0 or less the
        // loop is skipped and SUCCESS comes back at once.
        int steps = Integer.parseInt(task.getParam());
        for (int i = 1; i <= steps; i++) {
            Thread.sleep(100);
            // The double cast avoids integer division. With steps 3 the reported values are about
            // 0.33, 0.67 and 1.0; integer division would report 0, 0 and 1.
            TaskService.updateProgress(task.getId(), task.getUserId(), (double) i / steps);
        }
        return new TaskResult<>(TaskStatus.SUCCESS, "");
    }

    @Override
    public TaskResult<String> interrupt(Integer taskId) {
        return new TaskResult<>(TaskStatus.INTERRUPT, "");
    }

    public static void main(String[] args) throws Exception {
        TaskService taskService = new AnnotationConfigApplicationContext("com.af.v4.system.common").getBean(TaskService.class);
        JSONObject shortTask = taskService.send(task("short", "3"));
        JSONObject longTask = taskService.send(task("long", "100"));
        System.out.println(">>>> 已发起: " + shortTask + "\n>>>> 已发起: " + longTask);
        // The short task needs about 0.3 s and the long one about 10 s, so after this wait the two
        // interrupt calls normally meet a finished task and a running one.
        Thread.sleep(1000);
        System.out.println(">>>> 中断长任务: " + taskService.interrupt(longTask).getMsg());
        System.out.println(">>>> 中断短任务: " + taskService.interrupt(shortTask).getData());
        System.exit(0);
    }

    private static JSONObject task(String name, String steps) {
        return new JSONObject().put("f_task_name", name)
                .put("f_task_type", "example")
                .put("f_task_class", Example.class.getName())
                .put("f_param", steps)
                .put("f_user_id", "1");
    }
}
