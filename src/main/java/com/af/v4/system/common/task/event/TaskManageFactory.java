/*
 * Disruptor factory that supplies empty TaskEvent slots for a ring buffer to preallocate.
 */
package com.af.v4.system.common.task.event;

import com.lmax.disruptor.EventFactory;

public class TaskManageFactory implements EventFactory<TaskEvent> {

    @Override
    public TaskEvent newInstance() {
        return new TaskEvent();
    }
}
