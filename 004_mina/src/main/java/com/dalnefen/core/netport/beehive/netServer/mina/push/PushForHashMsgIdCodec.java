/*
 * Pushes a DataCar's response to a client that is already connected. It finds the session by the
 * clientIp input, in the UDP or the TCP map of ClientSessionInfo depending on serverType. The
 * message written is a JSON object holding the response text and the session's clientCode and
 * password attributes. These are the fields HashMsgIdEncoder reads.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.push;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.netServer.mina.server.ClientSessionInfo;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

public class PushForHashMsgIdCodec extends BaseWorker {
	
	public String serverType = "udp";

	@Override
	public void impExecute(DataCar car) throws MyException, Exception {
		
		String clientIp = car.getInString("clientIp");
		// clientIp is taken out of the input even when it is empty and the call then fails.
		car.getIn().remove("clientIp");
		if(clientIp.length()==0){
			throw new MyException("601", "clientIp is null");
		}
		
		IoSession session = null;
		// Only the exact value "udp" selects the UDP map; any other value uses the TCP map.
		if("udp".equals(this.serverType)){
			session = ClientSessionInfo.udpSessionMap.get(clientIp);
		}else{
			session = ClientSessionInfo.tcpSessionMap.get(clientIp);
		}

		if(session==null){
			throw new MyException("602", "session is null,clientIp:"+clientIp);
		}
		
		
		
		String resultmsg = car.getResponsjs().toString();

		// org.json drops a key whose value is null. A missing attribute therefore reaches the
		// encoder as an empty string, not null.
		String clientCode = (String)session.getAttribute("clientCode");
		String password = (String)session.getAttribute("password");
		JSONObject pushjs = new JSONObject();
		pushjs.put("resultMsg", resultmsg);
		pushjs.put("clientCode", clientCode);
		pushjs.put("password", password);
		// No msgId is set, so the encoder fills the id field with zero characters.
		session.write(pushjs);
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

}
