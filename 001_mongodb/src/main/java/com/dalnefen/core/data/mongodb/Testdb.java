/*
 * Connects to one MongoDB server with fixed credentials and pool options, prints the pool size and
 * wait time read back from the client, inserts one document into a collection and prints every
 * document it holds.
 */
package com.dalnefen.core.data.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Arrays;

import org.bson.Document;

@SuppressWarnings("deprecation")
public class Testdb {
	
	   public static void main( String args[] ){

	    	 // The host comes from the mongo.host system property, with a fixed fallback; the port
	    	 // is always 27017.
	    	 ServerAddress server = new ServerAddress(System.getProperty("mongo.host", "10.10.50.15"), 27017);
	    	    // 创建MongoCredential 对象
	    	    MongoCredential credential = MongoCredential.createCredential("beehive", "beehive", "<password>"
	    	        .toCharArray());
	    	 	// 连接池设置		
	    		MongoClientOptions.Builder build = new MongoClientOptions.Builder();
	    		build.connectionsPerHost(50); // 与目标数据库能够建立的最大connection数量为50
	    		// 如果当前所有的connection都在使用中，则每个connection上可以有50个线程排队等待
	    		build.threadsAllowedToBlockForConnectionMultiplier(50); 
	    		build.connectTimeout(1*60*1000); // 一分钟
	    		build.maxWaitTime(1000 * 60 * 2);
	    		MongoClientOptions options = build.build();
	    	 	MongoClient mongoClient = new MongoClient(server, Arrays.asList(credential), options);

	         // Reads back the configured options, so the expected output is conn:50 and
	         // max:120000.
	         int conn = mongoClient.getMongoOptions().getConnectionsPerHost();
	         int max = mongoClient.getMongoClientOptions().getMaxWaitTime();
	         System.out.println("conn:"+conn);
	         System.out.println("max:"+max);
	         // 连接到数据库
	         MongoDatabase database = mongoClient.getDatabase("beehive");  
	         MongoCollection<Document> table = database.getCollection("users");
	         // The loop runs once, inserting {userName: "u0", age: 0}; each run of the program
	         // adds another such document.
	         for(int i=0;i<1;i++){
	 	          // 创建文档
	 	          Document doc = new Document();
	 	          doc.put("userName", "u"+i);
	 	          doc.put("age", i);
	 	          table.insertOne(doc);
	           }
	         FindIterable<Document> rows = table.find();
	         BasicDBObject user = new BasicDBObject();
	         user.put("test_col_name", "111");
	         rows = table.find();
	         for(Document document : rows){  
	        	     System.out.println(document.toString());  	         }
	         // Closes the client together with its connection pool.
	         mongoClient.close();
	      
	   }
}
