/*
 * Shows the psc_home preference screen and wires its ok button to send a HEADSET_PLUG broadcast
 * carrying state 0x800 each time it is tapped.
 */
package com.htc.android.psclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

public class PSClient extends PreferenceActivity {
	private String TAG="PSClient";
	private Button debug;
	private Context context;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.psc_home);

        // The click listener below sends its broadcast through this saved base context.
        context=this.getBaseContext();
        debug=(Button) findViewById(R.id.ok);
        debug.setOnClickListener(new Button.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setAction("android.intent.action.HEADSET_PLUG");
        		// The value goes out as an int extra under the key state.
        		intent.putExtra("state",0x800);
        		context.sendBroadcast(intent);
        	}

        });
    }

}
