/*
 * Shows an about screen with the version text taken from MyApplication.localVersionName. Tapping
 * the phone row fires ACTION_VIEW on a tel: URI, which hands the number to a dialer rather than
 * calling directly. The back button and the system back key both close the screen with the same
 * slide-out animation. That animation reverses the slide-in set in onCreate.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.utils.MyApplication;

public class AboutUsActivity extends Activity {

	private Button aboutBack;
	private TextView version_text;
	private RelativeLayout about_us_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		aboutBack = (Button) this.findViewById(R.id.aboutus_back);
		version_text = (TextView) this.findViewById(R.id.version_text);
		about_us_phone = (RelativeLayout) this
				.findViewById(R.id.about_us_phone);
		version_text.setText("版本: " + MyApplication.localVersionName);
		about_us_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String uri = "tel:01234567890";
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(uri));
				startActivity(intent);
			}
		});
		aboutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so that this animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

}
