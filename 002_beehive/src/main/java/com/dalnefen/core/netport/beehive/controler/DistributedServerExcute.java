/*
 * Runs a batch of named services in parallel and waits for them. Callers register each service
 * with addExcuteServer under a unique result key, then call excuteServerList. That method submits
 * every task to ThreadPoolService and polls a finished-task counter until it reaches the batch
 * size or the timeout passes. It then hands the results, keyed by result key, to an
 * IDistributedCallback.
 */
package com.dalnefen.core.netport.beehive.controler;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IDistributedCallback;
import com.dalnefen.core.netport.beehive.controler.bean.ThreadPoolService;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行多个服务器。<br/>
 * 有限的线程数进行执行多个服务,如果超过线程数，则等待该任务执行完成
 * 
 */
public class DistributedServerExcute {

	public final static Logger logger = LoggerFactory.getLogger(DistributedServerExcute.class);
	/**
	 * 待执行服务
	 */
	private HashMap<String,String> serviceMap=new HashMap<String,String>();
	
	/**
	 * 服务返回的key<br/>
	 * key 新值<br/>
	 * value 调用的服务名<br/>
	 */
	private HashMap<String,String> resultkeyMap=new HashMap<String,String>();
	
	/**
	 * 服务返回的map<br/>
	 * key 新值<br/>
	 * value json值<br/>
	 */
	private HashMap<String,JSONObject> resultMap=new HashMap<String,JSONObject>();
	
	/**
	 * Each task increments this once whether it succeeded or not, so a failed task still lets the
	 * wait end; it is volatile so the waiting thread sees the updates.
	 */
	private volatile int runServerNum=0;
	
	/**
	 * 超时时间,默认为10分钟
	 */
	private long timeout=600000;
	/**
	 * Synchronized because ++ is a read-modify-write that tasks on different threads could
	 * otherwise interleave.
	 */
	public synchronized void setRunNum(){
		runServerNum++;
	}
	/**
	 * An empty service name is ignored and a reused result key throws code 901. The input is
	 * stored as a string, so later changes to injs do not affect the queued call.
	 */
	public void addExcuteServer(String serviceName,JSONObject injs,String resultGetKey) throws MyException{
		if(serviceName==null || serviceName.length()==0) return;
		if(resultkeyMap.get(resultGetKey)!=null) throw new MyException("901", "resultGetKey is not repetition");
		serviceMap.put(resultGetKey, injs.toString());
		resultkeyMap.put(resultGetKey, serviceName);
	}
	
	/**
	 * 执行所有的服务器
	 * 
	 * 阻塞执行，直到全部运行玩成功。
	 * 
	 * 如果阻塞时间超过10分钟，则放弃执行
	 * @param gathe 
	 * 					获取所以执行的结果
	 * @return
	 */
	public JSONObject excuteServerList(IDistributedCallback gathe){
		long starttime=System.currentTimeMillis();
		int thisServerNum=serviceMap.size();
		// With nothing registered, null is returned and the callback is not run.
		if(thisServerNum==0) return null;
		Object[] keyList= serviceMap.keySet().toArray();
		for(int i=0;i<keyList.length;i++){
			String keyServiceName=(String)keyList[i];
			String inJsString=serviceMap.get(keyServiceName);
			Runnable task=createTask(keyServiceName, inJsString);
			// A task the full pool refuses runs here, so it is neither lost nor waited for.
			if(!ThreadPoolService.addRunnable(task)) task.run();
		}
		boolean runTest=true;
		// Polls every 1 ms until every task has finished, timeout elapses (default 600000 ms,
		// i.e. 10 minutes) or the thread is interrupted. After that, whatever results exist so far
		// are passed on.
		while(runTest){
			if(runServerNum==thisServerNum) runTest=false;
			long endtime=System.currentTimeMillis();
			long waittime=(endtime-starttime);
			if(waittime>timeout || Thread.currentThread().isInterrupted()){
				runTest=false;
			}
			thissleep(1);
		}
		JSONObject outjs=null;
		// Without a callback only {"resultCode":0} is returned, and the collected results are not
		// passed on.
		if(gathe==null){
			outjs=new JSONObject();
			outjs.put("resultCode", 0);
		}else{
			// Tasks that end after a timeout wait until the callback has read the map.
			synchronized(resultMap){
				outjs=gathe.execute(resultMap);
			}
		}
		
		return outjs;
	}
	
	private Runnable createTask(final String keyServiceName, final String inJsString) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					// Looks up the service by result key; a failed call leaves no entry under that
					// key in resultMap.
					String serviceName=resultkeyMap.get(keyServiceName);
					JSONObject injs = new JSONObject(inJsString);
					JSONObject outJs=ActionAgent.execute(serviceName, injs);
					synchronized(resultMap){
						resultMap.put(keyServiceName, outJs);
					}
				} catch (Exception e) {
					logger.error(keyServiceName+" run error:"+e);
				}
				setRunNum();
			}
		};
	}
	
	
	/**
	 * An interrupt is kept on the thread, so the wait loop ends on it.
	 */
	public void thissleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}


	/**
	 * Builds two batches of five TestServer calls. injs is reused and overwritten, but each add
	 * stores a string, so dis gets v0 to v4 under TestServer_0 to TestServer_4 and dis2 gets v10
	 * to v14 under ser10 to ser14.
	 */
	public static void main(String[] args) throws MyException {
		///测试异步执行
		DistributedServerExcute dis=new DistributedServerExcute();		
		DistributedServerExcute dis2=new DistributedServerExcute();
		for(int i=0;i<5;i++){
			JSONObject injs=new JSONObject();
			injs.put("key", "v"+i);
			dis.addExcuteServer("TestServer", injs, "TestServer_"+i);
			injs.put("key", "v"+(10+i));
			dis2.addExcuteServer("TestServer", injs, "ser"+(10+i));
		}
		long begtime=System.currentTimeMillis();
		JSONObject rejs=dis.excuteServerList(new IDistributedCallback() {
			@Override
			public JSONObject execute(HashMap<String, JSONObject> resultMap) {
				// Returns null when no task stored a result, otherwise one object mapping each
				// result key to its output.
				if(resultMap.size()==0) return null;
				JSONObject oujs=new JSONObject();
				Object[] keyArray= resultMap.keySet().toArray();
				for(int i=0;i<keyArray.length;i++){
					String serviceName=(String)keyArray[i];
					oujs.put(serviceName, resultMap.get(serviceName));
				}
				return oujs;
			}
		});
		JSONObject oujs2=dis2.excuteServerList(new IDistributedCallback() {
			@Override
			public JSONObject execute(HashMap<String, JSONObject> resultMap) {
				if(resultMap.size()==0) return null;
				JSONObject oujs=new JSONObject();
				Object[] keyArray= resultMap.keySet().toArray();
				for(int i=0;i<keyArray.length;i++){
					String serviceName=(String)keyArray[i];
					oujs.put(serviceName, resultMap.get(serviceName));
				}
				return oujs;
			}
		});
		
		System.out.println("time:"+(System.currentTimeMillis()-begtime));
		System.out.println(rejs+"\n");
		System.out.println(oujs2+"\n");
	}

}
