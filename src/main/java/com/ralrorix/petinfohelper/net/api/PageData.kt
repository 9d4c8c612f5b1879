package com.ralrorix.petinfohelper.net.api

/**
 * 内容分页数据（目前只作为接口返回类型使用）。
 */
class PageData
