// Stand-in for the ad SDK's request base class (not in the tree): sends the request's parameters
// form-encoded on a background thread and hands the reply text to an optional callback.
package de.qualatra.ems.mobile.sdk.b;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest {
    private RequestData request;
    private HashMap<String, String> params = new HashMap<String, String>();
    private ResultCallback callback;

    protected void setRequest(RequestData request) {
        this.request = request;
    }

    protected void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    HashMap<String, String> all = new HashMap<String, String>(request.getParams());
                    all.putAll(params);
                    for (Map.Entry<String, String> e : all.entrySet()) {
                        if (body.length() > 0) body.append('&');
                        body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                    }
                    String url = request.getUrl().contains("://") ? request.getUrl() : "https://" + request.getUrl();
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod(request.getMethod());
                    c.setDoOutput(true);
                    OutputStream out = c.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
                    in.close();
                    if (callback != null) callback.onResult(reply.toString("UTF-8"));
                } catch (Exception e) {
                    Logger.error("BaseRequest", "request failed", e);
                }
            }
        }).start();
    }
}
