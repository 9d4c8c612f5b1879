/*
 * Builds Retrofit services on one shared OkHttp client. The API root is the system property
 * "petinfohelper.base_url" when set (it must end with /api/), otherwise ApiConfig.BASE_URL; it is
 * read on every create call. Business and pet services sit under the same prefixes that ApiConfig
 * puts after its root. Every request carries the User-Agent and X-OS headers, and
 * "Authorization: Bearer <token>" while UserPrefs holds a session; header values pass through
 * ApiConfig.sanitizeHeaderValue. Bodies are converted with Gson.
 */
package com.ralrorix.petinfohelper.net.http

import com.ralrorix.petinfohelper.net.api.ApiConfig
import com.ralrorix.petinfohelper.util.UserPrefs
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络服务创建入口。
 */
object NetworkManager {
    private const val BASE_URL_PROPERTY = "petinfohelper.base_url"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.sanitizeHeaderValue(ApiConfig.USER_AGENT_DEFAULT))
                    .header(ApiConfig.HEADER_OS_TYPE, ApiConfig.OS_TYPE_ANDROID)
                if (UserPrefs.isLoggedIn()) {
                    builder.header(
                        ApiConfig.HEADER_AUTHORIZATION,
                        ApiConfig.sanitizeHeaderValue(ApiConfig.BEARER_PREFIX + UserPrefs.token)
                    )
                }
                chain.proceed(builder.build())
            }
            .build()
    }

    private fun rootUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: ApiConfig.BASE_URL

    private fun <T> create(baseUrl: String, service: Class<T>): T =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)

    fun <T> createService(service: Class<T>): T = create(rootUrl(), service)

    /** root + "petmemo/v1/" */
    fun <T> createBusinessService(service: Class<T>): T =
        create(rootUrl() + ApiConfig.BUSINESS_BASE_URL.removePrefix(ApiConfig.BASE_URL), service)

    /** root + "child/v1/" */
    fun <T> createPetService(service: Class<T>): T =
        create(rootUrl() + ApiConfig.PET_BASE_URL.removePrefix(ApiConfig.BASE_URL), service)
}
