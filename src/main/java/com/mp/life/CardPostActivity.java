/*
 * Posts a card, meaning photos plus a short text, as a reply to thread tid. Subclasses set their
 * layout, tid and fid, then call initCard, which wires the shared photo controls and the submit
 * button. Submit hands off to PhotoPostActivity.submit, whose background step is post() here.
 * post() first fetches the reply form for formhash and posttime, then uploads the images, then
 * sends the reply. posted() reports the result on the UI thread.
 */
package com.mp.life;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写卡片：添加图片（拍照或相册）、写几句话，作为带图片的回复发到 tid 帖子里。
 * CreateCardTwoActivity 和 IndexLifeCommentCard 各自给出布局和 tid、fid。
 */
abstract class CardPostActivity extends PhotoPostActivity {
	/**
	 * Both values go straight into the reply URLs, so a subclass must set them before the user can
	 * submit; they stay empty if it does not.
	 */
	protected String tid = "", fid = "";
	private String posttime = "";
	private EditText edit;

	/**
	 * Must run after setContentView, because every control, including the ones handled by
	 * initPhotos, is looked up by id in the current layout.
	 */
	protected void initCard(int backId, int addId, int deleteId, int gridId, int imageLayoutId, int imageId,
			int editId, int submitId) {
		initPhotos(backId, addId, deleteId, gridId, imageLayoutId, imageId);
		edit = (EditText) findViewById(editId);
		findViewById(submitId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission is blocked only when there are no photos and the trimmed text is
				// empty; photos without text, or text without photos, both go through. When the
				// network check fails, the click does nothing further here.
				if (bmpList.size() == 0 && edit.getText().toString().trim().equals("")) {
					Toast.makeText(CardPostActivity.this, "请添加图片或输入内容", Toast.LENGTH_SHORT).show();
				} else if (commonUtil.isNetworkAvailable()) {
					submit("卡片上传中...");
				}
			}
		});
	}

	@Override
	protected String post() {
		// 回复表单的 formhash、posttime
		List<NameValuePair> hidden = new ArrayList<NameValuePair>();
		String formUrl = "http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid="
				+ fid + "&tid=" + tid + "&uid=" + uid;
		// The form request is sent with an empty parameter list; the ids travel in the URL.
		JSONObject form = jp.makeHttpRequest(formUrl, "POST", hidden);
		try {
			// formhash must be stored before uploadImages runs, because every image upload puts
			// formhash in its URL.
			formhash = form.getString("formhash");
			posttime = form.getString("posttime");
		} catch (JSONException e) {
			e.printStackTrace();
			// "0" is the value posted() treats as failure; returning here skips the image upload
			// and the reply.
			return "0";
		}
		// attachnew is a comma-terminated list of attachment ids, for example "12,15,", or "" when
		// no image was uploaded.
		String attachnew = uploadImages("http://forum.example", fid, "card_");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", formhash));
		params.add(new BasicNameValuePair("posttime", posttime));
		params.add(new BasicNameValuePair("message", edit.getText().toString()));
		params.add(new BasicNameValuePair("username", username));
		String url = "http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid=" + fid
				+ "&tid=" + tid + "&extra=page%3D1&replysubmit=yes&uid=" + uid
				+ "&attachnew_android=" + attachnew;
		JSONObject json = jp.makeHttpRequest(url, "POST", params);
		String s = "0";
		try {
			// If the key is missing, s keeps "0" and the post is reported as failed.
			s = json.get("success").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	@Override
	protected void posted(String result) {
		// Only the exact string "0" counts as failure; any other success value, for example "1",
		// closes the screen.
		if (result.equals("0")) {
			Toast.makeText(this, "发布失败!请重新发布！", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "发布成功！", Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	}
}
