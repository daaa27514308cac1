package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadPoolFactory {

    private fun newThread(runnable: Runnable): Thread {
        return Thread(runnable)
    }

    /**
     * The queue holds at most poolSize tasks. With all poolSize threads busy and the queue full,
     * further tasks are rejected with a RejectedExecutionException. Threads beyond numberOfThreads
     * end after keepAliveTimeInS seconds idle.
     */
    fun createThreadPool(numberOfThreads: Int, poolSize: Int, keepAliveTimeInS: Long): ThreadPoolExecutor =
        ThreadPoolExecutor(
            numberOfThreads,
            poolSize,
            keepAliveTimeInS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(poolSize),
            { newThread(it) },
            ThreadPoolExecutor.AbortPolicy()
        )
}
