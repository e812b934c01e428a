/*
 * Starts the server by initialising logging, then loading the Spring context from
 * spring/minaServer-config.xml.
 */
package com.dalnefen.core.netport.beehive.netServer.mina;

import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.log.LogInit;

public class MainStart {
	public static void main(String[] args) {
		LogInit.init(null);
		SpringBeanHelper.init("spring/minaServer-config.xml");

	}
}
