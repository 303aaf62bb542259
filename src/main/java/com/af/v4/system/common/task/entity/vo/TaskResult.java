/*
 * Generic result of a handler call: msg holds the TaskStatus outcome and data an optional payload.
 * The setters return this so calls can be chained. code has no getter, so only msg and data can be
 * read back.
 */
package com.af.v4.system.common.task.entity.vo;

import com.af.v4.system.common.task.enums.TaskStatus;

public class TaskResult<T> {
    private Integer code;
    private TaskStatus msg;
    private T data;
    public TaskResult(TaskStatus msg, T data) {
        this.msg = msg;
        this.data = data;
    }
    public TaskResult<T> setCode(Integer code) {
        this.code = code;
        return this;
    }
    public TaskResult<T> setMsg(TaskStatus msg) {
        this.msg = msg;
        return this;
    }
    public TaskResult<T> setData(T data) {
        this.data = data;
        return this;
    }
    public TaskStatus getMsg() { return msg; }
    public T getData() { return data; }
}
