package com.ralrorix.petinfohelper.net.api

/**
 * 壁纸条目（目前只作为接口返回类型使用）。
 */
class WallpaperItem
