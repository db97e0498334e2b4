/*
 * Sends one blocking HTTP request with Apache HttpClient and returns the response body as a
 * string. HttpClient sends a UTF-8 POST when postData is non-empty and a GET otherwise. It copies
 * every given header and builds a new DefaultHttpClient for each call. Network failures come back
 * as an empty string.
 */
package dhq.common.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class SimpleHttpClient {
    //HttpUriRequest 到服务器上获取数据
    public String HttpClient(String url, String postData, HashMap<String,String> headers) {
        HttpRequestBase httpUriRequest = null;
        // Null or "" postData means a GET with no body.
        if(postData!=null && !postData.equals(""))
        {
            httpUriRequest = new HttpPost(url);
            HttpEntity entity = null;
            try {
                // If this constructor throws the caught exception, entity stays null and is set on
                // the request as is.
                entity = new StringEntity(postData, "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
            }
            ((HttpPost)httpUriRequest).setEntity(entity);

        }
        else
        {
            httpUriRequest = new HttpGet(url);
        }
        HttpParams httpParameters = new BasicHttpParams();
        //设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParameters, 600000);
        // 600000 ms is ten minutes, both to connect and for each wait on the socket.
        HttpConnectionParams.setSoTimeout(httpParameters, 600000);
        //设置请求 HttpClient为 1.1
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        // 设置请求码编制格式
        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            if(headers!=null && !headers.isEmpty()){
                Iterator<Map.Entry<String, String>> itor = headers.entrySet().iterator();
                while (itor.hasNext())
                {
                    Map.Entry<String, String> entry=itor.next();
                    // Appending "" turns a null key or value into the text "null".
                    httpUriRequest.setHeader(entry.getKey()+"",entry.getValue()+"");
                }

            }

            HttpResponse hr = httpClient.execute((HttpUriRequest) httpUriRequest);
            // The status code is not checked, so an error response's body is returned the same way
            // as a success body.
            return EntityUtils.toString(hr.getEntity());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after ClientProtocolException or IOException; other runtime exceptions
        // propagate to the caller.
        return "";
    }
}
