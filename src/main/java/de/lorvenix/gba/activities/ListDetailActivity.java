/*
 * Shows one ListEntry, passed as the serializable extra "listEntry", as its title plus
 * HTML-rendered text in a padded TextView built in code.
 */
package de.lorvenix.gba.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.lorvenix.portal.dto.ListEntry;

/**
 * Shows one list entry (extra "listEntry"): its title above, its text below.
 */
public class ListDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, or the next line dereferences null.
        ListEntry entry = (ListEntry) getIntent().getSerializableExtra("listEntry");
        setTitle(entry.getTitle());
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // A null text renders as empty.
        text.setText(Html.fromHtml(entry.getText() == null ? "" : entry.getText()));
        setContentView(text);
    }
}
