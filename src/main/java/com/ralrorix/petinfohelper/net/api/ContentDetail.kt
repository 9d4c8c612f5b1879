package com.ralrorix.petinfohelper.net.api

/**
 * 内容详情（目前只作为接口返回类型使用）。
 */
class ContentDetail
