/*
 * Sends a form-encoded POST to a given address and wraps every outcome in one JSON envelope. On
 * HTTP 200 the envelope has "status" 0 and the response body, parsed as a JSON object, under
 * "result". On any other status code or any exception it has "status" 1 and an error text under
 * "result", so callers must check the status before reading "result" as an object.
 */
package net.welberia.dianhuatv.http;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

	public static final String URL_LOGIN="http://i.tvcourse.example/tvlogin";
	public static final String URL_REGISTER="http://i.tvcourse.example/reg";
	public static final String URL_GET_COURSE="http://i.tvcourse.example/tvfolder";
	public static final String URL_GET_PLAY_URL="http://i.tvcourse.example/course";
	public static final String URL_CHECK_UPDATE="http://i.tvcourse.example/update";
    public static final String URL_COURSE_FREE = "http://i.tvcourse.example/tvfree";
    public static final String URL_STUDY_LOG = "http://i.tvcourse.example/studylog";
    
	/**
	 * Does not throw: network errors, non-200 codes and bodies that are not JSON objects all end
	 * as status 1. It blocks while the request runs.
	 */
	public static JSONObject doHttpPost(ArrayList<NameValuePair> pairs,String url){
		JSONObject jResult=new JSONObject();  
		try{
			HttpPost httpRequest =new HttpPost(url);
			httpRequest.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			// A new client is built for each call, and its connection manager is shut down once
			// the response has been read.
			HttpClient httpclient=new DefaultHttpClient();
			HttpResponse httpResponse=httpclient.execute(httpRequest);			
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){				
				jResult.put("status", 0);
				// If the body is not a JSON object, the constructor throws JSONException, and the
				// catch below overwrites "status" with 1, because put replaces an existing key.
				jResult.put("result", new JSONObject((EntityUtils.toString(httpResponse.getEntity()))));
			}else{
				jResult.put("status", 1);
				jResult.put("result", "Error Response: "+httpResponse.getStatusLine().toString());					
			}
			httpclient.getConnectionManager().shutdown();
		}catch(Exception e){
			try {
				jResult.put("status", 1);
				// Some exceptions carry no message, so their toString is used to keep "result"
				// non-null.
				jResult.put("result", e.getMessage() != null ? e.getMessage() : e.toString());
			} catch (JSONException je) {
				je.printStackTrace();
			}				
		}
		return jResult;
	}
}
