/*
 * Singleton HTTP layer that sends JSON requests through OkHttp, parses response bodies with
 * fastjson and hands every outcome to an ApiResolvedCallback through postResponse. postResponse
 * posts onto the Handler made in the private constructor, so callbacks run on the thread that
 * first called getInstance, and that thread needs a Looper. Only get consults the response Cache
 * under an HTTPCachePolicy; it stores 2xx bodies under the full query URL, and
 * networkManagerForUrl switches to a short-timeout client when a cached copy exists. Both clients
 * share ApiInterceptor, which adds headers and the user token and broadcasts a message on every
 * 401.
 */
package com.jallafen.android.common.services;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dachev.util.QueryString;
import com.jallafen.android.common.models.User;
import com.fuzz.android.util.FZLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class Api {

    private static final String TAG = "Api";

    /**
     * Content type of the serialized bodies sent by post and put.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Key passed to Messenger by ApiInterceptor on any 401, whichever method sent the request.
     */
    public static final String MESSAGE_API_RECEIVED_RESPONSE_401 = "services::api::received::response::401";


    /**
     * Read only by get. PriorityCache answers from the cache and still refreshes it from the
     * network. PriorityFresh asks the network and falls back to the cache only on a connection
     * failure. Exclusive never uses the network. XOR uses the cache on a hit and the network on a
     * miss. Ignore answers from the network but still stores the result.
     */
    public enum HTTPCachePolicy { PriorityCache, PriorityFresh, Ignore, Exclusive, XOR }


    /**
     * Inner, not static, so it needs an Api instance; the response handlers create it for any
     * status outside 200 to 299, with the text from extractErrorMessage.
     */
    public class ApiException extends Exception {
        Integer code;


        public ApiException(Integer code, String message) {
            super(message);
            this.code = code;
        }


        public Integer getCode() {
            return code;
        }
    }

    /**
     * The error is null on success; for a non-2xx status both the error and the parsed response
     * are passed.
     */
    public interface ApiResolvedCallback {
        void onResolved(Throwable error, ApiResponse response);
    }

    public interface ApiCallback<OBJECT_CLASS, ERROR_CLASS> {
        void onBegan();
        void onCached(OBJECT_CLASS object);
        void onResolved(ERROR_CLASS error, OBJECT_CLASS object);
    }


    /**
     * Wraps a status code and parsed body; cache hits are reported with status 200, connection
     * failures with 0.
     */
    @SuppressWarnings("unused")
    public static class ApiResponse<T> {
        Integer statusCode;
        JSON json;
        T result;


        public ApiResponse(Integer statusCode, JSON json) {
            // Removes null-valued keys from the given JSON in place before storing it, so the
            // caller's object is changed too.
            stripNulls(json);

            this.statusCode = statusCode;
            this.json       = json;
        }


        /*
         * === Getters & Setters
         */

        public Integer getStatusCode() {
            return statusCode;
        }

        public JSON getJson() {
            return json;
        }

        public T getResult() {
            // No method in this class sets the result; callers fill it through setResult after
            // converting the JSON.
            return result;
        }

        public void setResult(T result) {
            this.result = result;
        }
    }


    private static Api instance;


    /**
     * Lazy and synchronized so only one instance, and one Handler, is ever created; the first
     * caller's thread becomes the callback thread.
     */
    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();

            Log.i(TAG, "Api");
        }

        return instance;
    }


    private Handler handler;

    /**
     * Used by post, put, delete and request, and by get unless networkManagerForUrl picks the fast
     * client: 10 s connect, 60 s read and write.
     */
    public OkHttpClient patientClient;
    /**
     * Two-second limits throughout; networkManagerForUrl chooses it only when a cached copy exists
     * to fall back on.
     */
    public OkHttpClient rapidBailOutClient;


    private Api() {
        // A no-argument Handler binds to the current thread's Looper and throws if that thread has
        // none.
        this.handler = new Handler();

        this.patientClient     = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).addNetworkInterceptor(new ApiInterceptor()).build();
        this.rapidBailOutClient = new OkHttpClient.Builder().connectTimeout( 2, TimeUnit.SECONDS).writeTimeout( 2, TimeUnit.SECONDS).readTimeout( 2, TimeUnit.SECONDS).addNetworkInterceptor(new ApiInterceptor()).build();
    }


    public void get(String url, Map parameters, HTTPCachePolicy cachePolicy, final ApiResolvedCallback callback) {
        boolean resolvedFromCache = false;

        // Keeps the bare URL without its query, for log lines and for networkManagerForUrl, which
        // rebuilds the query itself.
        final String location = url;

        // The query is added only for a non-empty map; the same rule in networkManagerForUrl and
        // the cache-only get keeps all cache keys identical.
        if (parameters != null && !parameters.isEmpty()) {
            url = url + "?" + QueryString.createQueryString(parameters);
        }

        final String fromCacheUrl = url;

        // The lookup runs for every policy, including Ignore, which never answers from it.
        JSON cachedData = Cache.getInstance().getJson(fromCacheUrl);
        // An Exclusive miss reports a plain Error rather than an ApiException, with a null
        // response.
        if (cachedData == null && cachePolicy == HTTPCachePolicy.Exclusive) {
            postResponse(new Error("404 not found"), null, callback);
            return;
        }

        if(cachedData != null && cachePolicy == HTTPCachePolicy.Exclusive){

            FirebaseCrashlytics.getInstance().log("= GET " + location + " cached");
            postResponse(null, new ApiResponse(200, cachedData), callback);
            return;
        }

        // An XOR hit ends here with no network call; a miss falls through to the request below.
        if(cachedData != null && cachePolicy == HTTPCachePolicy.XOR){
            FirebaseCrashlytics.getInstance().log("= GET " + location + " cached");
            postResponse(null, new ApiResponse(200, cachedData), callback);
            return;
        }

        // A PriorityCache hit answers now but still fetches, so the fresh body replaces the cached
        // one; alreadyResolved stops a second delivery.
        if(cachedData != null && cachePolicy == HTTPCachePolicy.PriorityCache){
            FirebaseCrashlytics.getInstance().log("= GET " + location + " cached");
            postResponse(null, new ApiResponse(200, cachedData), callback);

            resolvedFromCache = true;
        }

        Request request = new Request.Builder().url(fromCacheUrl).get().build();

        final String fromServerUrl = url;

        // Stored alongside the cached body when the response is written to the Cache.
        final Map<String, Serializable> metaData = new HashMap<>();
        metaData.put("url", fromServerUrl);

        // Copied into a final local because the anonymous callback cannot read the reassigned
        // resolvedFromCache.
        final boolean alreadyResolved = resolvedFromCache;
        networkManagerForUrl(location, parameters).newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                // Runs on an OkHttp thread; once the cache has answered, a network failure is
                // dropped silently.
                if (alreadyResolved) {
                    return;
                }
                // PriorityFresh falls back only when no HTTP response arrived; a 500 with a body
                // is passed on as an error instead.
                if (cachedData != null && cachePolicy == HTTPCachePolicy.PriorityFresh) {
                    FirebaseCrashlytics.getInstance().log("= GET " + location + " cached");
                    postResponse(null, new ApiResponse(200, cachedData), callback);
                    return;
                }
                // Status 0 with null JSON marks a request that got no HTTP response.
                postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String data = response.body().string();
                    // Only the first 100 characters go to the logs, to keep large bodies out of
                    // them.
                    String json = data == null ? "null" : StringUtils.substring(data, 0, 100);
                    Log.i(TAG, json);
                    FirebaseCrashlytics.getInstance().log(json);
                    Debug.getInstance().add(Debug.Level.info, TAG, json);
                    JSON responseData = (JSON ) JSON.parse(data);
                    Integer statusCode     = response.code();
                    Exception apiException = null;
                    // A non-2xx status yields an ApiException, yet the parsed body is still
                    // delivered with it so callers can read it.
                    if (statusCode < 200 || statusCode > 299) {
                        String message = extractErrorMessage(responseData);
                        apiException = new ApiException(statusCode, message);
                    }

                    // === Cache payload
                    if (apiException == null && fromServerUrl != null) {
                        // Written only for 2xx, and even when alreadyResolved, so a PriorityCache
                        // caller gets the refreshed copy on its next get.
                        Cache.getInstance().putJson(fromServerUrl, responseData, metaData);
                    }

                    if (alreadyResolved) {
                        return;
                    }
                    ApiResponse apiResponse = new ApiResponse(statusCode, responseData);
                    postResponse(apiException, apiResponse, callback);
                } catch (Exception e) {
                    // Reached when reading or parsing the body fails, for example when the body is
                    // not an object or array and the cast fails; the real status is kept with null
                    // JSON.
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getStackTrace()+"");
                    FirebaseCrashlytics.getInstance().log(e.getMessage()+"");
                    FirebaseCrashlytics.getInstance().log(e.getStackTrace()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getMessage()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getStackTrace()+"");
                    if (alreadyResolved) {
                        return;
                    }
                    postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }

    /**
     * Synchronous and cache-only: it builds the key the same way as the async get and returns
     * whatever the Cache holds for it, with no request made.
     */
    public JSON get(String url, Map parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            url += "?"+QueryString.createQueryString(parameters);
        }

        return Cache.getInstance().getJson(url);
    }

    public void post(String url, Object parameters, final ApiResolvedCallback callback) {
        // WriteMapNullValue keeps map entries whose value is null, so they reach the server as
        // explicit nulls; no cache is read or written.
        RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(parameters, SerializerFeature.WriteMapNullValue));
        Request request = new Request.Builder().url(url).post(body).build();

        patientClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String data = response.body().string();
                    String json = data == null ? "null" : StringUtils.substring(data, 0, 100);
                    Log.i(TAG, json);
                    FirebaseCrashlytics.getInstance().log(json);
                    Debug.getInstance().add(Debug.Level.info, TAG, json);
                    JSON responseData = (JSON ) JSON.parse(data);
                    Integer statusCode     = response.code();
                    Exception apiException = null;

                    if (statusCode < 200 || statusCode > 299) {
                        String message = extractErrorMessage(responseData);
                        apiException = new ApiException(statusCode, message);
                    }

                    ApiResponse apiResponse = new ApiResponse(statusCode, responseData);
                    postResponse(apiException, apiResponse, callback);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getStackTrace()+"");
                    FirebaseCrashlytics.getInstance().log(e.getMessage()+"");
                    FirebaseCrashlytics.getInstance().log(e.getStackTrace()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getMessage()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getStackTrace()+"");
                    postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }


    public void put(String url,  Object parameters, final ApiResolvedCallback callback) {
        // Same flow as post except for the PUT method: patient client, no caching, and errors for
        // non-2xx.
        RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(parameters, SerializerFeature.WriteMapNullValue));
        Request request = new Request.Builder().url(url).put(body).build();

        patientClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String data = response.body().string();
                    String json = data == null ? "null" : StringUtils.substring(data, 0, 100);
                    Log.i(TAG, json);
                    FirebaseCrashlytics.getInstance().log(json);
                    Debug.getInstance().add(Debug.Level.info, TAG, json);
                    JSON responseData = (JSON ) JSON.parse(data);
                    Integer statusCode     = response.code();
                    Exception apiException = null;

                    if (statusCode < 200 || statusCode > 299) {
                        String message = extractErrorMessage(responseData);
                        apiException = new ApiException(statusCode, message);
                    }

                    ApiResponse apiResponse = new ApiResponse(statusCode, responseData);
                    postResponse(apiException, apiResponse, callback);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getStackTrace()+"");
                    FirebaseCrashlytics.getInstance().log(e.getMessage()+"");
                    FirebaseCrashlytics.getInstance().log(e.getStackTrace()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getMessage()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getStackTrace()+"");
                    postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }


    public void delete(String url,  Map parameters, final ApiResolvedCallback callback) {
        // DELETE carries its parameters in the query string, not in a body.
        if (parameters != null && !parameters.isEmpty()) {
            url = url + "?" + QueryString.createQueryString(parameters);
        }

        Request request = new Request.Builder().url(url).delete().build();

        patientClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String data = response.body().string();
                    String json = data == null ? "null" : StringUtils.substring(data, 0, 100);
                    Log.i(TAG, json);
                    FirebaseCrashlytics.getInstance().log(json);
                    Debug.getInstance().add(Debug.Level.info, TAG, json);
                    JSON responseData = (JSON ) JSON.parse(data);
                    Integer statusCode     = response.code();
                    Exception apiException = null;

                    if (statusCode < 200 || statusCode > 299) {
                        String message = extractErrorMessage(responseData);
                        apiException = new ApiException(statusCode, message);
                    }

                    ApiResponse apiResponse = new ApiResponse(statusCode, responseData);
                    postResponse(apiException, apiResponse, callback);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getStackTrace()+"");
                    FirebaseCrashlytics.getInstance().log(e.getMessage()+"");
                    FirebaseCrashlytics.getInstance().log(e.getStackTrace()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getMessage()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getStackTrace()+"");
                    postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }


    /**
     * Sends a request built by the caller; it still passes through ApiInterceptor, so the standard
     * headers and token are added.
     */
    public void request(Request request, final ApiResolvedCallback callback) {
        patientClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    String data = response.body().string();
                    String json = data == null ? "null" : StringUtils.substring(data, 0, 100);
                    Log.i(TAG, json);
                    FirebaseCrashlytics.getInstance().log(json);
                    Debug.getInstance().add(Debug.Level.info, TAG, json);
                    JSON responseData = (JSON ) JSON.parse(data);

                    Integer statusCode     = response.code();
                    Exception apiException = null;

                    if (statusCode < 200 || statusCode > 299) {
                        String message = extractErrorMessage(responseData);
                        apiException = new ApiException(statusCode, message);
                    }

                    ApiResponse apiResponse = new ApiResponse(statusCode, responseData);
                    postResponse(apiException, apiResponse, callback);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, e.getStackTrace()+"");
                    FirebaseCrashlytics.getInstance().log(e.getMessage()+"");
                    FirebaseCrashlytics.getInstance().log(e.getStackTrace()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getMessage()+"");
                    Debug.getInstance().add(Debug.Level.error, TAG, e.getStackTrace()+"");
                    postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }


    public String urlWithPath(String path, Map params) {
        // Joins the base URL and path with a slash; for example, path "plans/5" with params
        // becomes base/plans/5 followed by "?" and the encoded query, and null params leave no
        // query.
        String url = Settings.apiBaseUrl()+"/"+path;

        if (params != null) {
            url += "?" + QueryString.createQueryString(params);
        }

        return url;
    }



    /**
     * Picks a client for get: the two-second client only for the listed endpoints that already
     * have a cached copy, and the 60-second client otherwise.
     */
    public OkHttpClient networkManagerForUrl(String url, Map params) {
        OkHttpClient networkManager = null;

        // Short-timeout client for these endpoints when a cached copy already exists
        if (
                url.contains("/plans/") ||
                url.contains("/exercises/") ||
                url.contains("/workouts/") ||
                url.contains("/favorites")||
                url.contains("/plan_workouts")||
                url.contains("/workout_exercises")
        ) {

            // Rebuilds the same key get uses, so the cache check matches the entry get would read.
            if (params != null && !params.isEmpty()) {
                url += "?"+QueryString.createQueryString(params);
            }

            // With a cached copy, a slow server fails fast: under PriorityCache the cached answer
            // stands, and under PriorityFresh onFailure falls back to it.
            if (Cache.getInstance().contains(url)) {
                networkManager = rapidBailOutClient;
            }

        }

        if (networkManager == null) {
            networkManager = patientClient;
        }

        return networkManager;
    }


    /*
     * === Callback helpers
     */

    public void postResponse(final Throwable error, final ApiResponse response, final ApiResolvedCallback callback) {
        // Posting puts the callback on the Handler's thread after the current work, so OkHttp
        // threads never call it directly.
        handler.post(new Runnable() {
            public void run() {
                callback.onResolved(error, response);
            }
        });
    }


    /*
     * === Class / instance conversions
     */

    public static <OBJECT_CLASS> List<OBJECT_CLASS> jsonArrayToList(JSONArray jsonArray, Class<OBJECT_CLASS> klass) {
        // Needs a public constructor on klass that takes a JSONObject; elements keep their array
        // order, and failures go to FZLog.eThrow.
        List<OBJECT_CLASS> list = new ArrayList<OBJECT_CLASS>();

        for (int i=0; i<jsonArray.size(); i++) {
            try {
                Constructor<?> constructor = klass.getConstructor(JSONObject.class);
                // The raw element is passed as the constructor argument, so a non-object element
                // fails in newInstance and lands in the catch.
                list.add( (OBJECT_CLASS ) constructor.newInstance(jsonArray.get(i)));
            } catch (Exception e) {
                FZLog.eThrow(TAG, e);
            }
        }

        return list;
    }


    /*
     * === JSON helpers
     */

    public static void stripNulls(Object obj) {
        // Recurses through nested arrays and objects; null elements inside arrays are left in
        // place, and only null-valued object keys are removed.
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray ) obj;
            for (Object element : array) {
                stripNulls(element);
            }
        } else if (obj instanceof JSONObject) {
            JSONObject hash = (JSONObject) obj;

            // Iterates over a copy of the keys so that removing entries does not disturb the loop;
            // for example, {"a":null,"b":{"c":null}} becomes {"b":{}}.
            Set<String> keys = new HashSet<>(hash.keySet());
            for (String key : keys) {
                Object value = hash.get(key);

                if (value == null) {
                    hash.remove(key);
                } else {
                    stripNulls(value);
                }
            }
        }
    }


    /**
     * Returns the first match in this order: a top-level message, then errors[0] when it is a
     * string, then errors[0].detail; anything else, including null or an array body, gives "".
     */
    public static String extractErrorMessage(JSON json) {
        if (json == null) {
            return "";
        }

        // === Handle error
        if (!(json instanceof JSONObject)) {
            return "";
        }

        JSONObject body = (JSONObject) json;
        if (body.getString("message") != null) {
            return body.getString("message");
        }

        if (body.getJSONArray("errors") == null) {
            return "";
        }

        JSONArray errors = body.getJSONArray("errors");
        if (errors.size() < 1) {
            return "";
        }

        if (errors.get(0) instanceof String) {
            return errors.getString(0);
        }

        if (!(errors.get(0) instanceof JSONObject)) {
            return "";
        }

        // For example, {"errors":[{"detail":"Email taken"}]} has no message and its first error is
        // an object, so this returns "Email taken".
        JSONObject firstError = errors.getJSONObject(0);

        if (firstError.getString("detail") != null) {
            return firstError.getString("detail");
        }

        return "";
    }


    /*
     * === Interceptor
     */

    class ApiInterceptor implements Interceptor {

        public ApiInterceptor() {}


        /**
         * Registered as a network interceptor, so it runs for each network request, redirects
         * included, and logs a "+" line before the call and a "-" line with the status after it.
         */
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // header() replaces any existing value with the same name, so a caller-built request
            // cannot send a second copy of these.
            builder.header("Accept",             "application/json");
            builder.header("PLATFORM-NAME",      "android");
            builder.header("SUPPORTS-CALENDAR",  "true");
            builder.header("SUPPORTS-FLEX-WORKOUTS", "true");
            builder.header("CLIENT-VERSION",     "5.14.2");

            User currentUser = User.currentUser();
            // The token is added only while a user is signed in; requests made before sign-in
            // carry no API-TOKEN.
            if (currentUser != null) {
                builder.header("API-TOKEN", currentUser.getAuthToken());
            }

            Request request = builder.build();
            Log.i(TAG, "+ "+request.method()+" "+request.url());
            FirebaseCrashlytics.getInstance().log("+ "+request.method()+" "+request.url());
            Debug.getInstance().add(Debug.Level.info, TAG, "+ "+request.method()+" "+request.url());

            Response response = chain.proceed(request);
            Log.i(TAG, "- "+request.method()+" "+request.url()+" "+response.code());
            FirebaseCrashlytics.getInstance().log("- "+request.method()+" "+request.url()+" "+response.code());
            Debug.getInstance().add(Debug.Level.info, TAG, "- "+request.method()+" "+request.url()+" "+response.code());

            if (response.code() == 401) {
                // The broadcast happens on the OkHttp thread, and the 401 response is still
                // returned unchanged, so the caller also receives an ApiException.
                Messenger.getInstance().trigger(MESSAGE_API_RECEIVED_RESPONSE_401);
            }

            return response;
        }

    }

}
