/*
 * Overwrites clientInfoNotice.properties in the project root with one line for each entry of the
 * request's clientInfoList, keyed by that entry's subsystemCode.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  设置客户端的信息
 */
public class Sys_setClientInfo extends BaseWorker {

    public Sys_setClientInfo(){}
	
    @Override
    public void impExecute(DataCar car) throws MyException
    {
        JSONArray clientInfoList = car.getIn().optJSONArray("clientInfoList");
        if(clientInfoList == null)
        {
            // A missing or non-array clientInfoList stops the call with code "501" before the file
            // is touched.
            throw new MyException("501","clientInfoList is null");
        }
        JSONObject row;
        String key;
        String pstr = "";
        for (int i = 0, l = clientInfoList.length();i < l; i++)
        {
            row = clientInfoList.optJSONObject(i);
            key = row.optString("subsystemCode");
            // Example: {"subsystemCode":"A1","v":2} becomes the line
            // A1={"subsystemCode":"A1","v":2}. An entry without subsystemCode gets an empty key,
            // and an empty array writes an empty string.
            pstr += key+"="+row.toString()+"\n";
        }
        //覆盖写入文件
        String path = FileLoader.getProjectRootDir();
        String filePath = path+"/clientInfoNotice.properties";
        FileLoader.writeForCover(pstr, filePath);
    }
}
