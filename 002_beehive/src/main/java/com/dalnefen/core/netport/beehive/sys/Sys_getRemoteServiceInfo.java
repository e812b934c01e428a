/*
 * Reports the remote service registry held in RemoteServiceConfig's static maps. Each key of
 * zkServiceMap is copied with its value into servicejs, and with its state from zkCompataStateMap
 * into flagjs. The sizes of both maps are added too, so a reader can spot keys present in only one
 * map.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.RemoteServiceConfig;

import org.json.JSONObject;

/**
 *  get remote service info
 */
public class Sys_getRemoteServiceInfo extends BaseWorker {
	
    public Sys_getRemoteServiceInfo(){}
	
    @Override
    public void impExecute(DataCar car) throws MyException,Exception
    {
        JSONObject servicejs = new JSONObject();
        JSONObject flagjs = new JSONObject();
        if(RemoteServiceConfig.zkServiceMap.size() > 0)
        {
            Object[] keys = RemoteServiceConfig.zkServiceMap.keySet().toArray();
            for(int i = 0 ,l = keys.length;i < l;i++)
            {
                String key = (String)keys[i];
                servicejs.put(key, RemoteServiceConfig.zkServiceMap.get(key));
                Object f = RemoteServiceConfig.zkCompataStateMap.get(key);
                if(f == null)
                {
                    // A key with no state entry, or a null one, is reported as the string "nul",
                    // so flagjs still lists every service key.
                    f = "nul";
                }
                flagjs.put(key, f);
            }
        }
        car.put("servicejs", servicejs);
        car.put("flagjs", flagjs);
        car.put("zkServiceMapsize", RemoteServiceConfig.zkServiceMap.size());
        car.put("zkCompataStateMapsize", RemoteServiceConfig.zkCompataStateMap.size());
    }
}
