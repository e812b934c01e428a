/*
 * Overwrites dbConfigNotice.properties in the project root with one line for each entry of the
 * request's databaseConfigList, keyed by that entry's callName.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  设置数据库的配置信息
 */
public class Sys_setDatabaseConfig extends BaseWorker {

    public Sys_setDatabaseConfig(){}
	
    @Override
    public void impExecute(DataCar car) throws MyException
    {
        JSONArray databaseConfigList = car.getIn().optJSONArray("databaseConfigList");
        if(databaseConfigList == null)
        {
            // Stops with code "501" when databaseConfigList is absent or not an array, leaving the
            // existing file unchanged.
            throw new MyException("501","databaseConfigList is null");
        }
        JSONObject row;
        String key;
        String pstr = "";
        for (int i = 0, l = databaseConfigList.length();i < l; i++)
        {
            row = databaseConfigList.optJSONObject(i);
            key = row.optString("callName");
            // Each line is callName=entry JSON, for example main={"callName":"main",...}.
            // Duplicate callNames produce repeated keys in the file, and an empty list writes an
            // empty string.
            pstr += key+"="+row.toString()+"\n";
        }
        //覆盖写入文件
        String path = FileLoader.getProjectRootDir();
        String filePath = path+"/dbConfigNotice.properties";
        FileLoader.writeForCover(pstr, filePath);
    }
}
