/*
 * Runs tasks asynchronously on a Disruptor ring buffer. init reads the taskManagement config and
 * starts a fixed set of TaskManageHandler workers on a thread pool; publishEvent puts a task and
 * its handler into the next slot for one worker to take. The static taskIdRingBufferSequence map
 * links each published task id to its slot sequence. interrupt uses it to find the event again and
 * ask its handler to stop. It then interrupts the running thread if one is registered in
 * TaskManageHandler.threadMap, and reports the interrupted status to the task server at
 * serverAddress. init must run before publishEvent or interrupt, since both use the static
 * ringBuffer.
 */
package com.af.v4.system.common.task.product;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.task.consumer.TaskManageHandler;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.lmax.disruptor.IgnoreExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.WorkerPool;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TaskProduct {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProduct.class);

    private static RingBuffer<TaskEvent> ringBuffer;
    /**
     * Maps a task id to the sequence it was published at; interrupt treats a missing id as a
     * finished task.
     */
    public static Map<Integer, Long> taskIdRingBufferSequence = new ConcurrentHashMap<>();
    private ExecutorService executor;
    /**
     * 1,048,576 slots; Disruptor requires the buffer size to be a power of two.
     */
    public static final Integer DEFAULT_BUFFER_SIZE = 1024 * 1024;
    public static String serverAddress;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private LiuLiConfigService liuLiConfigService;

    @PostConstruct
    public void init() {
        JSONObject config = liuLiConfigService.get("taskManagement");
        int corePoolSize = config.getInt("corePoolSize");
        int maximumPoolSize = config.getInt("maximumPoolSize");
        serverAddress = config.getString("serverAddress");
        // With a SynchronousQueue nothing is queued, so every worker started below needs its own
        // thread, up to maximumPoolSize.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0L,
                TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
                new ThreadFactory() {
                    private int counter = 0;
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named TASK-0, TASK-1 and so on.
                        return new Thread(r, "TASK-" + counter++);
                    }
                }
        );
        // One worker per allowed thread; WorkerPool hands each event to exactly one worker, so at
        // most maximumPoolSize tasks run at once.
        WorkHandler<TaskEvent>[] consumers = new TaskManageHandler[maximumPoolSize];
        for (int i = 0; i < consumers.length; i++) {
            // 为每个事件任务worker创建一个事件执行者
            consumers[i] = applicationContext.getBean(TaskManageHandler.class);
        }
        // MULTI lets several threads call publishEvent concurrently; TaskEvent::new preallocates
        // every slot up front.
        ringBuffer = RingBuffer.create(ProducerType.MULTI, TaskEvent::new, DEFAULT_BUFFER_SIZE, new YieldingWaitStrategy());
        SequenceBarrier barrier  = ringBuffer.newBarrier();
        WorkerPool<TaskEvent> workerPool = new WorkerPool<>(ringBuffer,
                barrier,
                new IgnoreExceptionHandler(),
                consumers);
        // Gating on the worker sequences stops ringBuffer.next() from handing out a slot that no
        // worker has taken yet, so a full buffer makes publishers wait instead of overwriting.
        ringBuffer.addGatingSequences(workerPool.getWorkerSequences());
        // With IgnoreExceptionHandler, an exception thrown while handling an event does not stop
        // the worker.
        workerPool.start(executor);
    }

    public TaskResult<Task> publishEvent(Task task, TaskHandler taskHandler) {
        // Claim, fill, then publish: the slot must be filled and the id mapped before publish
        // makes the event visible to a worker.
        long sequence = ringBuffer.next();
        TaskEvent event = ringBuffer.get(sequence);
        event.setTemplateTaskHandler(taskHandler);
        event.setTemplateTask(task);
        taskIdRingBufferSequence.put(task.getId(), sequence);
        ringBuffer.publish(sequence);
        // Success here only means the task was queued, not that it ran.
        return new TaskResult<>(TaskStatus.SUCCESS, task).setCode(200);
    }

    public TaskResult<String> interrupt(Integer id) throws IOException, ClassNotFoundException {
        TaskResult<String> taskResult = new TaskResult<>(TaskStatus.SUCCESS, "");
        Long sequence = taskIdRingBufferSequence.get(id);
        // No recorded sequence is reported as already completed with SUCCESS, and nothing is sent
        // to the server.
        if (sequence == null) {
            taskResult.setMsg(TaskStatus.SUCCESS).setData("任务已执行完成");
            return taskResult;
        }
        TaskEvent taskEvent = ringBuffer.get(sequence);
        // The handler decides whether interruption is possible; only an INTERRUPT status triggers
        // the steps below, and any other result is returned unchanged.
        TaskResult<String> taskInterrupt = taskEvent.interruptTask(id);
        if (taskInterrupt.getMsg().getStatus().equals(TaskStatus.INTERRUPT.getStatus())) {
            // A thread registered for this id is interrupted; without one, the sequence is passed
            // to removeGatingSequence instead.
            Thread thread = TaskManageHandler.threadMap.get(id);
            if (thread != null) thread.interrupt();
            else ringBuffer.removeGatingSequence(new Sequence(sequence));
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // Only id, end time and INTERRUPT status are filled, so /taskSave receives a partial
            // task record.
            Task task = new Task();
            task.setId(id);
            task.setEndTime(timestamp);
            task.setTaskStatus(TaskStatus.INTERRUPT.getStatus());
            RestTools.post(serverAddress + "/taskSave",
                    new JSONObject().put("t_task_management", Task.convertToJson(task)));
            // The interruption is also logged as an execution entry with the same timestamp.
            RestTools.post(serverAddress + "/taskExecuteSave",
                    new JSONObject().put("t_task_execute_log",
                            new JSONObject().put("f_task_id", task.getId())
                                    .put("f_time", timestamp)
                                    .put("f_task_status", task.getTaskStatus())));
            // Dropping both entries makes a later interrupt for this id report the task as
            // completed.
            taskIdRingBufferSequence.remove(id);
            TaskManageHandler.threadMap.remove(id);
            // The caller gets SUCCESS with empty data, not the handler's own result.
            return taskResult;
        }
        return taskInterrupt;
    }
}
