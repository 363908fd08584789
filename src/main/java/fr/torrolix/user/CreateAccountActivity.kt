/*
 * A button click sends the typed email and password together with the purchase token and product
 * id from StorageHelper. Only a success whose body holds a parsable "user" object stores the sync
 * flag and credentials, sets the user and closes the screen. Every other outcome leaves the stored
 * state alone and shows the status code in tvError.
 */
package fr.torrolix.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import fr.torrolix.R
import fr.torrolix.beans.App
import fr.torrolix.beans.user.User
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.StorageHelper
import fr.torrolix.helpers.UrlHelper

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

/**
 * Creates an account tied to the stored in-app purchase. Success marks the purchase as synced,
 * stores the credentials and sets the user.
 */
class CreateAccountActivity : NMActivity() {

    companion object {
        fun startCreateAccount(activity: Activity) {
            activity.startActivity(Intent(activity, CreateAccountActivity::class.java))
        }
    }

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)

        // !! turns a view missing from the layout into an immediate exception here rather than a
        // later one.
        etEmail = findViewById<EditText>(R.id.et_create_account_email)!!
        etPassword = findViewById<EditText>(R.id.et_create_account_password)!!
        tvError = findViewById<TextView>(R.id.tv_create_account_error)!!
        findViewById<View>(R.id.btn_create_account)!!.setOnClickListener { create() }
    }

    private fun create() {
        hideKeyboard()
        val email = etEmail.text.toString()
        val password = etPassword.text.toString()
        val storage = StorageHelper.with(this)
        UrlHelper.with(this).createAccount(email, password, storage.purchaseToken, storage.productId, object : UrlHelper.UrlHelperListener {
            override fun onSuccess(json: JSONObject) {
                val user = try {
                    User(json.getJSONObject("user"))
                } catch (e: JSONException) {
                    // The request succeeded but its body lacked a valid user, so 200 is shown as
                    // the code.
                    showError(200)
                    // Returns from onSuccess, skipping every store below.
                    return
                }
                storage.storeSync(true)
                storage.storeUser(email, password)
                App.setUser(this@CreateAccountActivity, user)
                finish()
            }

            override fun onFailure(statusCode: Int, body: String?, e: IOException?) {
                // Every failure, 401 included, shows the same message with its code; the body and
                // exception are not shown.
                showError(statusCode)
            }
        })
    }

    private fun showError(statusCode: Int) {
        tvError.text = getString(R.string.user_error, statusCode)
        tvError.visibility = View.VISIBLE
    }
}
