/*
 * Holds one task record and maps it to the server's column-style JSON keys through convertToJson.
 * The seven-argument constructor leaves id, endTime and taskGroupId null. Setters fill them in
 * later, so early JSON lacks those keys.
 */
package com.af.v4.system.common.task.entity;

import java.sql.Timestamp;

import org.json.JSONObject;

public class Task {
    private Integer id;
    private String taskName;
    private Timestamp createTime;
    private Timestamp endTime;
    /**
     * Holds a TaskStatus name such as RUNNING, not the enum itself.
     */
    private String taskStatus;
    private String taskType;
    private String taskClass;
    private String param;
    private String userId;
    private Integer taskGroupId;
    public Task() {
    }
    public Task(String taskName, Timestamp createTime, String taskStatus, String taskType,
                String taskClass, String param, String userId) {
        this.taskName = taskName;
        this.createTime = createTime;
        this.taskStatus = taskStatus;
        this.taskType = taskType;
        this.taskClass = taskClass;
        this.param = param;
        this.userId = userId;
    }
    /**
     * Being static, it throws NullPointerException for a null task. Timestamp values are not
     * converted here; org.json writes them as their toString text when serialising.
     */
    public static JSONObject convertToJson(Task task) {
        // put 遇到 null 时不写入该键
        return new JSONObject().put("id", task.id)
                .put("f_task_name", task.taskName)
                .put("f_create_time", task.createTime)
                .put("f_end_time", task.endTime)
                .put("f_task_status", task.taskStatus)
                .put("f_task_type", task.taskType)
                .put("f_task_class", task.taskClass)
                .put("f_param", task.param)
                .put("f_user_id", task.userId)
                .put("f_task_group_id", task.taskGroupId);
    }
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    /**
     * There is no getter for taskGroupId, so it is read only through convertToJson.
     */
    public void setTaskGroupId(Integer taskGroupId) { this.taskGroupId = taskGroupId; }
    public void setEndTime(Timestamp endTime) { this.endTime = endTime; }
    public String getTaskStatus() { return taskStatus; }
    public void setTaskStatus(String taskStatus) { this.taskStatus = taskStatus; }
    public String getTaskClass() { return taskClass; }
    public String getParam() { return param; }
    public String getUserId() { return userId; }
}
