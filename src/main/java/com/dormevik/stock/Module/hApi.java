/*
 * Sends multipart/form-data POST requests to a server and passes the response text to a callback.
 * PostMessage and PostMessageFile build the body with one part per map entry, and PostMessageFile
 * can also add a PNG image part. Each then runs the POST synchronously on a new NetHttpTransport
 * and hands the handler either the response body or a string starting with {ERROR}. Every other
 * public method fills a parameter map for one endpoint, builds the URL from string resources and
 * delegates to one of these two. No state is kept between calls.
 */
package com.dormevik.stock.Module;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Maps;
import com.dormevik.stock.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class hApi{

    public void hLog(String str) {
        Log.d("hApi", str);
    }

    /**
     * Receives the raw response body on success, or text beginning with {ERROR} when the request
     * fails with an HTTP or I/O error.
     */
    public interface HiroApiHandler {
        void onResult(String Result);
    }


    /**
     * Blocks the calling thread until the response has been read, and the handler runs on that
     * same thread before the method returns.
     */
    public void PostMessage(Context context,String url, Map<String, String> params, final HiroApiHandler handler) {
        // The fixed boundary string separates the parts in the body, and each part carries a
        // Content-Disposition header that names its form field.
        MultipartContent content = new MultipartContent().setMediaType(
                new HttpMediaType("multipart/form-data")
                        .setParameter("boundary", "__END_OF_PART__"));

        Iterator<String> it = params.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            // Each value is turned into bytes with the platform default charset and sent with no
            // part content type. Parts follow the map's iteration order, so with a HashMap their
            // order is unspecified.
            ByteArrayContent bac = new ByteArrayContent(null, params.get(key).getBytes());
            MultipartContent.Part part = new MultipartContent.Part(bac);
            part.setHeaders(new HttpHeaders().set("Content-Disposition", String.format("form-data; name=\"%s\"", key)));
            content.addPart(part);
        }

        // A new transport and request factory are made on every call, so nothing is pooled or
        // reused between requests.
        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        HttpResponse response = null;

        try {
            GenericUrl genericUrl = new GenericUrl(url);
            response = requestFactory.buildPostRequest(genericUrl,content).execute();

            // The whole body is read as one string and logged together with the URL before the
            // handler gets it.
            String json = response.parseAsString();
            hLog(url + "\n" + json);
            handler.onResult(json);
        }
        catch (HttpResponseException e)
        {
            // HttpResponseException is a subclass of IOException, so it has to be caught first.
            // For a non-success status such as 404, the handler receives {ERROR}404 followed
            // directly by the exception message.
            hLog("{ERROR}" + e.getStatusCode() + e.getMessage());
            handler.onResult("{ERROR}" + e.getStatusCode() + e.getMessage());
        }
        catch(IOException e) {
            // Other I/O failures, such as a refused connection, carry no status code, so only the
            // message follows the prefix.
            hLog("{ERROR}" + e.getMessage());
            handler.onResult("{ERROR}" + e.getMessage());
        } finally {
            // The connection is released whether reading succeeded or not. The response is still
            // null if execute threw, and an error while disconnecting is swallowed so it cannot
            // replace the result already delivered.
            try {
                if (response != null)
                    response.disconnect();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Follows the same flow as PostMessage, but appends an optional bitmap as a file part after
     * the text fields; with a null bitmap only the fields are sent. Only the body is logged here,
     * not the URL.
     */
    public void PostMessageFile(Context context,String url, Map<String, String> params,Bitmap b,final HiroApiHandler handler) {
        MultipartContent content = new MultipartContent().setMediaType(
                new HttpMediaType("multipart/form-data")
                        .setParameter("boundary", "__END_OF_PART__"));

        Iterator<String> it = params.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            ByteArrayContent bac = new ByteArrayContent(null, params.get(key).getBytes());
            MultipartContent.Part part = new MultipartContent.Part(bac);
            part.setHeaders(new HttpHeaders().set("Content-Disposition", String.format("form-data; name=\"%s\"", key)));
            content.addPart(part);
        }

        if (b != null)
        {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is encoded to PNG in memory, and the whole image is held as a byte array
            // before the request is built.
            b.compress(Bitmap.CompressFormat.PNG, 85, baos);
            byte[] image = baos.toByteArray();
            ByteArrayContent bc = new ByteArrayContent("image",image);
            MultipartContent.Part imagePart = new MultipartContent.Part(bc);
            // The file part always uses the field name imagefile and a fixed filename, whatever
            // the bitmap holds.
            imagePart.setHeaders(new HttpHeaders().set("Content-Disposition", String.format(
                    "form-data; name=\"imagefile\"; filename=\"%s\"","profile.png")));
            content.addPart(imagePart);
        }

        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        HttpResponse response = null;

        try {
            GenericUrl genericUrl = new GenericUrl(url);
            response =requestFactory.buildPostRequest(genericUrl,content).execute();

            String json = response.parseAsString();
            hLog(json);
            handler.onResult(json);
        }
        catch (HttpResponseException e)
        {
            hLog("{ERROR}" + e.getStatusCode() + e.getMessage());
            handler.onResult("{ERROR}" + e.getStatusCode() + e.getMessage());
        }
        catch(IOException e) {
            hLog("{ERROR}" + e.getMessage());
            handler.onResult("{ERROR}" + e.getMessage());
        } finally {
            try {
                if (response != null)
                    response.disconnect();
            } catch (IOException e) {
            }
        }
    }

    public void updateCheck(Context context, String v, HiroApiHandler handler) {
        Map<String, String> params = Maps.newHashMap();
        params.put("v",v);
        // This is the only call that uses its URL resource as the full address. Every other
        // endpoint is url_api with an endpoint path appended.
        PostMessage(context, context.getString(R.string.url_app_update), params, handler);
    }

    public void smsReg(Context context, String phone, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("phone",phone);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_sms_reg), params, handler);
    }

    public void smsAuth(Context context, String phone, String code, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("phone",phone);
        params.put("code",code);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_sms_auth), params, handler);
    }

    public void updateProfile(Context context, String key, String nick,Bitmap img,int def,HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("nick",nick);
        // Integers are sent as their decimal text; for example, def 1 becomes "1".
        params.put("default",""+def);
        // Only images wider than 150 pixels are scaled, and always to exactly 150 by 150 whatever
        // their aspect. For example, 300x200 becomes 150x150, while 100x400 is sent unscaled.
        if(img !=null && img.getWidth() > 150)
            img = Bitmap.createScaledBitmap(img, 150, 150, true);
        PostMessageFile(context, context.getString(R.string.url_api) + context.getString(R.string.url_update_profile), params, img, handler);
    }

    public void getBoardMain(Context context, String key, String idx, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("idx",idx);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_get_boardmain), params, handler);
    }

    public void getBoardList(Context context, String key, String category, String idx, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("category",category);
        params.put("idx",idx);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_get_boardlist), params, handler);
    }

    public void getNewsList(Context context, String key, String category, String idx, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("category",category);
        params.put("idx",idx);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_get_Newslist), params, handler);
    }

    public void registerDevice(Context context, String key, String device, String pushkey,String dateupdate,HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("device",device);
        // The pushos field is always sent as 1 by this method, whatever the device.
        params.put("pushos","1");
        params.put("pushkey",pushkey);
        params.put("dateupdate",dateupdate);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_registerDevice), params, handler);
    }

    public void registerQna(Context context, String key,int qna1, int qna2, int qna3, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        // The three answers are sent as decimal strings in separate fields.
        params.put("qna1",""+qna1);
        params.put("qna2",""+qna2);
        params.put("qna3",""+qna3);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_registerQna), params, handler);
    }

    public void auth(Context context, String key, String receipt, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        params.put("receipt",receipt);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_auth), params, handler);
    }

    public void getPayHistory(Context context, String key, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("key",key);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_get_payhistory), params, handler);
    }

    public void getNotice(Context context, String idx, HiroApiHandler handler) {
        Map params = Maps.newHashMap();
        params.put("idx",idx);
        PostMessage(context, context.getString(R.string.url_api) + context.getString(R.string.url_get_notice), params, handler);
    }
}
