/*
 * Second step of writing a card: it takes the chosen place's thread id and name from the intent
 * extras and shows the name as the title. It then wires the shared controls, so photo handling and
 * posting follow CardPostActivity.
 */
package com.mp.life;

import android.os.Bundle;
import android.widget.TextView;

import com.mp.maoguo.R;

/**
 * 写卡片第二步：地点选好后（extras tid、title 地点名），添加图片（拍照或相册）、写几句话，
 * 作为带图片的回复发到这个地点的帖子里。
 */
public class CreateCardTwoActivity extends CardPostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_card_two);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		// 地点帖子；它所在的版块由服务器按 tid 确定，fid 留空
		tid = getIntent().getStringExtra("tid");
		((TextView) findViewById(R.id.create_card_two_title)).setText(getIntent().getStringExtra("title"));
		// Comes after setContentView because initCard finds every control by id in this layout;
		// tid is only read later, when post() runs.
		initCard(R.id.create_card_two_back, R.id.create_card_two_add, R.id.create_card_two_delete,
				R.id.create_card_two_gridview, R.id.create_card_two_image_layout, R.id.create_card_two_image,
				R.id.create_card_two_edit, R.id.create_card_two_submit);
	}
}
