/*
 * Declares suspend Retrofit calls for content categories, paged item lists and one item's detail,
 * on paths relative to the client's base URL.
 */
package com.ralrorix.petinfohelper.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 内容中心相关 API（分类/列表/详情）。
 */
interface ContentApiService {
    @GET("content/categories")
    suspend fun listCategories(@Query("kind") kind: String): ApiResponse<List<ContentCategory>>

    /**
     * Retrofit leaves out query parameters passed as null, so categoryId and species filter only
     * when given.
     */
    @GET("content/items")
    suspend fun listContentItems(
        @Query("kind") kind: String,
        @Query("category_id") categoryId: String? = null,
        @Query("species") species: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResponse<PageData>

    @GET("content/items/{content_id}")
    suspend fun getContentDetail(
        @Path("content_id") contentId: String
    ): ApiResponse<ContentDetail?>
}
