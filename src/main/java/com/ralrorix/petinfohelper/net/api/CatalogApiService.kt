package com.ralrorix.petinfohelper.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 目录型内容 API
 * - 拉取结构化目录内容与壁纸
 */
interface CatalogApiService {
    /**
     * 获取内容分类列表
     * @param kind 内容类型（默认 wallpaper）
     */
    @GET("petmemo/v1/content/categories")
    suspend fun getContentCategories(
        @Query("kind") kind: String = "wallpaper"
    ): ApiResponse<List<ContentCategory>>

    /**
     * 获取内容项分页列表
     * @param kind 内容类型（默认 wallpaper）
     * @param categoryId 分类ID（可选）
     * @param page 页码（从1开始）
     * @param pageSize 每页数量
     */
    @GET("petmemo/v1/content/items")
    suspend fun getContentItems(
        @Query("kind") kind: String = "wallpaper",
        @Query("category_id") categoryId: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<PageData>

    /**
     * 获取单个内容详情
     * @param id 内容ID
     */
    @GET("petmemo/v1/content/items/{id}")
    suspend fun getContentDetail(
        @Path("id") id: String
    ): ApiResponse<ContentDetail?>

    // ===== 壁纸接口（wallpaper/*）=====
    /**
     * 获取壁纸分类列表
     */
    @GET("wallpaper/getType")
    suspend fun getWallpaperTypes(): ApiResponse<List<WallpaperType>>

    /**
     * 获取壁纸列表
     * @param type 分类标识
     * @param page 页码（从1开始）
     * @param size 每页数量
     */
    @GET("wallpaper/getList")
    suspend fun getWallpaperList(
        @Query("type") type: String,
        @Query("p") page: Int = 1,
        @Query("n") size: Int = 20
    ): ApiResponse<List<WallpaperItem>>
}
