/*
 * Sends a form-encoded POST and returns the response body as a string. Each map entry becomes a
 * name-value pair, a new client comes from HttpClientFactory, and its connection manager is shut
 * down in the finally block. Callers get the body on HTTP 200, an empty string for any other
 * status or an empty body, and "0," followed by the exception message on failure. Callers can tell
 * these cases apart only by the content of the string.
 */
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EInvoiceHttp {

    public static String postForm(String url, HashMap<String, String> params) {

        StringBuffer result = new StringBuffer();

        String body = "";
        HttpPost post = new HttpPost(url);

        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        Set<String> keySet = params.keySet();
        Iterator<String> it = keySet.iterator();
        // Pairs follow HashMap iteration order, not the order in which the caller inserted them.
        while (it.hasNext()){
            String key = it.next();
            String value = params.get(key);
            postData.add(new BasicNameValuePair(key, value));
        }

        org.apache.http.client.HttpClient client = null;
        try {
            // Inside the try, so an encoding exception from the entity goes to the IOException
            // branch.
            post.setEntity(new UrlEncodedFormEntity(postData));

            client = HttpClientFactory.createClient();
            HttpResponse response = client.execute(post);
            if(response.getStatusLine().getStatusCode() == 200){
                body = EntityUtils.toString(response.getEntity());
                if(body != null && body.length() > 0){
                    result.append(body);
                }
            } else {
                // Drains the entity of a non-200 reply so the connection is released; result stays
                // empty.
                EntityUtils.consume(response.getEntity());
            }
        }catch (ClientProtocolException cpe){
            cpe.printStackTrace();
            result.append("0," + cpe.getMessage());
        }catch (IOException ioe){
            ioe.printStackTrace();
            result.append("0," + ioe.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            result.append("0," + e.getMessage());
        }finally {
            // client is still null if createClient threw, and then there is nothing to shut down.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return result.toString();
    }


}
