package com.miletec.cruzplus.web;

import android.util.Log;

import com.miletec.cruzplus.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CruzPlus Admin Server의 WebService 호출을 위한 편의성 라이브러리.<br>
 * - 다수의 컨텐츠를 파라미터로 전달할 수 있도록 Multi Part Event 편의성을 제공한다.<br>
 * - JSON 라이브러리를 사용한 파라미터 처리 편의성을 제공한다.<br>
 * - 발송된 파라미터와 리턴 파라미터의 정상동작 여부 검증 기능을 제공한다.<br>
 * - 리다이렉션 발생시 인식처리를 위한 편의성을 제공한다.<br>
 */
public class CZWebMethod {
	/**
	 * Logging tag is the runtime class name, so a subclass logs under its own name.
	 */
	private String TAG = this.getClass().getName();

	/**
	 * trace log를 발생시킬것인지 결정. true로 설정하면, 각 업무요청 처리시 write된다.
	 */
	public static boolean _traceLog = false; // 기본값은 출력하지 않음.

	/**
	 * Web Method 호출시 예외발생 (호출 도중, 또는 호출결과 내에 ERROR가 발생된 경우)
	 */
	public static class InvokeFailException extends Exception {

		private static final long serialVersionUID = -3684179326218769650L;

		private int _errCode;
		private String _errMsg;

		/**
		 * I/O Error 발생
		 */
		public static final int ERR_IOEXCEPTION = 97;

		/**
		 * 접속 서버를 찾을 수 없음.
		 */
		public static final int ERR_UNKNOWNHOST = 98;

		/**
		 * Server 인증 실패
		 */
		public static final int ERR_INVALID_SESSION = 5;

		/**
		 * 미지원 서비스 요청
		 */
		public static final int ERR_NOTSUPPORTID = 6;

		/**
		 * 미등록 사용자 요청
		 */
		public static final int ERR_NOTREGUSER = 7;

		/**
		 * 계정등록시 AlreadyExist
		 */
		public static final int ERR_ALREADYEXIST = 8;

		/**
		 * 플러그인 서비스 업무요청시, 차량이 등록되어 있지 않은 경우
		 */
		public static final int ERR_BADVEHICLEID = 9;

		
		/**
		 * Web Method 호출시 예외발생
		 * @param code 예외 코드, InvokeFailException.ERR_XXX 를 사용
		 * @param msg 예외 메시지
		 */
		public InvokeFailException(int code, String msg) {
			super(msg);
			_errCode = code;
			_errMsg = msg;
		}

		/**
		 * Web Method 호출시 예외발생
		 * @param code 예외 코드, InvokeFailException.ERR_XXX 를 사용
		 * @param msg 예외 메시지
		 * @param throwable throwable
		 */
		public InvokeFailException(int code, String msg, Throwable throwable) {
			super(msg, throwable);
			_errCode = code;
			_errMsg = msg;
		}

		/**
		 * 예외코드
		 * @return 예외코드 값
		 */
		public int getErrCode() {
			return _errCode;
		}

		/**
		 * 예외메시지
		 * @return 예외메시지
		 */
		public String getErrMsg() {
			return _errMsg;
		}

		public String toString() {
			return new StringBuffer("code:" + _errCode).append("/msg:").append(
					_errMsg).toString();
		}
	}

	/**
	 * WebMethod에서 Redirect Event가 발생될 경우 motify를 받을 이벤트 리스너 정의
	 */
	public static interface OnRedirectOccuredListener {
		/**
		 * 리다이렉션 진행중임을 통지받는다.
		 * 
		 * @param methodId
		 *            원본 WebMethod ID
		 * @param url
		 *            리다이렉션 된 URL
		 * @throws IOException
		 *             throwing to cancel a redirection
		 */
		public void onRedirectOccured(String methodId, String url)
				throws IOException;
	}

	/**
	 * WebMethod에 Response가 수신될 경우, 통지를 받을 이벤트 리스너 정의
	 */
	public static interface OnReceiveResultListener {
		/**
		 * Response가 수신될 경우 리뷰를 받음
		 * 
		 * @param webMethod
		 *            WebMethod 객체 원본 instance
		 * @param resParamList
		 *            결과 파라미터
		 * @param contents
		 *            결과 컨텐츠 (없으면, null, 있으면, chunk 각각 그리고 순서대로)
		 */
		public void onReceiveResult(CZWebMethod webMethod,
				JSONObject resParamList, String[] contents);
	}

	private StringBuffer _str = new StringBuffer();

	private ArrayList<String> _resContentsList = null;

	private JSONObject _reqParams = new JSONObject();
	private ArrayList<String> _reqContentsList = null;

	private String _url = null;
	private OnReceiveResultListener _onReceiveResultListener = null;

	private JSONObject _resParams = new JSONObject();
	private String _resParamStr = null;

	private OnRedirectOccuredListener _onRedirectOccuredEventListener = null;
	private int _recalMaxCount = 3; // 리다이렉션, 재호출 최대번수

	/**
	 * default constructor
	 */
	public CZWebMethod() {
	}

	/**
	 * WebMethod 객체를 내부에 생성하는 대신, 재사용하기 위해 내부 정보를 clear하도록 한다.
	 */
	public void recyle() {
		// Truncating keeps the buffer's allocated capacity for reuse instead of allocating a new
		// one.
		_str.setLength(0);

		_url = null;
		// Parameter objects are replaced rather than cleared, so a JSONObject handed out earlier
		// by getResultParam keeps its old contents.
		if (_reqParams != null)
			_reqParams = new JSONObject();
		if (_resParams != null)
			_resParams = new JSONObject();
		_onReceiveResultListener = null;
		_onRedirectOccuredEventListener = null;
		_recalMaxCount = 3;

		// Content lists are emptied in place; the request list stays non-null, so a later invoke
		// reports ctype "single" or "multiple" from its size.
		if (_reqContentsList != null)
			_reqContentsList.clear();
		if (_resContentsList != null)
			_resContentsList.clear();
		_resParamStr = null;
	}

	/**
	 * 리다이렉션발생시 최대 재시도 건수 설정. 기본값은 3이며, 임의로 변경 가능
	 * 
	 * @param count 리다이렉션 재시도 횟수
	 * @return 객체 자신
	 */
	public CZWebMethod setMaxRecallCount(int count) {
		_recalMaxCount = count;
		return this;
	}

	/**
	 * The method ID travels as the "reqid" request parameter and is passed to the redirect
	 * listener.
	 */
	public CZWebMethod setMethodID(String methodId) {
		try {
			// A JSONException here is swallowed, so the call still returns this and the chain
			// continues.
			_reqParams.put("reqid", methodId);
		} catch (JSONException e) {
		}
		return this;
	}

	public CZWebMethod putParam(String name, String value) {
		try {
			_reqParams.put(name, value);
		} catch (JSONException e) {
		}
		return this;
	}

	public CZWebMethod setMethodURL(String url) {
		_url = url;
		return this;
	}

	public CZWebMethod addContents(String contents) {
		if (_reqContentsList == null)
			_reqContentsList = new ArrayList<String>();
		_reqContentsList.add(contents);
		return this;
	}

	public CZWebMethod setOnReceiveResultListener(
			OnReceiveResultListener listener) {
		_onReceiveResultListener = listener;
		return this;
	}

	public CZWebMethod setRedirectEventListener(
			OnRedirectOccuredListener listener) {
		_onRedirectOccuredEventListener = listener;
		return this;
	}

	/**
	 * 호출 결과물에 대해 파라미터를 리턴한다.
	 * @return 호출 결과 파라미터
	 */
	public JSONObject getResultParam() {
		return _resParams;
	}

	/**
	 * 호출 결과물에 대해 컨텐츠를 리턴한다.
	 * 
	 * @return 호출 결과 컨텐츠
	 */
	public String[] getResultContents() {
		// Returns null, never an empty array, when the last call produced no content chunks.
		if (_resContentsList == null || _resContentsList.size() == 0)
			return null;

		String[] strArray = new String[_resContentsList.size()];
		_resContentsList.toArray(strArray);
		return strArray;
	}

	/**
	 * Sends the request, follows redirects and parses the reply. JSON parse errors are rethrown
	 * wrapped in IOException. The request buffer is always emptied on exit.
	 */
	public void invoke() throws IOException {
		try {
			// These keys are written after any caller params, so they overwrite caller values with
			// the same names.
			_reqParams.put("ver", "1.1"); // 강제 지정
			// A list that was created and then emptied has size 0 and is reported as "multiple".
			if (_reqContentsList == null)
				_reqParams.put("ctype", "none");
			else if (_reqContentsList.size() == 1)
				_reqParams.put("ctype", "single");
			else
				_reqParams.put("ctype", "multiple");

			// 지역, 국가 설정
			Locale locale = Locale.getDefault();
			_reqParams.put("lang", locale.getLanguage());
			_reqParams.put("cntry", locale.getCountry());

			_str.setLength(0);
			// Request body example: one content "{a}" gives reqparam={...}&contents={a}; a second
			// content is joined after ",\r\n".
			_str.append("reqparam=").append(_reqParams.toString());

			if (_reqContentsList != null && _reqContentsList.size() > 0) {
				int cnt = _reqContentsList.size();
				_str.append("&contents=");
				for (int i = 0; i < cnt; i++) {
					if (i != 0)
						_str.append(",\r\n");
					_str.append(_reqContentsList.get(i).toString());
				}
			}

			// The request body is built once before the loop, so a redirect resends the same body
			// to the new URL.
			int resendCount = 0;
			// At most _recalMaxCount posts are made (3 unless setMaxRecallCount changed it). If every
			// reply asks for a redirect, the loop ends without an exception and without notifying
			// the result listener.
			while (resendCount < _recalMaxCount) {// 리다이렉션은 _recalMaxCount회까지 따라간다.
				if (_traceLog) {
					Log.d(TAG, "WebMethod(" + resendCount + "): " + _url);
					Log.d(TAG, _str.toString());
				}

				String msg = HttpUtils.requestSimpleHttpPost(_url, _str.toString());

				if (_traceLog) {
					Log.d(TAG, msg);
				}

				// Any reply not starting with "resparam=" is logged in full and rejected.
				if (msg.startsWith("resparam=") == false) {
					Log.e(TAG, msg);
					throw new IOException("bad format msg returned ("
							+ msg + ")");
				}

				// 리턴 파라미터 추출
				int idx1 = msg.indexOf('{');
				if (idx1 == -1)
					throw new IOException("bad format msg returned(1)");
				
				// The parameter block ends at the first '}', so a nested '}' inside it cuts the
				// block short.
				int idx2 = msg.indexOf("}");
				if (idx2 == -1)
					throw new IOException("bad format msg returned(2)");

				// msg format : resparam={ key="value", key="value" }
				// contents=none or {
				// singlecontentsmsg1 } or {
				// multicontentsmsg1 },{ multicontentsmsg2 }
				_resParamStr = msg.substring(idx1, idx2 + 1);
				// A fresh JSONObject replaces the previous results on every pass, including
				// redirect passes.
				_resParams = new JSONObject(_resParamStr);

				// redirect check
				String redirectUrl = _resParams.optString("redirect", null);
				// The listener may throw IOException to cancel. The URL is only switched after it
				// returns normally.
				if (redirectUrl != null) {
					// 응답 결과 파라미터 내에서, redirect url이 지시되고 있다...
					if (_onRedirectOccuredEventListener != null) {
						// 리다이렉션 통지
						_onRedirectOccuredEventListener
								.onRedirectOccured(_reqParams
										.getString("reqid"),
										redirectUrl);
						_url = redirectUrl; // 리다이렉션 수행

						// retry for valid process
						resendCount++;
						continue;
					} else {
						// 리다이렉션 발생 - 예외처리
						throw new IOException("redirect occured to "
								+ redirectUrl);
					}
				}

				// 결과 컨텐츠 추출.
				if (_resContentsList != null)
					_resContentsList.clear();

				// A reply without "ctype" is treated as having no contents.
				String contentsType = _resParams.has("ctype") ? _resParams.getString("ctype") : "none";
				if (!contentsType.equals("none")) {
					// The contents search starts after the parameter block, so "contents=" inside
					// the params is not matched.
					idx2 = msg.indexOf("contents=", idx2);
					if (idx2 == -1)
						throw new IOException("bad format msg returned(3)");

					int idx3 = idx2 + "contents=".length();
					boolean bSingle = contentsType.equals("single");
					// Each chunk runs from '{' to the next '}'. The stored text keeps both braces.
					// Example: "{ a }" is stored as "{ a }".
					do {
						int p = msg.indexOf('{', idx3);// start tag of
														// content...
						if (p == -1) {
							// "single" requires one chunk; "multiple" stops quietly when no
							// further '{' is found.
							if (bSingle)
								throw new IOException(
										"bad format msg returned(5)");
							break;
						}

						int p2 = msg.indexOf('}', p);
						if (p2 == -1)
							throw new IOException(
									"bad format msg returned(2)");

						if (_resContentsList == null)
							_resContentsList = new ArrayList<String>();
						_resContentsList.add(msg.substring(p, p2 + 1).trim());

						idx3 = p2 + 1;
						if (bSingle)
							break;
					} while (true);
				}

				// listener에게 결과 통지
				if (_onReceiveResultListener != null)
					_onReceiveResultListener.onReceiveResult(this,
							_resParams, getResultContents());

				// exit process.
				break;
			}
		} catch (JSONException e) {
			// JSON errors surface to callers as IOException with the original cause.
			throw new IOException(e);
		
		} finally {
			// Clearing the request text here means a failed call leaves no stale body for the next
			// invoke.
			if (_str != null)
				_str.setLength(0);
		}
	}

}
