/*
 * Holds one shared Retrofit client in a static field. intialize reuses that client and ignores its
 * argument, while reInitialize always replaces it. Calls built after a replacement go to the new
 * base URL. Calls that were already built keep the old one.
 */
package puzzle.appservice.com.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInit {
    public static Retrofit retrofit;

    /**
     * Returns the client, building it against baseUrl when there is none yet.
     */
    public static Retrofit intialize(String baseUrl) {
        // A different baseUrl has no effect once a client exists; only reInitialize switches
        // servers.
        if (retrofit == null)
            reInitialize(baseUrl);
        return retrofit;
    }

    /**
     * Builds the client anew against baseUrl. Callbacks run on the main thread, since they touch
     * views.
     */
    public static Retrofit reInitialize(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }
}
