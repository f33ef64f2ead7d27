package ru.garbenor.tvplayer.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.garbenor.tvplayer.R
import ru.garbenor.tvplayer.data.LicenseManager

/** Экран активации: ID устройства и ввод кода; открывается, когда лицензия не активна. */
class ActivationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        val codeInput: EditText = findViewById(R.id.codeInput)
        val button: Button = findViewById(R.id.activateButton)
        val progress: ProgressBar = findViewById(R.id.activationProgress)
        val status: TextView = findViewById(R.id.activationStatus)
        findViewById<TextView>(R.id.deviceIdText).text =
            getString(R.string.device_id_label, LicenseManager.deviceId(this))

        button.setOnClickListener {
            button.isEnabled = false
            progress.visibility = View.VISIBLE
            status.text = ""
            lifecycleScope.launch {
                val result = LicenseManager.activate(
                    this@ActivationActivity, codeInput.text.toString().trim(), Build.MODEL)
                progress.visibility = View.GONE
                button.isEnabled = true
                result.onSuccess { expires ->
                    // expires is in epoch seconds; 0 means the licence never ends.
                    status.text = if (expires == 0L) getString(R.string.activation_ok_lifetime)
                    else getString(R.string.activation_ok_until,
                        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expires * 1000)))
                    startActivity(Intent(this@ActivationActivity, MainActivity::class.java))
                    finish()
                }.onFailure { status.text = it.message }
            }
        }
    }
}
