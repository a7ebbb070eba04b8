package com.prosyst.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the thread pool service that the driver looks up: runs each job on a
 * pooled thread that carries the job's name while it runs.
 */
public class ThreadPoolManager{
	
	private ExecutorService pool = Executors.newCachedThreadPool();
	
	public void execute(final Runnable job, final String name){
		this.pool.execute(new Runnable(){
			public void run(){
				Thread.currentThread().setName(name);
				job.run();
			}
		});
	}
}
