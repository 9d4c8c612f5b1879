/*
 * Carries an optional numeric error code with its message; the one-argument constructor leaves the
 * code null.
 */
package com.ralrorix.petinfohelper.net.api

class ApiException(val errorCode: Int?, val errorMessage: String) : RuntimeException(errorMessage) {
    constructor(errorMessage: String) : this(null, errorMessage)

    override fun toString(): String {
        return "ApiException(code=$errorCode, message=$errorMessage)"
    }
}
