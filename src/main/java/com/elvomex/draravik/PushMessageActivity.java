/*
 * Shows one push message sent by a masjid, taking both objects as Serializable extras from the
 * launching intent. onCreate loads the message and then the masjid, and stops setup after the
 * layout is set if either one is absent. Otherwise it titles the toolbar with the masjid's name,
 * looks up the text views and fills them with the message's content and formatted send time.
 */
package com.elvomex.draravik;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.PushMessage;

public class PushMessageActivity extends ActionBarActivity {
    private static final String TAG = "PushMessageActivity";
    /**
     * Both keys must match the ones used by whatever puts these extras into the launching intent.
     */
    public static final String EXTRA_KEY_PUSH_MESSAGE = "pushMessage";
    public static final String EXTRA_KEY_MASJID = "masjid";
    
    PushMessage message;
    Masjid masjid;
    
    TextView titleText;
    TextView contentText;
    TextView dateText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.push_message);
        
        Bundle bundle = this.getIntent().getExtras();
        
        this.message = loadPushMessage(bundle);
        
        if (message == null)
        {
            // TODO: should log and cancel activity.
            return;
        }
        
        this.masjid = loadMasjid(bundle);
        
        if (masjid == null)
        {
            // TODO: should log and cancel activity.
            return;
        }

        // we have the masjid - update our action bar with this masjid's name.
        setupActionBar();
        
        // Must run before displayMessage, which writes into the views looked up here.
        hookElements();
        
        displayMessage(message);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.push_message_toolbar);
        toolbar.setTitle(masjid.name);
        setSupportActionBar(toolbar);
        // setSupportActionBar has to come first, or getSupportActionBar would have no toolbar to
        // enable the up arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void hookElements() {
        this.contentText = (TextView)findViewById(R.id.push_message_content);
        this.dateText = (TextView)findViewById(R.id.push_message_date);
    }

    private PushMessage loadPushMessage(Bundle bundle) {
        // The cast assumes the extra holds a PushMessage. A missing key returns null, which
        // onCreate checks for.
        PushMessage message = (PushMessage)bundle.getSerializable(EXTRA_KEY_PUSH_MESSAGE);
        return message;
    }
    
    private Masjid loadMasjid(Bundle bundle)
    {
        Masjid masjid = (Masjid)bundle.getSerializable(EXTRA_KEY_MASJID);
        return masjid;
    }

    private void displayMessage(PushMessage message) {
        // The pattern prints the hour, minutes and AM/PM marker, the literal word "on", then the
        // weekday, month, day and four-digit year.
        String dateStr = 
            DateFormat.format("K:mma 'on' E MMM d yyyy", message.sentAt)
            .toString();
        
        this.dateText.setText(dateStr);
        this.contentText.setText(message.content);
    }

}
