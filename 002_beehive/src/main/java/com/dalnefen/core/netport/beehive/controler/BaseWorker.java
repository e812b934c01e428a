/*
 * Base for services that place their own logic, impExecute, between two lists of other actions run
 * on the same car through ActionAgent. The lists come from the beforeAction and afterAction
 * properties. fixedServerName is read by SpringBeanHelper to register the bean under another name.
 */
package com.dalnefen.core.netport.beehive.controler;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IModel;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟过滤器,处理过滤器业务逻辑
 * 
 */
public abstract class BaseWorker implements IModel {
	public static Logger logger = LoggerFactory.getLogger(BaseWorker.class);
	
	public String beforeAction=null;
	public String afterAction=null;
	public String fixedServerName=null;
	
	/**
	 * 1,调用前置过滤器
	 * 2,执行本过滤器业务逻辑
	 * 3,调用后置过滤器
	 * 
	 * 	
	 * 从in获取参数，将结果放置到out中 （业务逻辑执行前）
	 * @param car
	 * @throws MyException
	 * @throws Exception
	 */
	@Override
	public void execute(DataCar car) throws MyException, Exception {
		// A car whose isnext flag is false skips this service, its filters included.
		if(!car.isnext) return;
		executebeforeAction(car);
		impExecute(car);
		executeafterAction(car);
	}
	
	/**
	 * 本过滤器业务逻辑
	 * @param car
	 * @throws MyException
	 * @throws Exception
	 */
	public abstract void impExecute(DataCar car) throws MyException, Exception;
	
	
	/**
	 * 执行前置过滤器
	 * @param car
	 * @throws JSONException
	 * @throws MyException
	 */
	private void executebeforeAction(DataCar car) throws JSONException, MyException {
		if (this.beforeAction != null && this.beforeAction.length() > 0) {
			executeFilterAction(this.beforeAction, car);
		}
	}
	
	/**
	 * 执行后置过滤器
	 * @param car
	 * @throws JSONException
	 * @throws MyException
	 */
	private void executeafterAction(DataCar car) throws JSONException, MyException {
		if (this.afterAction != null && this.afterAction.length() > 0) {
			executeFilterAction(this.afterAction, car);
		}
	}
	
	/**
	 * 执行前置,后置过滤器  
	 * @param configString
	 * 					服务名称
	 * @param car
	 * 					中间结果集car
	 */
	private void executeFilterAction(String configString,DataCar car){
		String thisactionName = car.getAction();
		// Names are comma-separated, each optionally followed by "=1" for async: with
		// "audit,notify=1", audit runs on this car and notify gets a string snapshot of the car's
		// in JSON through the pool.
		String[] actionarray = configString.split(",");
		for (int i = 0; i < actionarray.length; i++) {
			String servicetemp = actionarray[i];
			String[] serviceobj = servicetemp.split("=");
			String serviceName = serviceobj[0];
			// A filter named like the current action is skipped so the service cannot call itself;
			// executAction stores each filter name as the car's action, so this compares against
			// whatever name the car holds now.
			if(thisactionName.equals(serviceName)){
				logger.warn("FilterAction is same name for this serviceName:"+serviceName);
			}else{
				if(serviceobj.length>1 && serviceobj[1].equalsIgnoreCase("1")){
					ActionAgent.executeAsynServer(serviceName, car.getIn());
				}else {
					// executAction catches its own exceptions into the car's result fields, so a
					// failing filter does not stop the next filter or impExecute.
					ActionAgent.executAction(serviceName, car);
				}
			}
		}
	}

	public String getBeforeAction() {
		return beforeAction;
	}

	public void setBeforeAction(String beforeAction) {
		this.beforeAction = beforeAction;
	}

	public String getAfterAction() {
		return afterAction;
	}

	public void setAfterAction(String afterAction) {
		this.afterAction = afterAction;
	}

	public String getFixedServerName() {
		return fixedServerName;
	}

	public void setFixedServerName(String fixedServerName) {
		this.fixedServerName = fixedServerName;
	}

	
	
}
