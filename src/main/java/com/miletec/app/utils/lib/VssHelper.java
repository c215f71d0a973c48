/*
 * Sends a JSON request as an AES-encrypted, Base64-encoded POST body and turns the JSON reply into
 * a result or an exception. invokeWebMethod serializes the body and passes it with the raw key to
 * _vssHttpPostRequest, which encrypts it, posts it and returns the reply text. invokeWebMethod
 * then parses that text and checks its rescode. Request and response sizes come back through a
 * Properties object and are copied into the result, and crypto or JSON failures reach callers as
 * IOException.
 */
package com.miletec.app.utils.lib;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VssHelper {
	private static final String TAG = VssHelper.class.getName();
	private static final boolean debug_trace = false;
	private static final boolean debug_security_trace = false;
	
	/**
	 * Wraps any cipher setup or encryption failure so invokeWebMethod can rethrow it as a single
	 * IOException.
	 */
	private static class EncodingFailException extends Exception {
		public EncodingFailException(Throwable e) {
			super(e);
		}
	}
	
	/**
	 * Carries the server's rescode and resdesc when a reply parses but rescode is not 0; toString
	 * gives, for code 5 and desc bad, Invoke error(retcode:5,desc:bad).
	 */
	public static class VssWebInvokeFailException extends Exception
	{
		private int retCode;
		private String retDesc;
		
		public VssWebInvokeFailException(int retCode,String retDesc)
		{
			super(retDesc);
			this.retCode=retCode;
			this.retDesc=retDesc;
		}

		@Override
		public String toString()
		{
			return String.format("Invoke error(retcode:%d,desc:%s)",retCode,retDesc);
		}
		public int getResCode(){ return retCode;}
		public String getResDesc(){ return retDesc;}
		public static int ERRCODE_REQUESTFORMATERROR=0x0102;
		public static int ERRCODE_UNKNOWNDOMAIN=0x0101;
		public static int ERRCODE_UNKNOWNERR=0x999;
	}
	
	public static JSONObject invokeWebMethod(final String url,final String secureKey,final JSONObject jobBody) throws IOException,VssWebInvokeFailException
    {
        // The key arrives as Base64 text; once decoded it must be 16, 24 or 32 bytes for AES,
        // otherwise encryption fails and surfaces as an IOException.
        return invokeWebMethod(
        		url,
        		Base64.decode(secureKey, Base64.DEFAULT),
        		jobBody);
    }
	
	public static JSONObject invokeWebMethod(final String url,final byte[] secureKey,final JSONObject jobBody) throws IOException,VssWebInvokeFailException
    {
        try {
            Properties oProp=new Properties();
            final String jostr=jobBody.toString();

            URL reqUrl=new URL(url);
            // oProp is filled with request_length and response_length; no input properties are
            // passed, so the default connect timeout applies.
            final String oResponseStr=_vssHttpPostRequest(reqUrl, secureKey, jostr, null, oProp);
            // A null reply becomes empty text, which JSONObject rejects with JSONException, so the
            // caller gets an IOException rather than a null result.
            JSONObject joRes= new JSONObject((oResponseStr == null) ? "" : oResponseStr);
        	joRes.put("request_length",oProp.get("request_length"));
        	joRes.put("response_length",oProp.get("response_length"));
            // Only rescode 0 counts as success; a missing rescode reads as -1 and is thrown like
            // any other code.
            if(joRes.optInt("rescode",-1)==0)
                return joRes;
            throw new VssWebInvokeFailException(joRes.optInt("rescode",-1),joRes.optString("resdesc","empty resdesc field"));

        }catch (IOException e) {
            throw e;
        }catch (JSONException | EncodingFailException e) {
            throw new IOException("en-decoding or format error",e);
        }
    }

	/**
	 * Formats the bytes from offset to the end as lowercase two-digit hex joined by single spaces,
	 * so {0x0a,0xff} at offset 0 gives 0a ff; an offset at or past the end gives empty text.
	 */
	private static String bytesToASCWithSp(byte[] b,int offset) {
		StringBuilder strBuilder=new StringBuilder();
		try {
	    for (int i = 0; i < b.length-offset; i++) {
	    	if(i!=0)
	    		strBuilder.append(" ");
	        strBuilder.append(String.format("%02x", b[i+offset]&0xff));
	    }
	    return strBuilder.toString();
		}finally{
			strBuilder.setLength(0);
		}
	}
	
	/**
	 * Connect timeout in milliseconds (10 seconds), used unless inProp carries a parseable
	 * socket.timeout; only the connect phase is bounded by it.
	 */
	private static final int TCP_CONNECTION_TIMEOUT=(10*1000);
	private static String _vssHttpPostRequest(URL url, byte[] secureKey,
			final String postRequestData, Properties inProp, Properties outProp)
			throws EncodingFailException, IOException {
		final byte[] encodedRequest;
		try {
			final Cipher cipher;
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secureKey,"AES"));
			final byte[] encrypted = cipher.doFinal(postRequestData.getBytes("UTF-8"));
			
			encodedRequest = Base64.encode(encrypted, Base64.NO_WRAP );
		} catch (InvalidKeyException e) {
			throw new EncodingFailException(e);
		} catch (IllegalBlockSizeException e) {
			throw new EncodingFailException(e);
		} catch (BadPaddingException e) {
			throw new EncodingFailException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncodingFailException(e);
		} catch (NoSuchPaddingException e) {
			throw new EncodingFailException(e);
		}

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        
        conn.setRequestMethod("POST");

        int soTimeOut=TCP_CONNECTION_TIMEOUT;
        
        if(inProp!=null){
            try{ soTimeOut=Integer.parseInt(inProp.getProperty("socket.timeout", Integer.toString(TCP_CONNECTION_TIMEOUT))); }catch (Exception e) {}
        }

        conn.setConnectTimeout(soTimeOut);
        conn.setDoInput(true);
        conn.setDoOutput(true);
    	conn.setRequestProperty("vmsg_ver", "1.1");
        conn.setRequestProperty("vmsg_body", "V1Level/text");

        if(outProp!=null){
	        int requestLen=0;
	        // request_length is the encoded body length plus the length of each request header
	        // name and value, with separators not counted; the two headers set here add 8+3 and
	        // 9+12, so a body of n bytes gives n+32.
	        requestLen+=encodedRequest.length;
            for (String lineKey : conn.getRequestProperties().keySet()) {
            	requestLen+=lineKey.length();
            	final String prop = conn.getRequestProperty(lineKey);
                if(prop!=null)
            		requestLen+=prop.length();
            }
            outProp.put("request_length",requestLen);
        }

        OutputStream orequestOutput=null;
        try{
            orequestOutput=conn.getOutputStream();
            
            orequestOutput.write(encodedRequest);

            orequestOutput.flush();
            // Closing on success and then nulling the reference keeps the finally block from
            // closing the stream a second time.
            orequestOutput.close();orequestOutput=null;
        }finally{
            if(orequestOutput!=null) 
            	try{orequestOutput.close();}catch (IOException e) {}
            orequestOutput=null;
        }
            
        if(outProp!=null){
        	// Reading getContentLength makes the connection fetch the response headers; it returns
        	// -1 when the server sends no length.
        	outProp.put("response_length",conn.getContentLength());
        }

        // Receive the response
        BufferedReader rd = null;StringBuilder responseBodyStr=null;

        try {
        	
	        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        responseBodyStr = new StringBuilder();
	        String responsePart;
	        
	        // Lines are rejoined with CRLF between them, so the reply's own line endings are
	        // normalized and a trailing newline is dropped.
	        for(int i=0;(responsePart = rd.readLine())!=null;i++) {
	            if(i!=0)
	            	responseBodyStr.append("\r\n");
	        	responseBodyStr.append(responsePart);
	        }

	        return responseBodyStr.toString();
        }finally{
        	if(rd!=null) try{rd.close(); }catch (IOException e) {}
        	if(responseBodyStr!=null) responseBodyStr.setLength(0);
        }
    }
}
