/*
 * Contract for a service: it reads its input from the DataCar and writes results back into it.
 */
package com.dalnefen.core.netport.beehive.controler.baseinterface;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

/**
 * 服务（过滤器）接口
 */
public interface IModel {
	public void execute(DataCar car) throws MyException, Exception;
}
