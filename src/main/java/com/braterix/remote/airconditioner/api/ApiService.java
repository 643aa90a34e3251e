/*
 * Declares the backend endpoints as a Retrofit interface, which ApiClient turns into a working
 * implementation. The endpoints cover app status, sign-up and e-mail checks, device history,
 * settings, status, mode preferences and IR deployment. Each method returns a Call that the caller
 * runs. Gson parses the response body into the declared type, and the Call<Void> methods discard
 * any body. Some responses arrive wrapped in APIData, while others, such as AppStatus and
 * DeviceSettings, map straight to their own type.
 */
package com.braterix.remote.airconditioner.api;

import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.AppStatus;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceDayHistory;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceModePreference;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceMonthHistory;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceNirvana;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceSettings;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;
import com.braterix.remote.airconditioner.retrofitobjects.UserMessageResponse;
import com.braterix.remote.airconditioner.retrofitobjects.UserSignupResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * API - /status
     */
    @GET("/status")
    Call<AppStatus> getAppStatus();

    /**
     * API - /UserSignup
     */
    @FormUrlEncoded
    @POST("/UserSignup")
    Call<APIData<UserSignupResponse>> signUp(@Query("email") String email, @Field("password") String password);

    /**
     * API - /UserValidateEmail
     */
    @POST("/UserValidateEmail")
    Call<APIData<UserMessageResponse>> validateEmail(@Query("email") String email);

    /**
     * API - DELETE /User/{user_id}/Device/{device_id}
     */
    @DELETE("/User/{user_id}/Device/{device_id}")
    Call<Void> deleteUserDevice(@Path("user_id") String user_id,
                                @Path("device_id") String device_id);

    /**
     * API - /Device2
     */
    @GET("/Device2")
    Call<APIData<DeviceDayHistory>> getDeviceDayHistory(@Query("device_id") String device_id,
                                                        @Query("type") String type,
                                                        @Query("start") String start);

   /**
    * Sends the same path and query keys as getDeviceDayHistory. Only the declared result differs,
    * so Gson reads the body as DeviceMonthHistory.
    */
   @GET("/Device2")
    Call<APIData<DeviceMonthHistory>> getDeviceMonthHistory(@Query("device_id") String device_id,
                                                            @Query("type") String type,
                                                            @Query("start") String start);


    /**
     * API - /DeviceSettings
     */
    @POST("/DeviceSettings")
    Call<DeviceSettings> setBuzzerVolume(@Query("device_id") String device_id,
                                         @Query("buzzer_volume") int buzzer_volume);

    /**
     * API - /DeviceSettings
     */
    @POST("/DeviceSettings")
    Call<DeviceSettings> setWifi80211n(@Query("device_id") String device_id,
                                       @Query("wifi_802.11n") int Wifi802_11n);

    /**
     * API - /DeviceSettings
     */
    @POST("/DeviceSettings")
    Call<DeviceSettings> setLedBrightness(@Query("device_id") String device_id,
                                          @Query("led_brightness") int LedBrightness);

    /**
     * API - /DeviceSettings
     */
    @GET("/DeviceSettings")
    Call<DeviceSettings> getDeviceSettings(@Query("device_id") String device_id);

    /**
     * API - /DeviceStatus
     */
    @GET("/DeviceStatus")
    Call<APIData<List<DeviceStatus>>> getDeviceStatus(@Query("device_ids") String device_id);

    /**
     * API - /DeviceHistory
     */
    @GET("/DeviceHistory")
    Call<APIData<List<DeviceLog>>> getDeviceHistory(@Query("device_id") String device_id,
                                                    @Query("days") int days);


    /**
     * API - /UserForgotPassword
     */
    @POST("/UserForgotPassword")
    Call<APIData<UserMessageResponse>> forgotPassword(@Query("email") String email);

    /**
     * API - /IrDeployment
     */
    @FormUrlEncoded
    @PUT("/IrDeployment")
    Call<Void> updateIrDeployment(@FieldMap Map<String, String> params);

    /**
     * API - /DeviceModePreference
     */
    @GET("/DeviceModePreference")
    Call<APIData<List<DeviceModePreference>>> getDeviceModePreferences(@Query("device_id") String device_id);

    /**
     * API - /DeviceModePreference
     */
    @PUT("/DeviceModePreference")
    Call<Void> updateDeviceModePreference(@Query("device_id") String device_id,
                                          @Query("quantity") String modeName,
                                          @Query("cool") boolean cool,
                                          @Query("auto") boolean auto,
                                          @Query("dry") boolean dry,
                                          @Query("fan") boolean fan,
                                          @Query("heat") boolean heat);

    /**
     * API - /DeviceNirvana
     */
    @GET("/DeviceNirvana")
    Call<DeviceNirvana> getDeviceNirvana(@Query("real_device_id") String real_device_id, @Query("mac") String mac);


}
