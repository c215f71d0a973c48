package com.miletec.cruzplus.web;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.CruzplusServiceConst;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.HttpUtils;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.cruzplus.web.CZWebMethod.InvokeFailException;
import com.miletec.cruzplus.web.CZWebMethod.OnRedirectOccuredListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CZWebMethodLib
{
    public static final String DEFAULT_SERVER_NAME = "qr.cruzplus.com:9101";
    public static final String DEFAULT_POSTSERVER_NAME = "pst.cruzplus.com:9101";
    
    /**
     * Paths from the server root, each starting with "/" so they can be appended directly to a
     * host:port string.
     */
    public static final String URL_GENERAL_GEOCODE = "/v1/geocode.json.jsp";
    public static final String URL_SYSNOTICE_JSON = "/v1/sysnotice.json.jsp";
    public static final String URL_QUERYPRICE = "/v1/qrPrice.jsp";
    public static final String URL_QUERY_EVENT_RECORD = "/v1/qrEvent.jsp";
    public static final String URL_POST_DRIVINGDATA = "/v1/psdd.jsp";
    public static final String URL_POST_TRIPHISTORY = "/v1/psts.jsp";
    public static final String URL_POST_DRVINFO = "/v1/psDrvInfo.jsp";
    public static final String URL_MGR_TRIPHISTORY= "/v1/mgrTripHistory.jsp";
    public static final String URL_MGR_VITEM = "/v1/mgrVItem.jsp";
    public static final String URL_QUERYUSER = "/v1/qruser.json.jsp";
    public static final String URL_QREXTRA_CFGDOWNLOAD = "/v1/qrprop.json.jsp";
    public static final String URL_ETC = "/v1/qrEtc.jsp";
      
    /**
     * Several names below share the mgrvitem.json.jsp path, so vitemlist, vitemreg, vitemdel,
     * vitem_release, vitemupdate and vitemquery reach one URL by default. Only the "reqid" field
     * that invokeJSONMethod adds tells those requests apart.
     */
    public static final String URL_MAINQUERY_JSON = "/v1/main.json.jsp";
    public static final String URL_BOARDQUERY_JSON = "/v1/board.json.jsp";
    public static final String URL_LOGINQUERY_JSON = "/v1/login.json.jsp";
    public static final String URL_POST_DRIVINGDATA_JSON = "/v1/psdd.json.jsp";
    public static final String URL_POST_TRIPHISTORY_JSON = "/v1/psts.json.jsp";
    public static final String URL_ACCNTQUERY_JSON = "/v1/mgraccnt.json.jsp";
    public static final String URL_VITEMQUERY_JSON = "/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMUPDATE_JSON="/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMREG_JSON="/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMDEL_JSON="/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMLIST_JSON="/v1/mgrvitem.json.jsp";
    public static final String URL_VITEMRELEAE_JSON="/v1/mgrvitem.json.jsp";
    public static final String URL_RULESQUERY_JSON = "/v1/rules.json.jsp";
    public static final String URL_SUPPORT_JSON = "/v1/support.json.jsp";
    public static final String URL_NOTIFY_EVENTJSON="/v1/pevt.json.jsp";  
    public static final String URL_MGMTVEHICLES_JSON= "/v1/mgrvehicle.json.jsp";
    
    
    /**
     * Two names for one path: deltimeline_path falls back to the first, and qrtimeline and
     * merge_path fall back to the second. All three reach the same endpoint unless cfg.url.qrtl
     * overrides it.
     */
    public static final String URL_QR_TLEVENT_JSON = "/v1/qr_mainrecord.json.jsp";
    public static final String URL_QR_MAINRECORD_JSON = "/v1/qr_mainrecord.json.jsp";
    
    public static final String URL_QR_OBDCODES_JSON = "/v1/troublecodes.json.jsp";
    public static final String URL_QR_DTC_JSON = "/v1/qrdtc.json.jsp";
    public static final String URL_QRSTS_JSON = "/v1/qrsts.json.jsp";
    
    public static final String URL_MGRAUTH = "/v1/psmgrauth.json.jsp";    
    public static final String URL_MGRVEHICLE = "/v1/mgrvehicle.json.jsp";
    /**
     * Code-list paths under /v1/code/, the fallbacks for mflist, mdlist, mfyearlist, classlist and
     * fuellist.
     */
    public static final String URL_MDCODELIST="/v1/code/vehicle_model.jsp";
    public static final String URL_MFCODELIST="/v1/code/vehicle_mf.jsp";
    public static final String URL_MFYEARLIST="/v1/code/vehicle_mfyear.jsp";
    public static final String URL_CLASSLIST="/v1/code/vehicle_class2.jsp";
    public static final String URL_FUELLIST="/v1/code/vehicle_fuel.jsp";
    public static final String URL_OILPRICE = "/v1/qrPrice.jsp";
    
    
    
    /**
     * Process-wide client identity, written only by setClientVersion and read by invokeJSONMethod
     * to build the "client" field. Until setClientVersion runs, requests carry 0, "(unknown)" and
     * an empty model name.
     */
    public static int _clientVersionCode = 0;
    public static String _clientVersionName = "(unknown)";
    public static String _modelName = "";
    public static int _sdkversioncode=0;
         
    public static String getInvokeURL(ICruzplusService czService, String methodId) throws RemoteException
    {
        if (methodId.equals("list_vehicle"))
        {
            String url = czService.getCfgStringProperty("cfg.url.list_vehicle");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGRVEHICLE;
        }
        else if (methodId.equals("accessible"))
        {
            String url = czService.getCfgStringProperty("cfg.url.accessible");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_LOGINQUERY_JSON;
        }
        else if (methodId.equals("login"))
        {
            // Uses the same override key and fallback path as "accessible", so both ids resolve to
            // the same URL.
            String url = czService.getCfgStringProperty("cfg.url.accessible");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_LOGINQUERY_JSON;
        }
        else if(methodId.equals("register"))
        {
            String url = czService.getCfgStringProperty("cfg.url.register");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGRAUTH;
        }
        else if(methodId.equals("regvehicle"))
        {
            String url = czService.getCfgStringProperty("cfg.url.regvehicle");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGRVEHICLE;
        }
        else if(methodId.equals("dnvscript"))
        {
            String url = czService.getCfgStringProperty("cfg.url.dnvscript");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGRVEHICLE;
        } 
        else if(methodId.equals("mflist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mflist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MFCODELIST;
        }
        else if(methodId.equals("mdlist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mdlist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MDCODELIST;
        }
        else if(methodId.equals("mfyearlist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mfyearlist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MFYEARLIST;
        }  
        else if(methodId.equals("classlist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.classlist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_CLASSLIST;
        }        
        else if(methodId.equals("fuellist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.fuellist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_FUELLIST;
        } 
        else if(methodId.equals("oilprice"))
        {
            String url = czService.getCfgStringProperty("cfg.url.oilprice");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_OILPRICE;
        } 
        else if(methodId.equals("qrth"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrth");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QRSTS_JSON;
        } 
        else if(methodId.equals("qrhspath"))
        {
            // qrhspath, qrigth and qrlastloc reuse the qrth override key and qrsts path, so all
            // four ids resolve identically.
            String url = czService.getCfgStringProperty("cfg.url.qrth");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QRSTS_JSON;
        } 
        else if(methodId.equals("qrigth"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrth");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QRSTS_JSON;
        } 
        else if(methodId.equals("qrlastloc"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrth");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QRSTS_JSON;
        }
        else if(methodId.equals("vitemlist"))
        {
            String url = czService.getCfgStringProperty("cfg.url.vitemlist");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMLIST_JSON;
        }          
        else if(methodId.equals("vitemreg"))
        {
            String url = czService.getCfgStringProperty("cfg.url.vitemreg");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMREG_JSON;
        } 
        else if(methodId.equals("vitemdel"))
        {
            // vitemdel reads the vitemreg override key, and its fallback path equals the vitemreg
            // one, so both resolve to the same URL.
            String url = czService.getCfgStringProperty("cfg.url.vitemreg");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMDEL_JSON;
        } 
        else if(methodId.equals("vitem_release"))
        {
            String url = czService.getCfgStringProperty("cfg.url.vitem_release");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMRELEAE_JSON;
        } 
        else if(methodId.equals("vitemupdate"))
        {
            String url = czService.getCfgStringProperty("cfg.url.vitemupdate");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMUPDATE_JSON;
        } 
        else if(methodId.equals("vitemquery"))
        {
            String url = czService.getCfgStringProperty("cfg.url.vitemquery");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_VITEMQUERY_JSON;
        } 
        else if(methodId.equals("mainquery"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mainquery");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MAINQUERY_JSON;
        } 
        else if(methodId.equals("boardquery"))
        {
            String url = czService.getCfgStringProperty("cfg.url.boardquery");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_BOARDQUERY_JSON;
        } 
        else if(methodId.equals("loginquery"))
        {
            String url = czService.getCfgStringProperty("cfg.url.loginquery");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_LOGINQUERY_JSON;
        }
        else if(methodId.equals("updateaccnt"))
        {
            String url = czService.getCfgStringProperty("cfg.url.updateaccnt");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_ACCNTQUERY_JSON;
        }
        else if(methodId.equals("updatepasswd"))
        {
            String url = czService.getCfgStringProperty("cfg.url.updatepasswd");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_ACCNTQUERY_JSON;
        }
        else if(methodId.equals("rules"))
        {
            String url = czService.getCfgStringProperty("cfg.url.rules");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_RULESQUERY_JSON;
        }
        else if(methodId.equals("psdump"))
        {
            String url = czService.getCfgStringProperty("cfg.url.psdump");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_SUPPORT_JSON;
        }
        else if(methodId.equals("sysnotice"))
        {
            String url = czService.getCfgStringProperty("cfg.url.sysnotice");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_SYSNOTICE_JSON;
        }
        else if(methodId.equals("j.vscript"))
        {
            // The three j.* ids share cfg.url.mgmtvehicles and one fallback path.
            String url = czService.getCfgStringProperty("cfg.url.mgmtvehicles");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGMTVEHICLES_JSON;
        } 
        else if(methodId.equals("j.regvehicle"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mgmtvehicles");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGMTVEHICLES_JSON;
        }  
        else if(methodId.equals("j.updatevehicle"))
        {
            String url = czService.getCfgStringProperty("cfg.url.mgmtvehicles");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_MGMTVEHICLES_JSON;
        }
        else if(methodId.equals("deltimeline_path"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrtl");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_TLEVENT_JSON;
        }
        else if(methodId.equals("qrtimeline"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrtl");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_MAINRECORD_JSON;
        }
        else if(methodId.equals("merge_path"))
        {
            String url = czService.getCfgStringProperty("cfg.url.qrtl");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_MAINRECORD_JSON;
        }
        else if(methodId.equals("obdcodes"))
        {
            String url = czService.getCfgStringProperty("cfg.url.obdcodes");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_OBDCODES_JSON;
        }
        else if(methodId.equals("qrdtc"))
        {
            // qrdtc and postdtc share the cfg.url.dtc key and the same fallback path.
            String url = czService.getCfgStringProperty("cfg.url.dtc");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_DTC_JSON;
        }
        else if(methodId.equals("postdtc"))
        {
            String url = czService.getCfgStringProperty("cfg.url.dtc");
            return url != null ? url : "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_QR_DTC_JSON;
        }
        else
        {
            // Any unmatched id, including a misspelled one, goes to the qrEtc path with no
            // override lookup.
            return "https://" + czService.getCfgStringProperty("cfg.query_addr") + URL_ETC;
        }       
    }
    
    /**
     * Carries the URL taken from a response's "redirect" field. The exception message and
     * getDirectNewURL both return that same string.
     */
    public static class RedirectException extends Exception
    {
        String _newurl;
        
        public RedirectException(String newurl)
        {
            super(newurl);
            _newurl = newurl;
        }
        
        public String getDirectNewURL()
        {
            return _newurl;
        }
    }
    
    /**
     * The parameter order is model, SDK code, version code, version name. With "M1", 33, 12 and
     * "1.2.0", later requests send client "[M1] [33] [12 1.2.0]".
     */
    public static void setClientVersion(String modelName, int scdkversioncode, int versionCode, String versionName)
    {
        _modelName = modelName;
        _clientVersionName = versionName;
        _clientVersionCode = versionCode;
        _sdkversioncode = scdkversioncode;
    }
    
    /**
     * Mutates the caller's reqdata in place, so the same object carries these added fields after
     * the call. It posts reqdata as text through HttpUtils.requestSimpleHttpPost and parses the
     * reply. It returns the reply only when rescode is 0 and no redirect field is present.
     * Example: {"rescode":3,"resdesc":"x"} throws InvokeFailException(3,"x"), and {"rescode":3}
     * throws it with an empty description.
     */
    public static JSONObject invokeJSONMethod(String urladdr, String methodId, JSONObject reqdata) throws InvokeFailException, RedirectException
    {
        try
        {
            // Keeps a caller-supplied version. By contrast, client, lang, cntry and reqid are
            // overwritten on every call.
            if (!reqdata.has("ver"))
                reqdata.put("ver", "JN1.0"); // JSON-REQ
            reqdata.put("client", String.format("[%s] [%d] [%d %s]", _modelName, _sdkversioncode, _clientVersionCode, _clientVersionName));
            
            // The default locale is read on each call, so a device locale change shows up in the
            // next request as language and country codes.
            Locale locale = Locale.getDefault();
            reqdata.put("lang", locale.getLanguage());
            reqdata.put("cntry", locale.getCountry());
            
            // invokeJSONDoubleMethod passes its reqId here, so this field can differ from the id
            // used to pick the URL.
            reqdata.put("reqid", methodId);

            String postData = reqdata.toString();
            String resultJsonStr = HttpUtils.requestSimpleHttpPost(urladdr, postData);
            
            // The reply must be a JSON object. Any other text raises JSONException, which the
            // catch below turns into code 99.
            JSONObject jsObject = new JSONObject(resultJsonStr);
            // The redirect check comes before the rescode check, so a reply with both a redirect
            // and rescode 0 still redirects.
            if (jsObject.has("redirect"))
                throw new RedirectException(jsObject.getString("redirect"));
            
            // A missing rescode becomes 99. The description is chosen from the code value, not
            // from whether the key is present, so a server-sent 99 also gets "bad format,no
            // rescode".
            int rescode = jsObject.has("rescode") ? jsObject.getInt("rescode") : 99;
            String resdesc = rescode == 99 ? "bad format,no rescode" : (jsObject.has("resdesc") ? jsObject.getString("resdesc") : "");
            if (rescode != 0)
               throw new InvokeFailException(rescode, resdesc);
            
            return jsObject;
        }
        catch (RedirectException ome)
        {
            throw ome;
        }
        catch (InvokeFailException oie)
        {
            throw oie;
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
            throw new InvokeFailException(99, jse.getMessage(), jse);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            if (e instanceof IOException)
                throw new InvokeFailException(99, "webio error ", e);
            
            throw new InvokeFailException(99, "running error", e);
        }
    }
    
    /**
     * On a redirect for "login", stores the new URL under cfg.url.login and asks the service to
     * save all properties. Other ids are ignored, so their new URL lives only for the current
     * retry loop. A RemoteException is rethrown as IOException, which matches the interface's
     * throws clause.
     */
    private static class CZWebRedirectOccuredListener implements  OnRedirectOccuredListener
    {
        private ICruzplusService _czService;
        
        public CZWebRedirectOccuredListener(ICruzplusService czService)
        {
            _czService = czService;
        }
        
        @Override
        public void onRedirectOccured(String methodId, String newurl) throws IOException
        {
            try
            {
                if (methodId.equals("login"))
                {
                    _czService.setCfgStringProperty("cfg.url.login", newurl);                    
                    _czService.requestService(CruzplusServiceConst.REQSERV_SAVE_ALL_PROPERTIES, null);
                }
            }
            catch (RemoteException ignore)
            {  
                throw new IOException("앱 통신 오류");
            }
        }
    }
    
    /**
     * Resolves the URL once, then tries up to three times. After each redirect it informs the
     * listener and retries at the new URL with the same reqdata, already stamped by the first
     * attempt. Trace: three redirects in a row take rdcount 0 to 1, 2 and 3, the loop ends, and
     * the method returns null rather than throwing. Other failures pass through as the inner
     * call's InvokeFailException.
     */
    public static JSONObject invokeJSONMethod(ICruzplusService czService, String methodId, JSONObject reqdata) throws InvokeFailException
    {
        int rdcount=0;
        try
        {
            String urlAddr = getInvokeURL(czService, methodId); 
            while (rdcount < 3)
            {
                try
                {
                    return invokeJSONMethod(urlAddr, methodId, reqdata);
                }
                catch (RedirectException rde)
                {
                    // A new listener is made per redirect; it holds nothing but the service
                    // reference.
                    CZWebRedirectOccuredListener listener = new CZWebRedirectOccuredListener(czService);                    
                    try
                    {
                        listener.onRedirectOccured(methodId, rde.getDirectNewURL());
                    }
                    catch (IOException ioe)
                    {
                        // The wrapped cause is the RedirectException, not the IOException from the
                        // listener.
                        throw new InvokeFailException(99, "web io error ", rde);
                    }
                    // The next attempt uses the redirect URL directly rather than re-resolving
                    // through getInvokeURL.
                    urlAddr = rde.getDirectNewURL();
                    ++rdcount;
                }        
            }
        }
        catch (RemoteException re)
        {
            // A RemoteException can only come from getInvokeURL here, since the listener converts
            // its own to IOException.
            throw new InvokeFailException(99, "Service Error,plz reboot device");
        }
        
        // Reached only after three consecutive redirects.
        return null;
    }
    
    /**
     * Same loop as the service-based invokeJSONMethod, but methodId picks the URL and the redirect
     * handling while reqId is sent as the "reqid" field. Example: methodId "login" and reqId "x"
     * post to the login URL with reqid "x", and a redirect is still saved under cfg.url.login.
     */
    public static JSONObject invokeJSONDoubleMethod(ICruzplusService czService, String methodId, String reqId, JSONObject reqdata) throws InvokeFailException
    {
        int rdcount=0;
        try
        {
            String urlAddr = getInvokeURL(czService, methodId); 
            
            while (rdcount < 3)
            {
                try
                {
                    return invokeJSONMethod(urlAddr, reqId, reqdata);
                }
                catch (RedirectException rde)
                {
                    CZWebRedirectOccuredListener listener = new CZWebRedirectOccuredListener(czService);                    
                    try
                    {
                        listener.onRedirectOccured(methodId, rde.getDirectNewURL());
                    }
                    catch (IOException ioe)
                    {
                        throw new InvokeFailException(99, "web io error ", rde);
                    }
                    urlAddr = rde.getDirectNewURL();
                    ++rdcount;
                }        
            }
        }
        catch (RemoteException re)
        {
            throw new InvokeFailException(99, "Service Error,plz reboot device");
        }
        
        return null;
    }
    
    /**
     * Returns defVal when the key is absent, or when getInt throws because the value cannot be
     * read as an int.
     */
    private static int getPropertyIntValue(JSONObject jobj, String jkey, int defVal)
    {
        try
        {
            return jobj.has(jkey) ? jobj.getInt(jkey) : defVal;
        }
        catch(JSONException jse)
        {
            return defVal;
        }
    }
    
    /**
     * Returns defVal when the key is absent or the lookup throws JSONException.
     */
    private static String getPropertyStringValue(JSONObject jobj, String jkey, String defVal)
    {
        try
        {
            return jobj.has(jkey) ? jobj.getString(jkey) : defVal;
        }
        catch(JSONException jse)
        {
            return defVal;
        }
    }
    
    /**
     * Any JSONException from put is dropped, leaving the object without the key and giving the
     * caller no signal.
     */
    private static void setIntProperty(JSONObject jobj, String jkey, int num)
    {
        try
        {
            jobj.put(jkey, num);
        }
        catch(JSONException jse)
        {
            
        }
    }
    
    /**
     * Same silent handling as setIntProperty, for long values.
     */
    private static void setLongProperty(JSONObject jobj, String jkey, long num)
    {
        try
        {
            jobj.put(jkey, num);
        }
        catch(JSONException jse)
        {
            
        }
    }
    
    /**
     * Per JSONObject.put, a null str removes any existing mapping for jkey instead of storing a
     * value.
     */
    private static void setStringProperty(JSONObject jobj, String jkey, String str)
    {
        try
        {
            jobj.put(jkey, str);
        }
        catch(JSONException jse)
        {
            
        }
    }
    

    /**
     * Uses a fresh CZWebMethod0 for each call. It sets the URL from getInvokeURL, a redirect
     * listener, the method id and the fixed params usersession, lang and cntry, then adds every
     * reqparam entry after them. After invoke, the result rescode must be 0. Each result content
     * string is parsed into a new PropSet and appended to outResult, which is added to, never
     * cleared. Example: three content strings grow outResult by three and return 3; no contents
     * return 0 and leave outResult unchanged.
     */
    public static int invokeListMethod(ICruzplusService czService, String methodId,
            String userSession, PropSet reqparam, PropSet reqContents,
            ArrayList<PropSet> outResult) throws InvokeFailException
    {        
        CZWebMethod0 method = new CZWebMethod0();
        try
        {
            method.setMethodURL(getInvokeURL(czService, methodId))
                  .setRedirectEventListener(new CZWebRedirectOccuredListener0(czService))
                  .setMethodID(methodId)
                  .putParam("usersession", userSession);
            
            Locale locale = Locale.getDefault();
            method.putParam("lang", locale.getLanguage());
            method.putParam("cntry", locale.getCountry());
            
            if (reqparam != null)
            {
                Iterator<String> keys = reqparam.keyIterator();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    method.putParam(key, reqparam.getProperty(key));
                }
            }
            // The request contents are the text form of reqContents, sent only when it is
            // non-null.
            if (reqContents != null)
                method.addContents(reqContents.toString());
            
            method.invoke();
            
            PropSet resparam = method.getResultParam();
            int rescode = resparam.getIntProperty("rescode");
            if (rescode != 0)
                throw new InvokeFailException(rescode, resparam.getProperty("resdesc", "rescode:" + rescode));
            
            // The result params are emptied once the code is checked, so the caller receives only
            // the content entries.
            resparam.clear();
            String resultContent[] = method.getResultContents();
            if (resultContent == null || resultContent.length == 0)
                return 0;
            
            // Entries are appended in the order the contents come back, one PropSet per string.
            for (int i = 0; i < resultContent.length; i++)
            {
                PropSet ps = new PropSet();
                ps.loadPropSet(resultContent[i]);
                outResult.add(ps);
            }
            
            return resultContent.length;
        }
        catch (RemoteException re)
        {
            throw new InvokeFailException(99, "Service Error. " + re.toString());
        }
        catch (InvokeFailException oif)
        {
            throw oif;
        }
        catch (Throwable t)
        {
            if (t instanceof IOException)
                throw new InvokeFailException(99, "CommError:-" + t.getMessage(), t);            
            throw new InvokeFailException(99, "ProcessingError:" + t.getMessage(), t);
        }
        finally
        {
            // recyle runs on every exit, after the return and after any throw, so the method
            // object is released whether or not the call succeeded.
            method.recyle();
        }
    }
    
    
    /**
     * Same flow as the service-based invokeListMethod, but the caller supplies the URL. No
     * redirect listener is set and no service lookup happens, so there is no RemoteException
     * branch. The IOException text here is "ComError:-".
     */
    public static int invokeListMethod(String urlAddr, String methodId, String userSession,
            PropSet reqparam, PropSet reqContents, ArrayList<PropSet> outResult) throws InvokeFailException
    {
        CZWebMethod0 method = new CZWebMethod0();
        try
        {
            method.setMethodURL(urlAddr)
                  .setMethodID(methodId)
                  .putParam("usersession", userSession);
            
            Locale locale = Locale.getDefault();
            method.putParam("lang", locale.getLanguage());
            method.putParam("cntry", locale.getCountry());
            
            if (reqparam != null)
            {
                Iterator<String> keys = reqparam.keyIterator();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    method.putParam(key, reqparam.getProperty(key));
                }
            }
            if (reqContents != null)
                method.addContents(reqContents.toString());
            
            method.invoke();
            
            PropSet resparam = method.getResultParam();
            int rescode = resparam.getIntProperty("rescode");
            if (rescode != 0)
                throw new InvokeFailException(rescode, resparam.getProperty("resdesc", "rescode:" + rescode));
            
            resparam.clear();
            String resultContent[] = method.getResultContents();
            if (resultContent == null || resultContent.length == 0)
                return 0;
            
            for (int i = 0; i < resultContent.length; i++)
            {
                PropSet ps = new PropSet();
                ps.loadPropSet(resultContent[i]);
                outResult.add(ps);
            }
            
            return resultContent.length;
        }
        catch (InvokeFailException oif)
        {
            throw oif;
        }
        catch (Throwable t)
        {
            if (t instanceof IOException)
                throw new InvokeFailException(99, "ComError:-" + t.getMessage(), t);            
            throw new InvokeFailException(99, "ProcessingError:" + t.getMessage(), t);
        }
        finally
        {
            method.recyle();
        }
    }

    /**
     * Same behaviour as CZWebRedirectOccuredListener, but for CZWebMethod0's listener interface. A
     * RemoteException becomes IOException("Service Error").
     */
    private static class CZWebRedirectOccuredListener0 implements  CZWebMethod0.OnRedirectOccuredListener
    {
        private ICruzplusService _czService;
        
        public CZWebRedirectOccuredListener0(ICruzplusService czService)
        {
            _czService = czService;
        }
        
        @Override
        public void onRedirectOccured(String methodId, String newurl) throws IOException
        {
            try
            {
                if (methodId.equals("login"))
                {
                    _czService.setCfgStringProperty("cfg.url.login", newurl);                    
                    _czService.requestService(CruzplusServiceConst.REQSERV_SAVE_ALL_PROPERTIES, null);
                }
            }
            catch (RemoteException ignore)
            {  
                throw new IOException("Service Error");
            }
        }
    }
    
    
    private final static boolean _trace_detail = false;
    private final static boolean _trace_req = false;
    
}
