/*
 * Scheduled task whose doTask passes the task value to the static TaskManager.handleTask.
 */
package com.igexin.push.core.task;

import com.igexin.push.scheduler.ScheduledTask;

public final class TaskManagerTask extends ScheduledTask {
    final TaskManager manager;

    public TaskManagerTask(TaskManager taskManager) {
        this.manager = taskManager;
    }

    @Override
    public final void doTask() throws Exception {
        TaskManager.getInstance();
        // Exceptions from handleTask are not caught here and leave doTask unchanged.
        TaskManager.handleTask(task);
    }
}
