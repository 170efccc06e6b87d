/*
 * Builds the singleton HTTP stack for the SDK: one OkHttpClient and a Retrofit API service bound
 * to it. The client's first interceptor sends each request to the base URL of the profile selected
 * at that moment, so a profile switch in ProfileManager takes effect on the next call without
 * rebuilding either singleton. Only scheme, host and port follow the profile; the path still comes
 * from the base URL Retrofit was created with.
 */
package com.alnolix.stampssdk.di

import android.content.Context
import android.util.Log
import com.alnolix.stampssdk.data.network.StampsApiService
import com.alnolix.stampssdk.data.network.TracingInterceptor
import com.alnolix.stampssdk.utils.ProfileManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(
        @ApplicationContext context: Context,
        profileManager: ProfileManager
    ): OkHttpClient {
        // Request and response bodies carry license keys, so only the request line and status are logged
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Rewrites scheme, host and port of every request to the currently selected profile's base URL
        val dynamicBaseUrlInterceptor = Interceptor { chain ->
            val original = chain.request()
            // The base URL is read on every request, not cached. If it does not parse, the request
            // fails with an IllegalStateException before any network traffic.
            val currentBaseUrl = profileManager.getBaseUrl()
            val parsedBaseUrl = currentBaseUrl.toHttpUrlOrNull()
                ?: throw IllegalStateException("Invalid base URL: $currentBaseUrl")

            // Path, query and fragment of the original URL are kept, so a call built against the
            // startup host goes to the profile's host with the same path. When the profile URL has
            // no explicit port, the parsed URL supplies its scheme's default, such as 443 for
            // https.
            val newUrl = original.url.newBuilder()
                .scheme(parsedBaseUrl.scheme)
                .host(parsedBaseUrl.host)
                .port(parsedBaseUrl.port)
                .build()

            val newRequest = original.newBuilder().url(newUrl).build()
            Log.d("NetworkModule", "🌍 Using dynamic URL: ${newRequest.url.scheme}://${newRequest.url.host}${original.url.encodedPath}")
            chain.proceed(newRequest)
        }

        // Interceptors run in the order they are added. Because the URL rewrite comes first,
        // tracing and logging see the final destination. Connect, read and write each time out
        // after 30 seconds.
        return OkHttpClient.Builder()
            .addInterceptor(dynamicBaseUrlInterceptor)
            .addInterceptor(TracingInterceptor(context))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideStampsApiService(
        okHttpClient: OkHttpClient,
        profileManager: ProfileManager
    ): StampsApiService {
        // Retrofit checks this URL once, at build time, and throws if it is invalid. It only
        // serves to resolve endpoint paths, since the interceptor overrides scheme, host and port
        // on every request.
        return Retrofit.Builder()
            .baseUrl(profileManager.getBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(StampsApiService::class.java)
    }
}
