/*
 * Logs the user in with a phone number and an SMS code through AuthApiService. Send code checks
 * the phone and the privacy box, asks the server for a code and counts down before the button can
 * be used again. Login checks phone, code and the privacy box, calls the login endpoint and, on a
 * success code, stores the token, nickname and phone in UserPrefs and finishes with RESULT_OK.
 * Failures show the server's message (or the exception's) in a toast and leave the form as it is.
 */
package com.ralrorix.petinfohelper.ui.login

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.net.api.ApiConfig
import com.ralrorix.petinfohelper.net.api.AuthApiService
import com.ralrorix.petinfohelper.net.api.LoginData
import com.ralrorix.petinfohelper.net.api.LoginReq
import com.ralrorix.petinfohelper.net.api.SendCodeReq
import com.ralrorix.petinfohelper.net.api.UserInfo
import com.ralrorix.petinfohelper.net.http.NetworkManager
import com.ralrorix.petinfohelper.util.SystemBars
import com.ralrorix.petinfohelper.util.UserPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 手机号 + 验证码登录。 */
class LoginActivity : AppCompatActivity() {

    private val api by lazy { NetworkManager.createBusinessService(AuthApiService::class.java) }

    private lateinit var tilPhone: TextInputLayout
    private lateinit var tilCode: TextInputLayout
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var cbPrivacy: CheckBox
    private lateinit var btnSendCode: TextView
    private lateinit var btnLogin: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)
        tilPhone = findViewById(R.id.til_phone)
        tilCode = findViewById(R.id.til_code)
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        cbPrivacy = findViewById(R.id.cb_privacy)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnLogin = findViewById(R.id.btn_login)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        btnSendCode.setOnClickListener { sendCode() }
        btnLogin.setOnClickListener { login() }
    }

    /** 11 位数字、以 1 开头的手机号；不合格时在输入框下显示提示并返回 null。 */
    private fun readPhone(): String? {
        val phone = etPhone.text?.toString()?.trim().orEmpty()
        if (phone.length != 11 || phone[0] != '1' || !phone.all { it.isDigit() }) {
            tilPhone.error = getString(R.string.login_phone_hint)
            return null
        }
        tilPhone.error = null
        return phone
    }

    private fun privacyAgreed(): Boolean {
        if (!cbPrivacy.isChecked) {
            Toast.makeText(this, R.string.login_privacy_required, Toast.LENGTH_SHORT).show()
        }
        return cbPrivacy.isChecked
    }

    private fun sendCode() {
        val phone = readPhone() ?: return
        if (!privacyAgreed()) return
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            val resp = runCatching { api.sendCode(SendCodeReq(phone)) }
            val r = resp.getOrNull()
            if (r == null || !ApiConfig.isSuccessV2(r.code)) {
                val msg = resp.exceptionOrNull()?.message ?: r?.message
                Toast.makeText(this@LoginActivity, msg?.ifBlank { null } ?: "验证码发送失败", Toast.LENGTH_SHORT).show()
                btnSendCode.isEnabled = true
                return@launch
            }
            Toast.makeText(this@LoginActivity, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
            // The button stays disabled while it counts down, then offers to send again.
            for (left in RESEND_SECONDS downTo 1) {
                btnSendCode.text = getString(R.string.login_countdown, left)
                delay(1000)
            }
            btnSendCode.setText(R.string.login_send_code)
            btnSendCode.isEnabled = true
        }
    }

    private fun login() {
        val phone = readPhone() ?: return
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            tilCode.error = getString(R.string.login_code_hint)
            return
        }
        tilCode.error = null
        if (!privacyAgreed()) return
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            val resp = runCatching { api.login(LoginReq(phone, code)) }
            val r = resp.getOrNull()
            val data: LoginData? = r?.data
            if (r == null || !ApiConfig.isSuccessV2(r.code) || data == null || data.token.isBlank()) {
                val msg = resp.exceptionOrNull()?.message ?: r?.message
                Toast.makeText(this@LoginActivity, msg?.ifBlank { null } ?: "登录失败", Toast.LENGTH_SHORT).show()
                btnLogin.isEnabled = true
                return@launch
            }
            UserPrefs.token = data.token
            // Gson may leave user or its fields null even though the types say otherwise.
            val user: UserInfo? = data.user
            UserPrefs.nickname = user?.nickname.orEmpty()
            UserPrefs.userPhone = user?.phone?.takeIf { it.isNotBlank() } ?: phone
            Toast.makeText(this@LoginActivity, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val RESEND_SECONDS = 60
    }
}
