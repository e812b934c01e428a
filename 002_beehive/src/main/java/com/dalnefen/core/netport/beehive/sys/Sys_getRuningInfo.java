/*
 * Gathers a live status snapshot: the subsystem code, memory use from a fresh PhysicalMemory, the
 * ThreadPoolService pool figures, and the hourly request and error counters kept in
 * StatisticsTools. Each group is put onto the car under fixed keys, and the statistics are nested
 * in two JSON objects.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.PhysicalMemory;
import com.dalnefen.core.netport.beehive.controler.bean.ServerConfig;
import com.dalnefen.core.netport.beehive.controler.bean.ThreadPoolService;
import com.dalnefen.core.netport.beehive.log.StatisticsTools;

import org.json.JSONObject;

/**
 * 获取服务器的信息
 */
public class Sys_getRuningInfo extends BaseWorker {
	
	public Sys_getRuningInfo() {}
	
    @Override
    public void impExecute(DataCar car) throws MyException
    {
        //系统编码
        car.put("subsystemCode", ServerConfig.subsystemCode);
        //已使用内存容量
        PhysicalMemory memory = new PhysicalMemory();

        car.put("usedMemory", memory.getUsedMemorySize());
        car.put("maxMemorySize", memory.getMaxMemorySize());

        //最大线程池容量
        car.put("maximumPoolSize", ThreadPoolService.getMaximumPoolSize());
        //线程池中的线程数量
        car.put("poolSize", ThreadPoolService.getPoolSize());
        //线程池中正在执行任务的线程数量
        car.put("activeCount", ThreadPoolService.getActiveCount());
        // Number of tasks waiting in the pool's queue, reported next to the active thread count.
        car.put("queueSize", ThreadPoolService.getQueueSize());

        // These objects are filled inside the lock but put onto the car after it, so the locked
        // section holds only plain field reads.
        JSONObject hourRequest = new JSONObject();
        JSONObject lastErrorInfo = new JSONObject();
        // Read under the lock that StatisticsTools updates them with, so the figures belong together.
        synchronized (StatisticsTools.class) {
            hourRequest.put("thisHour", StatisticsTools.thisHour);
            hourRequest.put("thisNumber", StatisticsTools.thisNumber);
            hourRequest.put("thisErrorNumber", StatisticsTools.thisErrorNumber);

            hourRequest.put("frontHour", StatisticsTools.frontHour);
            hourRequest.put("frontNumber", StatisticsTools.frontNumber);
            hourRequest.put("frontErrorNumber", StatisticsTools.frontErrorNumber);

            lastErrorInfo.put("errorCode", StatisticsTools.errorCode);
            lastErrorInfo.put("serviceName", StatisticsTools.lastErrorServiceName);
            lastErrorInfo.put("errorMessage", StatisticsTools.errorMessage);
            lastErrorInfo.put("serviceTime", StatisticsTools.errorServiceTime);
        }

        car.put("hourRequest", hourRequest);
        car.put("lastErrorInfo", lastErrorInfo);
    }
}
