/*
 * Task states. getStatus returns the constant's name, which is the string saved for tasks.
 */
package com.af.v4.system.common.task.enums;

public enum TaskStatus {
    PENDING, RUNNING, SUCCESS, FAIL, INTERRUPT;

    public String getStatus() { return name(); }
}
