/*
 * Performs signed JSON-over-HTTP POST calls and maps their responses to typed objects.
 * callJSonSyncService calls callBinSyncService, which buffers the output of callStreamSyncService.
 * That last method serializes the request into a "param" field with a shared Gson, adds the
 * ticket, stan, sign and callerId headers, and runs a RESTDownloader synchronously. Dates use the
 * pattern in PATTERN in both directions through one lazily created SimpleDateFormat. Failures
 * become an instance of the requested type with an error code, so returnType must be SonSuccess or
 * a subclass with an accessible no-arg constructor.
 */
package net.melsafen.jhub.service;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.melsafen.download.Download;
import net.melsafen.download.DownloadEvent;
import net.melsafen.download.DownloadListener;
import net.melsafen.download.RESTDownloader;
import net.melsafen.download.RESTParam;
import net.melsafen.jhub.CharkhoneSdkApp;
import net.melsafen.jhub.exception.NetworkException;
import net.melsafen.jhub.json.SonSuccess;

public class JSonService {

    public static final String TAG = "JSonService";
    public static final String PATTERN = "yyyy/MM/dd HH:mm:ss";
    /**
     * Shared by the Gson date deserializer and serializer; SimpleDateFormat is not thread-safe, so
     * calls on one instance should not overlap.
     */
    private SimpleDateFormat sdf;
    private Gson gsonInstance;
    /**
     * Copied from CharkhoneSdkApp.signKey on the first sign call; a later change to that key is
     * not picked up while this field is non-null.
     */
    private RSAPrivateKey signKey;

    public SimpleDateFormat getSDFInstance() {
        if (sdf == null) {
            sdf = new SimpleDateFormat(PATTERN);
        }
        return sdf;
    }

    public Gson getGson() {
        if (gsonInstance == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT,
                                        JsonDeserializationContext context) throws JsonParseException {
                    // A string not in the slash-separated pattern becomes a null field rather than
                    // failing the whole response.
                    Date d = null;
                    try {
                        d = getSDFInstance().parse(json.getAsString());
                    } catch (ParseException e) {
                    }
                    return d;
                }
            });
            gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {

                @Override
                public JsonElement serialize(Date src, Type typeOfSrc,
                                             JsonSerializationContext context) {
                    if (src == null)
                        return null;

                    return new JsonPrimitive(getSDFInstance().format(src));
                }
            });

            gsonInstance = gsonBuilder.create();
        }
        return gsonInstance;
    }

    public Object callJSonSyncService(String serviceurl, String serviceName, Object args, Class returnType,
                                      String ticket) {
        Object result;
        try {
            byte[] resp = callBinSyncService(serviceurl, serviceName, args, ticket);
            String respData = null;
            try {
                respData = new String(resp, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // An empty body is reported as error code 99, the same code used below for parse
            // errors and other unexpected failures.
            if (respData == null || respData.length() == 0) {
                try {
                    // If returnType is not SonSuccess or a subclass, this cast fails and the
                    // exception escapes to the caller wrapped in a RuntimeException.
                    SonSuccess sonSuccess = (SonSuccess) returnType.newInstance();
                    sonSuccess.setErrorCode(99);
                    result = sonSuccess;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                result = getGson().fromJson(respData, returnType);
            }
        } catch (NetworkException e) {
            try {
                SonSuccess sonSuccess = (SonSuccess) returnType.newInstance();
                result = sonSuccess;
                // Network failures keep the code from the NetworkException: the downloader's own
                // code, or 98 when it set none.
                sonSuccess.setErrorCode(e.getErrorCode());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } catch (Throwable t) {
            Log.e(CharkhoneSdkApp.TAG, TAG + "#JsonSyntaxException and other unknown exception", t);
            try {
                SonSuccess sonSuccess = (SonSuccess) returnType.newInstance();
                result = sonSuccess;
                sonSuccess.setErrorCode(99);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return result;
    }

    public byte[] callBinSyncService(String serviceurl, String serviceName, Object args, String ticket)
            throws NetworkException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        callStreamSyncService(serviceurl, serviceName, args, baos, ticket);
        return baos.toByteArray();
    }

    public void callStreamSyncService(String serviceurl, String serviceName, Object args, OutputStream outputStream,
                                      String ticket) throws NetworkException {

        HashMap<String, Object> pm = null;
        if (args != null) {
            pm = new HashMap<String, Object>();
            RESTParam rg = new RESTParam(null, getGson().toJson(args));
            pm.put("param", rg);
        }

        Download d = new Download(serviceurl + serviceName, pm, Download.Method.POST);
        d.headers = new HashMap<String, String>();
        // A blank or whitespace-only ticket is left out of the headers, but any non-null ticket,
        // even one of blanks, still goes into the signature.
        if (ticket != null && ticket.trim().length() > 0) {
            d.headers.put("ticket", ticket);
        }
        // A fresh random stan is both sent and signed for each request, so two requests with the
        // same body and ticket still carry different signatures.
        String stan = UUID.randomUUID().toString();
        d.headers.put("stan", stan);
        // The signed bytes are the UTF-8 param JSON, then the ticket, then the stan, joined with
        // no separators and each skipped when null.
        d.headers.put("sign", sign((pm != null ? (pm.get("param") != null ? ((RESTParam) pm.get("param")).getValue() : null) : null), ticket,
                stan));
        d.headers.put("callerId", CharkhoneSdkApp.getMe().getPackageName());

        d.setOutputStream(outputStream);
        d.gzipped = this.shouldUseGzipForRequest();

        RESTDownloader dlr = new RESTDownloader(d, new DownloadListener() {

            @Override
            public void downloadUpdated(Download download, DownloadEvent e) {
                if (DownloadEvent.DOWNLOAD_FAIL.equals(e)) {
                    // Throwing from the listener aborts startSync; the catch below then turns it
                    // into a NetworkException.
                    throw new RuntimeException(download.errorMsg);
                }
            }
        });

        try {
            dlr.startSync();
        } catch (Exception e1) {
            // A non-zero errorCode set on the Download passes through unchanged; 0 is replaced by
            // 98.
            throw new NetworkException(d.errorCode != 0 ? d.errorCode : 98);
        }
    }

    private String sign(String param, String ticket, String stan) {
        String s = "";
        try {
            if (this.signKey == null) {
                signKey = CharkhoneSdkApp.signKey;
            }
            Signature signSignature = Signature.getInstance("SHA256withRSA");
            signSignature.initSign(signKey);

            if (param != null)
                signSignature.update(param.getBytes("UTF8"));

            if (ticket != null)
                signSignature.update(ticket.getBytes("UTF8"));

            if (stan != null)
                signSignature.update(stan.getBytes("UTF8"));

            // If any step of signing throws, the exception is swallowed and the sign header is
            // sent as an empty string.
            s = Base64.encodeToString(signSignature.sign(), Base64.NO_WRAP);

        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Subclasses can override this hook; here it always returns true, so every request is marked
     * gzipped.
     */
    public boolean shouldUseGzipForRequest() {
        return true;
    }

}
