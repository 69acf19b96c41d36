/*
 * Retrofit endpoints of the backend. The paths have no leading slash, so they are joined after the
 * path of the client's base URL. Bodies go out as JSON through the Gson converter that
 * RetrofitInit installs. Each method only builds a Call, which does nothing until it is enqueued
 * or executed. The enqueued callbacks arrive on the main thread.
 */
package puzzle.appservice.com.retrofit;

import puzzle.appservice.com.models.requests.ApplicationVersionRequest;
import puzzle.appservice.com.models.requests.LoginRequest;
import puzzle.appservice.com.models.requests.NotificationRequest;
import puzzle.appservice.com.models.requests.OptionRequest;
import puzzle.appservice.com.models.requests.ServerRequest;
import puzzle.appservice.com.models.response.ApplicationVersion;
import puzzle.appservice.com.models.response.BaseApi;
import puzzle.appservice.com.models.response.LoginResponse;
import puzzle.appservice.com.models.response.NotificationResponse;
import puzzle.appservice.com.models.response.OptionResponse;
import puzzle.appservice.com.models.response.ServerResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface APIInterface {
    /**
     * Both base-URL calls are GETs with no body, and both are answered as BaseApi.
     */
    @GET("api/base_url")
    Call<BaseApi> GET_BASE_URL();

    @GET("api/base_url_fallback")
    Call<BaseApi> GET_BASE_URL_FALL_BACK();

    @POST("api/login")
    Call<LoginResponse> GET_APPLICATION_TOKEN(@Body LoginRequest request);

    @POST("api/options")
    Call<OptionResponse> GET_OPTION(@Body OptionRequest request);

    /**
     * Same request and response types as GET_SERVERS; its encrypted payload decrypts to the JSON
     * of a MagicResponse.
     */
    @POST("api/magic")
    Call<ServerResponse> GET_MAGIC(@Body ServerRequest request);

    @POST("api/servers")
    Call<ServerResponse> GET_SERVERS(@Body ServerRequest request);

    @POST("api/notifications")
    Call<NotificationResponse> GET_NOTIFICATIONS(@Body NotificationRequest request);

    @POST("api/version")
    Call<ApplicationVersion> CHECK_APPLICATION_VERSION(@Body ApplicationVersionRequest request);
}
