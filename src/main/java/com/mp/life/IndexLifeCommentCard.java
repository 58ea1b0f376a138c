/*
 * Adds a card to an existing thread. On creation it immediately opens the camera or the gallery,
 * as chosen by the type extra, and takes the thread and forum ids from hid_tid and hid_fid. It
 * then wires the shared controls through initCard.
 */
package com.mp.life;

import android.os.Bundle;

import com.mp.maoguo.R;

/**
 * 给帖子添加卡片：拍照或从相册选图（extra type 为 "camera" 或 "native"），写几句话，
 * 作为带图片的回复发到帖子里。extras：hid_tid、hid_fid、hid_pid（主楼）、tid。
 * 发布成功后回到帖子详情，详情在 onResume 里重新加载，新卡片就显示出来。
 */
public class IndexLifeCommentCard extends CardPostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_comment_card);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		// Any type other than "camera", including a missing extra, opens the gallery. The picked
		// image arrives in onActivityResult after onCreate has finished, so the grid adapter from
		// initCard already exists.
		if ("camera".equals(getIntent().getStringExtra("type"))) {
			photo();
		} else {
			album();
		}
		tid = getIntent().getStringExtra("hid_tid");
		fid = getIntent().getStringExtra("hid_fid");
		initCard(R.id.index_life_comment_card_back, R.id.index_life_comment_card_add,
				R.id.index_life_comment_card_delete, R.id.index_life_comment_card_gridview,
				R.id.index_life_comment_card_image_layout, R.id.index_life_comment_card_image,
				R.id.index_life_comment_card_edit, R.id.index_life_comment_card_submit);
	}
}
