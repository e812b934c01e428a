/*
 * Answers a connectivity check: it reads nothing from the request and always sets code "0" with
 * message "ok" on the car.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

/**
 *  net connection test
 */
public class NetTest extends BaseWorker {
	
	public NetTest() {}
	
    @Override
    public void impExecute(DataCar car) throws MyException,Exception
    {
        car.setCode("0");
        car.setMessage("ok");
    }
}
