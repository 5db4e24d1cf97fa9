package com.cylanex.apps.biscontv.interfaces

import android.content.Context

import com.google.gson.GsonBuilder
import com.cylanex.apps.biscontv.R
import com.cylanex.apps.biscontv.models.NotificationResponse
import com.cylanex.apps.biscontv.models.TokenResponse
import com.cylanex.apps.biscontv.models.VideosResponse

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Defines interaction between app and back-end server
 */
interface PanelService {

    /**
     * Request for notifications from the app panel
     */
    @GET("messages")
    fun getNotifications(): Call<NotificationResponse>

    /**
     * Request for playlist items, paginated on the server
     */
    @GET("videos")
    fun getVideos(
        @Query("page") page: Int
    ): Call<VideosResponse>

    /**
     * Save the token on the server
     */
    @FormUrlEncoded
    @POST("token")
    fun saveToken(
        @Field("token") token: String
    ): Call<TokenResponse>

    companion object Factory {

        /**
         * Build Retrofit2 service with correct API base URL
         */
        fun create(context: Context): PanelService {

            // Default Gson maps JSON keys to field names exactly, which is why model fields use
            // names like created_at.
            val gson = GsonBuilder().create()

            // The string resource must end in "/" or Retrofit rejects it; the relative paths above
            // resolve under it.
            val retrofit = Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            // Every call builds a fresh Retrofit instance and client.
            return retrofit.create(PanelService::class.java)
        }
    }
}
