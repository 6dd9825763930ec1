/*
 * Sends a JSON body as an HTTP POST to a fixed base address plus a caller-supplied path, with each
 * call running on its own new thread, and reports the outcome to the caller's Handler as a
 * Message. On status 200 the reply text goes through deliver, which sets the field read by
 * getResponse() and then dispatches the message with the caller's what code. Any other status, and
 * any exception, sends a message that carries no reply. The status and the last reply are instance
 * fields shared by every request made through the same object, so overlapping requests overwrite
 * each other's values.
 */
package com.veltera.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MyHttpPost {
	private static final int SO_TIMEOUT = 10 * 1000; // 读取响应的超时时间
	private static final int REQUEST_TIMEOUT = 10 * 1000; // 设置请求超时10秒钟
	private String mDataFromServer;
	private int mErrorCode;
	private List<NameValuePair> mPostData;	
	private int mType;	
	public static final int TYPE_GET_STORE_LIST = 0;
	
	public static final int GET_STORE_LIST_OK = 1;
	public static final int GET_STORE_LIST_ERROR = 0;		
	
	


	
	
	/**
	 * Each request gets a fresh client whose connect and read timeouts are both 10 seconds. A
	 * timeout is thrown as an exception and ends up in the request's catch path.
	 */
	public HttpClient getHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        return client;
	}
	
	public String getResponse() {
		return mDataFromServer;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Callers must keep the what codes apart. On success the handler sees messageWhat, on a
	 * non-200 status it sees the status itself (for example 404), and on an exception it sees
	 * GET_STORE_LIST_ERROR, which is 0.
	 */
	public void postData(String url, final JSONObject objpost, final Handler handler, final int messageWhat) {
		// url is appended as is, and the base has no trailing slash, so url must bring its own
		// leading slash.
		final String lastUrl = "https://api.example" + url;			
		Thread thread = new Thread(new Runnable() {      
            public void run() { 
                try {                	
                	HttpClient client = getHttpClient(); 
                    HttpPost request = new HttpPost(lastUrl);
                    request.setHeader("Content-Type","application/json;charset=utf-8");                    
                    // The body is the JSON object's string form encoded as UTF-8, which matches
                    // the charset declared in the header.
                    request.setEntity(new StringEntity(objpost.toString(),"utf-8"));                 
                    HttpResponse response = client.execute(request); 
                    // Written on the worker thread, so getErrorCode() reflects this request only
                    // until another request through the same object gets its response.
                    mErrorCode = response.getStatusLine().getStatusCode();            
                                       
                    if (mErrorCode == HttpStatus.SC_OK) {                        
                    	// EntityUtils reads the whole response body into memory as one string.
                    	String reply = EntityUtils.toString(response.getEntity());
                    	Log.e("get data from server ok:", reply);                    	                        
                		// 发消息                        
                        Message message = new Message();  	            				
                		message.what = messageWhat;	                				                		
                		deliver(handler, message, reply);                        	                					                							                                
                    } else {
                    	Message message = new Message();  	            				
                		message.what = mErrorCode;	                				                		
                		// sendMessage leaves mDataFromServer untouched, so getResponse() still
                		// returns the previous reply, or null if none has arrived yet.
                		handler.sendMessage(message);
                    }                                                
                    // Releases the client's connections after either status branch.
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {                
                    e.printStackTrace();
                    // Any exception, including a timeout or a failed body read, reaches the
                    // handler as what 0 with no reply.
                    handler.sendEmptyMessage(GET_STORE_LIST_ERROR);
                }          
            }          
        });          
        thread.start();		
	}
	
	/**
	 * Same flow as postData, but the caller's int travels in the message's Bundle under the key
	 * "int". Every failure, whether a non-200 status or an exception, arrives as what -1.
	 */
	public void postDataWithInt(String url, final JSONObject objpost, final Handler handler, final int messageWhat, final int data) {
		final String lastUrl = "https://api.example" + url;			
		Thread thread = new Thread(new Runnable() {      
            public void run() { 
                try {                	
                	HttpClient client = getHttpClient(); 
                    HttpPost request = new HttpPost(lastUrl);
                    request.setHeader("Content-Type","application/json;charset=utf-8");
                    request.setEntity(new StringEntity(objpost.toString(),"utf-8"));
                 
                    HttpResponse response = client.execute(request); 
                    mErrorCode = response.getStatusLine().getStatusCode();            
                                       
                    if (mErrorCode == HttpStatus.SC_OK) {                        
                    	String reply = EntityUtils.toString(response.getEntity());
                    	Log.e("get data from server ok:", reply);                    	                        
	                    // 发消息                        
                        Message message = new Message();  	            				
                		message.what = messageWhat;
                		Bundle bundle=new Bundle();
                		bundle.putInt("int", data);
                		message.setData(bundle);
                		deliver(handler, message, reply);
                    } else {
                    	Message message = new Message();  	            				
                		message.what = -1;	                				                		
                		handler.sendMessage(message);
                    }                                                
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {                
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }          
            }          
        });          
        thread.start();		
	}

	/** The reply becomes getResponse() on the handler's thread, just before its message is handled. */
	private void deliver(final Handler handler, final Message message, final String reply) {
		// Assigning the field and calling dispatchMessage inside one posted runnable runs both in
		// a single turn of the handler's looper. Another request's reply therefore cannot be
		// stored between this assignment and this message's handling.
		handler.post(new Runnable() {
			public void run() {
				mDataFromServer = reply;
				handler.dispatchMessage(message);
			}
		});
	}
}
