/*
 * Runs submitted tasks on one shared, lazily created executor whose thread count and queue
 * capacity come from ServerConfig. addRunnable creates the pool on first call and reports whether
 * the task was accepted; the size getters return 0 until then. main and createTask exercise the
 * pool with sleeping tasks.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolService {
	
	public final static Logger logger = LoggerFactory.getLogger(ThreadPoolService.class);

	private static BlockingQueue<Runnable> queue = null;
	private static ThreadPoolExecutor fixedThreadPool = null;

	// 首次使用时创建固定大小的线程池和有界队列
	private static synchronized void initPool() {
		if (fixedThreadPool == null) {
			queue = new ArrayBlockingQueue<Runnable>(ServerConfig.threadQueueSize);
			// Core and maximum sizes are equal, so the pool never grows beyond maxRunthreadSize
			// and the zero keep-alive does not shrink it; with the defaults, 50 tasks run and up
			// to 500 more wait.
			fixedThreadPool = new ThreadPoolExecutor(
								ServerConfig.maxRunthreadSize, ServerConfig.maxRunthreadSize, 
								0, TimeUnit.MILLISECONDS,queue);
			
		}

	}

	public static int getMaximumPoolSize() {
		if (fixedThreadPool == null) {
			return 0;
		}
		return fixedThreadPool.getMaximumPoolSize();
	}

	public static int getPoolSize() {
		if (fixedThreadPool == null) {
			return 0;
		}
		return fixedThreadPool.getPoolSize();
	}

	public static int getActiveCount() {
		if (fixedThreadPool == null) {
			return 0;
		}
		return fixedThreadPool.getActiveCount();
	}

	public static int getQueueSize() {
		if (queue == null) {
			return 0;
		}
		return queue.size();
	}

	public static boolean addRunnable(Runnable runnable) {
		initPool();

		try {
			// When all threads are busy and the queue is full, the executor's default abort policy
			// throws RejectedExecutionException, which is caught below; with the defaults, the
			// 551st concurrent task is refused.
			fixedThreadPool.execute(runnable);
			return true;
		} catch (Exception e) {
			// 当线程池和阻塞队列都放不下的时候就会进入这里
			logger.info("q size:" + queue.size() + ",maxpoolsize:"
					+ fixedThreadPool.getMaximumPoolSize() + ",poolsize:"
					+ fixedThreadPool.getPoolSize() + ",taskcount:"
					+ fixedThreadPool.getTaskCount() + ",Activesize:"
					+ fixedThreadPool.getActiveCount());
			logger.error("ThreadPool:" + e.toString());
			return false;
		}
	}

	// 创建Runnable任务 只是测试使用
	private static Runnable createTask(final String servername,
			final String inJsString) {
		return new Runnable() {
			@Override
			public void run() {
				System.out.println("Runnable run...." + inJsString + ",q:"
						+ queue.size());
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("end run " + inJsString + ",poolsize:"
						+ fixedThreadPool.getPoolSize());
			}
		};

	}

	public static void main(String[] args) {
		// 500 two-second tasks fill the 50 threads and queue 450, then the loop prints pool
		// figures every second without ending.
		for (int i = 0; i < 500; i++) {
			addRunnable(createTask("num", "" + i));
		}
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("pools size:" + fixedThreadPool.getPoolSize()
					+ ",Active" + fixedThreadPool.getActiveCount());
		}
	}

}
