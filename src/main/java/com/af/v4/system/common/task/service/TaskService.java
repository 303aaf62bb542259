/*
 * Client side of the task server. send registers a new task with the server, or reuses a record
 * that already carries f_task_group_id. It builds a PENDING Task from the returned record and
 * queues it through TaskProduct, with a handler created from f_task_class. interrupt forwards an
 * id to TaskProduct, updateProgress posts progress values, and afterPropertiesSet registers this
 * application's address and appName with the server at startup. The taskManagement config is
 * loaded in the constructor into a static field.
 */
package com.af.v4.system.common.task.service;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.product.TaskProduct;
import com.af.v4.system.common.task.utils.InvokeUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class TaskService implements InitializingBean {
    public static final String CONFIG_NAME = "taskManagement";
    public static JSONObject config;
    static Logger LOGGER = LoggerFactory.getLogger(TaskService.class);
    private final TaskProduct taskProduct;
    /**
     * Constructor injection makes Spring finish TaskProduct, including its init, first, so
     * TaskProduct.serverAddress is already set when afterPropertiesSet runs.
     */
    public TaskService(TaskProduct taskProduct, LiuLiConfigService liuLiConfigService) {
        this.taskProduct = taskProduct;
        config = liuLiConfigService.get(CONFIG_NAME);
    }
    public static void updateProgress(Integer id, String userId, double taskProgress) {
        // Progress is a fraction: 0.5 is posted, while -0.1 or 1.5 are dropped silently.
        if (taskProgress < 0 || taskProgress > 1) return;
        LOGGER.info(">>>> 更新进度: " + id + "-" + taskProgress);
        RestTools.post(TaskProduct.serverAddress + "/taskUpdateProgress",
                new JSONObject().put("id", id)
                                .put("f_user_id", userId)
                                .put("f_task_progress", taskProgress)
        );
    }

    public JSONObject send(JSONObject data) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException, InstantiationException {
        // 发起任务，并返回任务信息
        LOGGER.info(">>>> 发起任务: " + data);
        JSONObject taskSendRes = data;
        // Without a group id the task is new, and the server returns its record under data.data;
        // with one, data is already the task record.
        if (!data.has("f_task_group_id")) {
            data.put("f_address", config.getString("address"))
                .put("f_app_name", config.getString("appName"));
            String sendRes = RestTools.post(TaskProduct.serverAddress + "/taskSend", data);
            JSONObject resJson = new JSONObject(sendRes);
            data = resJson.getJSONObject("data");
            taskSendRes = data.getJSONObject("data");
            // An existing task is returned as-is and is not queued again.
            if (data.getBoolean("isExist")) {
                return taskSendRes;
            }
        }
        // Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss[.f...] and throws IllegalArgumentException
        // otherwise; a missing value falls back to the current time.
        Timestamp f_create_time = taskSendRes.has("f_create_time") ?
                Timestamp.valueOf(taskSendRes.getString("f_create_time")) : new Timestamp(System.currentTimeMillis());
        Task task = new Task(
                taskSendRes.getString("f_task_name"),
                f_create_time,
                TaskStatus.PENDING.getStatus(),
                taskSendRes.getString("f_task_type"),
                taskSendRes.getString("f_task_class"),
                taskSendRes.getString("f_param"),
                taskSendRes.getString("f_user_id")
        );
        task.setTaskGroupId(taskSendRes.getInt("f_task_group_id"));
        task.setId(taskSendRes.getInt("id"));
        // The created instance must implement TaskHandler or the cast throws ClassCastException;
        // the returned JSON is the queued task.
        return Task.convertToJson(taskProduct.publishEvent(task, (TaskHandler) InvokeUtil.createInstance(task.getTaskClass())).getData());
    }
    public TaskResult<String> interrupt(JSONObject data) throws IOException, ClassNotFoundException {
        // 中断任务，返回中断任务结果
        LOGGER.info(">>>> 中断任务: " + data);
        // data must carry an integer id; JSONObject.getInt throws if it is missing or not numeric.
        return taskProduct.interrupt(data.getInt("id"));
    }

    @Override
    public void afterPropertiesSet() {
        // A non-200 code or an unparsable reply is only printed, so startup continues without
        // registration.
        String register = RestTools.post(TaskProduct.serverAddress + "/taskClientRegister",
                new JSONObject().put("address", config.getString("address"))
                        .put("appName", config.getString("appName")));
        try {
            if (new JSONObject(register).getInt("code") != 200) {
                throw new RuntimeException("任务服务注册失败, 未启动task服务端");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
