/*
 * Lazily builds one Retrofit HttpService for the process on the first getInstance call, under the
 * class lock. The endpoint is an object, not a fixed string, and its getUrl reads the server
 * setting each time it is asked. A new "server_url" in the "main" preferences can therefore apply
 * to later requests without rebuilding the adapter.
 */
package ru.pelvaFen.net;

import android.content.Context;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.prefs.PrefHelper;

public class HttpHelper {

    private static HttpHelper sInstance;
    private final HttpService mHttpService;

    private HttpHelper() {
        mHttpService = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        return getServerUrl();
                    }

                    @Override
                    public String getName() {
                        return "catalogue";
                    }
                })
                .build()
                .create(HttpService.class);
    }

    public static synchronized HttpHelper getInstance() {
        if (sInstance == null) sInstance = new HttpHelper();
        return sInstance;
    }

    public HttpService getHttpService() {
        return mHttpService;
    }

    /**
     * The catalogue server: the "server_url" setting, else the string resource's default.
     */
    public static String getServerUrl() {
        // Needs FonApplication.onCreate to have run, since the Context comes from getInstance.
        Context context = FonApplication.getInstance();
        return new PrefHelper(context, "main").getString("server_url", context.getString(R.string.server_url));
    }
}
