/*
 * Lists tags, each with a follow label, from maps holding tagname, isfollowed and tagid. getView
 * recycles rows through a ViewHolder and sets the label's text and string tag from isfollowed. It
 * wires two clicks: the label starts a Followed task with the context, the label view, the tagid
 * and the constructor's formhash, while the rest of the row opens XiaoXiTagDetailActivity with the
 * tagid.
 */
package com.mp.xiaoxi;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClassName:XiaoXiTagAdapter
 */
public class XiaoXiTagAdapter extends BaseAdapter {
	//列表数据
	public List<Map<String, Object>> mList;
	Context context;
	/**
	 * Taken from the constructor and handed unchanged to every Followed task this adapter creates.
	 */
	String formhash;
	private LayoutInflater mInflater;
	
	public XiaoXiTagAdapter(Context context, List<Map<String, Object>> pList, String formhash) {
		this.formhash=formhash;
		this.context=context;
		mInflater = LayoutInflater.from(context);
		// Keeps a non-empty caller list as the same object, and replaces null or empty input with
		// a new empty list.
		if(pList != null && pList.size()>0){
			mList = pList;
		}else{
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declared final so the label's click listener can reach the holder, including a holder
		// taken from a recycled row.
		final ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.xiaoxi_tag_item, null);
			holder.xiaoxi_tag_name = (TextView) convertView
					.findViewById(R.id.xiaoxi_tag_name);
			holder.xiaoxi_tag_followed = (TextView) convertView
					.findViewById(R.id.xiaoxi_tag_followed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		holder.xiaoxi_tag_name.setText(mList.get(position).get("tagname").toString());
		// An isfollowed of "0" gives the "+ 关注" text and tag "0", and any other value gives "已关注"
		// and tag "1". The label's tag thus carries the same state as its text.
		if(mList.get(position).get("isfollowed").toString().equals("0")){
			holder.xiaoxi_tag_followed.setText("+ 关注");
			holder.xiaoxi_tag_followed.setTag("0");
		}else{
			holder.xiaoxi_tag_followed.setText("已关注");
			holder.xiaoxi_tag_followed.setTag("1");
		}
		holder.xiaoxi_tag_followed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				// A new Followed task is made on each click, and the tagid is read at click time
				// from the row's current position.
				Followed followed = new Followed(context,holder.xiaoxi_tag_followed, mList.get(position).get("tagid").toString(),formhash);
				followed.execute();
			}
		});
		// The row click is separate from the label click and only opens the tag detail screen.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, XiaoXiTagDetailActivity.class);
				intent.putExtra("tagid",mList.get(position).get("tagid").toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView xiaoxi_tag_name;
		public TextView xiaoxi_tag_followed;
	}
}
