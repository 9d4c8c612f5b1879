/*
 * Holds the network constants and small helpers: root and prefix URLs, response-code checks,
 * header names and defaults, and timeouts in seconds. Nothing keeps state, so calls can come in
 * any order; the URL prefixes are fixed at compile time from BASE_URL.
 */
package com.ralrorix.petinfohelper.net.api

/**
 * 统一管理接口相关的常量。
 *
 * 约定：
 * 1) Debug 与 Release 的根地址当前相同。
 * 2) BASE_URL 为域名根（尾部包含 /api/）。
 * 3) 业务接口前缀为 BUSINESS_BASE_URL（.../petmemo/v1/）。
 */
object ApiConfig {
    // 正式环境：域名根（尾部需包含 /api/）
    const val RELEASE_BASE_URL = "https://api.service.example/api/"

    // 调试环境：域名根（尾部需包含 /api/）
    const val DEBUG_BASE_URL = "https://api.service.example/api/"

    /**
     * The prefixes below are built by concatenating this constant, so they always use the release
     * root; only currentBaseUrl picks the debug one.
     */
    const val BASE_URL = RELEASE_BASE_URL

    // 业务接口前缀（基于 BASE_URL）
    const val BUSINESS_BASE_URL: String = "${BASE_URL}petmemo/v1/"

    // 宠物业务接口前缀（child/v1/）
    const val PET_BASE_URL: String = "${BASE_URL}child/v1/"

    // 常用响应码（v2）
    const val CODE_SUCCESS: Int = 0
    // 其他可接受的成功码
    const val CODE_SUCCESS_V2: Int = 1
    const val CODE_HTTP_OK: Int = 200

    // 常用响应码校验（支持多种成功码变体）
    fun isSuccessV2(code: Int?): Boolean {
        // A null code matches none of the three and gives false; 200 passes here but fails the
        // strict check.
        return code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK
    }

    // 严格模式（只接受 1）
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    // 当前环境：debug/release 选择对应 root URL（尾部需包含 /api/）
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    // 默认请求头
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    const val BEARER_PREFIX = "Bearer "

    // 默认 UA 与 OS 类型
    const val USER_AGENT_DEFAULT = "PetMemo/1.0 (com.jidu.chongwuypetlogbox; Android)"
    const val OS_TYPE_ANDROID = "android"
    // 扩展 OS 头：客户端平台
    const val HEADER_OS_TYPE = "X-OS"

    // 超时配置（秒）
    // 连接建立超时
    const val CONNECT_TIMEOUT_SECONDS: Long = 10
    // 读取超时
    const val READ_TIMEOUT_SECONDS: Long = 15
    // 写入超时
    const val WRITE_TIMEOUT_SECONDS: Long = 15
    // 整次调用超时
    const val CALL_TIMEOUT_SECONDS: Long = 30

    // 安全处理请求头：将非可打印 ASCII 字符替换为 '_'
    fun sanitizeHeaderValue(value: String): String {
        // Works on each UTF-16 char: a tab between a and b gives a_b, a surrogate pair becomes two
        // underscores, and empty input stays empty.
        return value.map { ch -> if (ch.code in 0x20..0x7E) ch else '_' }.joinToString(separator = "")
    }
}
