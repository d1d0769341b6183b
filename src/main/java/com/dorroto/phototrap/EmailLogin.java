/*
 * Edits the login of the receiving mailbox, stored in the private "receivingEmail" preferences.
 * The screen loads the saved values, with port 993 when none is stored. Saving trims every field
 * except the password, resets "gmailtoken" to an empty string and sends IMAPListener the "restart"
 * action. Cancel closes the screen without writing anything.
 */
package com.dorroto.phototrap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The login of the receiving mailbox that every camera sends to: address, password, IMAP server
 * and port, kept in the "receivingEmail" preferences. Opened with action "recemailauth" after the
 * mailbox refused the login. Saving restarts IMAPListener with the new login.
 */
public class EmailLogin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setrecemailtitle);
        setContentView(R.layout.emaillogin);
        final SharedPreferences mailbox = getSharedPreferences("receivingEmail", MODE_PRIVATE);
        final EditText address = findViewById(R.id.etSmtpTo);
        final EditText password = findViewById(R.id.etSmtpToPwd);
        final EditText server = findViewById(R.id.edtxtimapServer);
        final EditText port = findViewById(R.id.edtxtimapPort);
        address.setText(mailbox.getString("smtpToMail", ""));
        password.setText(mailbox.getString("smtpToPassword", ""));
        server.setText(mailbox.getString("imapServer", ""));
        port.setText(mailbox.getString("imapPort", "993"));
        // The failure banner stays hidden unless the launching intent carries this exact action
        // extra.
        if ("recemailauth".equals(getIntent().getStringExtra("action"))) {
            TextView message = findViewById(R.id.txtmessage);
            message.setText(R.string.receivingauthfailed);
            message.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnModeCancel).setOnClickListener(v -> finish());
        findViewById(R.id.btnSendMode).setOnClickListener(v -> {
            // The password is not trimmed, so a leading or trailing space in it is kept.
            mailbox.edit().putString("smtpToMail", address.getText().toString().trim())
                    .putString("smtpToPassword", password.getText().toString())
                    .putString("imapServer", server.getText().toString().trim())
                    .putString("imapPort", port.getText().toString().trim())
                    .putString("gmailtoken", "").apply();
            // This runs after apply(), so the listener is told to restart only once the new values
            // have been queued for storage.
            startService(new Intent(this, IMAPListener.class).putExtra("action", "restart"));
            finish();
        });
    }
}
