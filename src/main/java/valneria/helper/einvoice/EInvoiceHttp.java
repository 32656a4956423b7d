package valneria.helper.einvoice;

import valneria.utils.HttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EInvoiceHttp {

    /**
     * Sends params as a URL-encoded form and returns the body only on HTTP 200. Any other status
     * or an empty body gives "".
     */
    public static String postForm(String strURL, HashMap<String, String> params) {

        StringBuffer sxml = new StringBuffer();

        String strURI = strURL;
        String strh = "";
        HttpPost htppost = new HttpPost(strURI);

        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        Set<String> keySet = params.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()){
            String key = it.next();
            String value = params.get(key);
            postData.add(new BasicNameValuePair(key, value));
        }

        org.apache.http.client.HttpClient hc = null;
        try {
            htppost.setEntity(new UrlEncodedFormEntity(postData));

            hc = new DefaultHttpClient();
            hc = HttpClientFactory.createClient();
            HttpResponse res = hc.execute(htppost);
            // Bodies from any status other than 200 are discarded.
            if(res.getStatusLine().getStatusCode() == 200){
                strh = EntityUtils.toString(res.getEntity());
                if(strh != null && strh.length() > 0){
                    sxml.append(strh);
                }
            } else {
                EntityUtils.consume(res.getEntity());
            }
        }catch (ClientProtocolException cpe){
            cpe.printStackTrace();
            // Errors return "0," plus the exception message, which callers can tell apart only by
            // that prefix.
            sxml.append("0," + cpe.getMessage());
        }catch (IOException ioe){
            ioe.printStackTrace();
            sxml.append("0," + ioe.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            sxml.append("0," + e.getMessage());
        }finally {
            if (hc != null) {
                hc.getConnectionManager().shutdown();
            }
        }
        return sxml.toString();
    }


}
