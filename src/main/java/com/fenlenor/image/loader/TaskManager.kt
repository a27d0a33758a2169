/*
 * Merges tasks that share a non-empty name. The first task registers the name and runs, later ones
 * wait in its list, and taskFinish() drops the name and re-executes the waiting tasks.
 */
package com.fenlenor.image.loader

object TaskManager {
    private val taskMap = HashMap<String, ArrayList<Task<*>>>()

    fun addTaskCallbackIfNeed(task: Task<*>): Boolean {
        val taskName = task.getTaskName()
        if (taskName.isNotEmpty()) {
            synchronized(taskMap) {
                if (taskMap.containsKey(taskName)) {
                    taskMap.getValue(taskName).add(task)
                    return true
                }

                taskMap[taskName] = ArrayList()
                return false
            }
        }

        return false
    }

    fun taskFinish(taskName: String) {
        if (taskName.isNotEmpty()) {
            synchronized(taskMap) {
                // Each re-executed task passes through addTaskCallbackIfNeed() again when it runs,
                // so one of them becomes the new owner of the name.
                taskMap.remove(taskName)?.forEach {
                    it.execute()
                }
            }
        }
    }
}
