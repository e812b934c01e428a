/*
 * Runs a named service against a DataCar, either as a local Spring bean implementing IModel or,
 * when no local bean exists, by forwarding the request to a remote server described by
 * RemoteServiceConfig. executAction is the core path: it resolves the action name, refuses
 * repeats, runs the service and turns any exception into resultCode and resultMessage on the car.
 * It then applies a configured message and adds the action to the car's path. execute wraps a new
 * car around plain JSON input, and the async methods hand that call to ThreadPoolService.
 */
package com.dalnefen.core.netport.beehive.controler;

import com.dalnefen.core.netport.beehive.baseUtil.JsonTools;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IModel;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.RemoteServiceConfig;
import com.dalnefen.core.netport.beehive.controler.bean.ThreadPoolService;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调度器，执行服务。
 * 
 */
public class ActionAgent {

	public static Logger logger = LoggerFactory.getLogger(ActionAgent.class);
	/**
	 * Bean id of the client used to forward requests; when it is absent, the id with "_" and the
	 * remote serverType appended is tried.
	 */
	public static String remoteRequestServer="remoteRequestServer";
	/**
	 * Messages keyed "action.code", for example "login.2005", read by setResultMessage after each
	 * action.
	 */
	public static ConcurrentHashMap<String, String> resultMessageMap=new ConcurrentHashMap<String, String>();
    public static int localaddouttime=2000;
	public static int remotelocalNum=2;
	/**
	 * 执行过滤器，执行actionPath元素，调用spring定义相应的过滤器
	 * @param serviceName
	 * 							如果此值为null，这从car的Action中获取
	 * @param car
	 * 							参数及请求状态
	 */
	public static void executAction(String serviceName,DataCar car){
		// A given serviceName overwrites the car's action, so later reads of car.getAction() see
		// this name.
		String action = serviceName;
		if(action==null){
			action = car.getAction();
		}else{
			car.setAction(action);
		}
		long starttime=System.currentTimeMillis();
		long runtime=0;
		try {
			if(car.isRepeatedlyexecute(action)){
				throw new MyException("2010","system route error:"+action+" Repeatedly executed ");
			}
			// A present isRemote header means the request was already forwarded once, so a missing
			// local bean ends in error 2015 instead of being forwarded again.
			String isRemote=car.getHead().optString("isRemote",null);
			
			IModel filterServer=(IModel) SpringBeanHelper.getBean(action);
			if(filterServer==null && isRemote==null){
				JSONObject remoteConfig=RemoteServiceConfig.getRemoteService(action);
				if(remoteConfig==null)throw new MyException("2005","system not find the service "+action);
				//获得request服务
				IclientRequest clientReq = (IclientRequest)SpringBeanHelper.getBean(remoteRequestServer);
				if(clientReq==null){
					clientReq = (IclientRequest)SpringBeanHelper.getBean(remoteRequestServer+"_"+remoteConfig.optString("serverType"));
				}
				if(clientReq==null) throw new MyException("2006","system not find the remote Request service: "+remoteRequestServer);
				// Set before sending, so the receiving side treats the request as already
				// forwarded, and removed once the answer is back, so a later action on this car
				// can still be forwarded.
				car.getHead().put("isRemote", "yes");
				JSONObject outjs=clientReq.execute(remoteConfig.optString("toServerIp"), remoteConfig.optInt("toServerPort"), remoteConfig.optString("toServiceName"), remoteConfig.optString("serverType"), car.getRequestJs());
				car.getHead().remove("isRemote");
				runtime=System.currentTimeMillis()-starttime;
				// On a network error the recorded run time is the full timeout rather than the
				// measured time (timeOutSecond 30 gives 30000 ms), and the failure is reported as
				// code -1000.
				if(outjs.optString("netError","").length()!=0){
					long newruntime=RemoteServiceConfig.timeOutSecond*1000;
					RemoteServiceConfig.setRunTime(remoteConfig, newruntime);
					throw new MyException("-1000",outjs.optString("netError", "")+"\t"+action);
				}else{
					RemoteServiceConfig.setRunTime(remoteConfig, runtime);
				}
				///每个过滤器都有out值
				car.setOut(outjs.optJSONObject("body"));
				///合集session
				JSONObject sjs = car.getSession();
				// Session values returned by the remote side are merged into the car's session
				// rather than replacing it.
				JSONObject newjs=outjs.optJSONObject("session");
				if(newjs!=null){
					JsonTools.addjson(sjs, newjs);
				}
			}else{
				if(filterServer==null) throw new MyException("2015","system not find the service "+action);
				filterServer.execute(car);
			}
			// Run time is only measured on the remote path, so local runs log 0 here.
			if(logger.isDebugEnabled()){
				logger.debug("Info|"+action+"|"+runtime+"|"+car.getCode());
			}
		} catch(MyException e){
			String code= e.getCode();
			String message=e.getMessage();
			//定义业务逻辑不做处理，走异常捕获
			if("0".equals(e.getCode())){
				message=MyException.getErrorMsg(e);
				code="2001";
			}
			car.put("resultCode", code);
			car.put("resultMessage", message);
			long endtime=System.currentTimeMillis();
			if(logger.isDebugEnabled()){
				logger.debug("ERROR|"+action+"|"+(endtime-starttime)+"|"+code+"|"+"["+message+"]");
			}
		} catch (Exception e) {
			car.put("resultCode", "2000");
			car.put("resultMessage", MyException.getErrorMsg(e));
			long endtime=System.currentTimeMillis();
			logger.error("ERROR|"+action+"|"+(endtime-starttime)+"|"+car.getCode()+"|"+"["+MyException.getErrorMsg(e)+"]");
		}
		// Both steps run whether or not the action failed, so a failed action is still added to
		// the car's path.
		setResultMessage(action,car);
		car.addActionpath(action);
	}
	
	/**
	 * 通过集合配置文件设置结果返回值
	 * 
	 * @param action
	 * @param car
	 */
	private static void setResultMessage(String action,DataCar car) {
		// A car with no code gets "0", so the key becomes e.g. "pay.0"; a missing or empty entry
		// leaves the message unchanged.
		String code=car.getCode();
		if(code==null){
			code="0";
			car.setCode(code);
		}
		String key=action+"."+code;
		String msg=resultMessageMap.get(key);
		if(msg!=null && msg.length()>0){
			car.setMessage(msg);
		}
	}
	/**
	 * 直接执行action代码
	 * 
	 * @param actionname
	 * @param injs
	 * @return
	 */
	
    public static JSONObject execute(String actionname,JSONObject injs){
    	// Each call uses its own new car, and the output comes back as a reparsed copy, or an
    	// empty object when the action set none.
    	DataCar car=new DataCar();
    	car.setIn(injs);
    	car.setAction(actionname);
    	executAction(actionname,car);
    	JSONObject outjs=car.getOut();
    	if(outjs==null) return new JSONObject();
		return new JSONObject(outjs.toString());
    }
    
    /**
	 * 异步服务器。<br/>
	 * 有限的线程数进行执行多个服务
     * @param servername
     * @param in
     */
    public static void executeAsynServer(String servername,JSONObject in){
    	// Runs on the calling thread when the pool refuses the task or either argument is null.
    	if (!addAsyncServer(servername, in)) {
    		execute(servername, in);
    	}
    }
    
	/**
	 * 异步服务器。<br/>
	 * 有限的线程数进行执行多个服务
	 *
	 * @param servername
	 * 					服务名称
	 * @param injs
	 * 					传入的参数
	 * @return
	 */
	public static boolean addAsyncServer(String servername, JSONObject injs) {
		if (injs != null && servername != null) {
			return ThreadPoolService.addRunnable(createTask(servername, injs.toString()));
		}
		return false;
	}

	/**
	 * The input travels as a string and is parsed again on the worker thread, so later changes to
	 * the caller's object do not reach the task; failures are only logged.
	 */
	private static Runnable createTask(final String servername, final String inJsString) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject injs = new JSONObject(inJsString);
					execute(servername, injs);
				} catch (Exception e) {
					logger.error(servername+" run error:"+e);
				}
			}
		};
	}
}
