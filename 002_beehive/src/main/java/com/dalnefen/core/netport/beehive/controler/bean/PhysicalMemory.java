/*
 * Heap bytes: used is allocated minus free; max is the most the heap may grow to.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

/**
 * JVM 堆内存使用情况
 */
public class PhysicalMemory {

	public long getUsedMemorySize() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}

	public long getMaxMemorySize() {
		return Runtime.getRuntime().maxMemory();
	}
}
