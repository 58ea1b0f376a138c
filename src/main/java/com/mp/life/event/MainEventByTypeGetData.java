/*
 * Loads one page of event listings on a background thread and shows it in the event list of
 * MainEventByTypeActivity. The constructor copies the page number, list views and adapter from
 * that activity's static fields. doInBackground builds the request URL from the activity's static
 * filter state, also writing some of that state back, then fetches JSON and turns each listed
 * event into a map with a computed distance. onPostExecute runs on the UI thread and either
 * replaces the adapter's rows (a refresh) or appends them (load more), depending on whether index
 * equals DRAG_INDEX.
 */
package com.mp.life.event;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventByTypeGetData extends AsyncTask<String, String, String> {

    /**
     * Compared with DRAG_INDEX in both phases: equal means a pull-to-refresh that restarts at page
     * 1, anything else means loading the next page.
     */
    private int index;
    private int DRAG_INDEX;
    private int page;
    /**
     * Stays 0 if the response fails to parse before "nextpage" is read, so the list is then told
     * that loading more has finished.
     */
    private int nextpage = 0;
    private JSONParser jp;
    private Context context;
    private Activity activity;
    private String formhash;
    private String subtypeid;
    private MyApplication myApplication;
    private CommonUtil commonUtil;


    /**
     * Replaced in doInBackground by a fresh list holding only this request's rows, which
     * onPostExecute hands to the adapter.
     */
    private List<Map<String, Object>> mapList;


    private RelativeLayout index_life_pro;
    private TextView index_life_refere;
    private DragListView index_life_listview;
    private MainEventAdapter mainEventAdapter;

    public MainEventByTypeGetData(int index,Context context,Activity activity,String subtypeid) {
        myApplication = (MyApplication)activity.getApplication();

        this.index = index;
        this.DRAG_INDEX = MainEventByTypeActivity.DRAG_INDEX;
        this.page = MainEventByTypeActivity.page;
        this.mapList = MainEventByTypeActivity.mapList;
        this.subtypeid=subtypeid;

        this.index_life_pro = MainEventByTypeActivity.index_life_pro;
        this.index_life_refere = MainEventByTypeActivity.index_life_refere;
        this.index_life_listview = MainEventByTypeActivity.index_life_listview;
        this.mainEventAdapter = MainEventByTypeActivity.mainEventAdapter;
        this.context=context;
        this.activity=activity;

        jp = new JSONParser(context) ;
        commonUtil=new CommonUtil(context);
    }

    @Override
    protected String doInBackground(String... arg0) {
        // page is this task's copy of MainEventByTypeActivity.page, so a load more requests one
        // past the activity's value at construction time.
        if(index==DRAG_INDEX){
            page=1;
        }else{
            page++;
        }
        String GetDataUrl = "";

        mapList = new ArrayList<Map<String,Object>>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();


        // If type is neither "first" nor "city", GetDataUrl stays empty and the stored URL becomes
        // only the "&gwhen=" suffix.
        if (MainEventByTypeActivity.type.equals("first")) {
            MainEventByTypeActivity.first = true;
            // area selects the filter parameter: areaid with the activity's areaid, or distid with
            // its subareaid.
            if(MainEventByTypeActivity.area){
                GetDataUrl = "http://eventsite.example/"
                        + "forum.php?mod=zmactivity&cityid="
                        + myApplication.getCityid() + "&type="
                        + MainEventByTypeActivity.typeid + "&androidflag=1&areaid="
                        + MainEventByTypeActivity.areaid + "&page=" + page;
            }else{
                GetDataUrl = "http://eventsite.example/"
                        + "forum.php?mod=zmactivity&cityid="
                        + myApplication.getCityid() + "&type="
                        + MainEventByTypeActivity.typeid + "&androidflag=1&distid="
                        + MainEventByTypeActivity.subareaid + "&page=" + page;
            }
        }else if(MainEventByTypeActivity.type.equals("city")){
            if(MainEventByTypeActivity.area){
                // After a "first" load, the filter is sent as type=typeid; otherwise as
                // subtype=subtypeid.
                if(MainEventByTypeActivity.first){
                    GetDataUrl = "http://eventsite.example/"
                            + "forum.php?mod=zmactivity&cityid="
                            + myApplication.getCityid() + "&areaid=" + subtypeid
                            + "&androidflag=1&type=" + MainEventByTypeActivity.typeid
                            + "&page=" + page;
                }else{
                    GetDataUrl = "http://eventsite.example/"
                            + "forum.php?mod=zmactivity&cityid="
                            + myApplication.getCityid() + "&areaid=" + subtypeid
                            + "&androidflag=1&subtype=" + MainEventByTypeActivity.subtypeid
                            + "&page=" + page;
                }
            }else{
                // Records the chosen district so a later "first" load with area false sends it as
                // distid.
                MainEventByTypeActivity.subareaid = subtypeid;
                if(MainEventByTypeActivity.first){
                    // A subtypeid of "0" switches to whole-area filtering and sets area to true,
                    // so later requests also take the areaid branches.
                    if(subtypeid.equals("0")){
                        MainEventByTypeActivity.area=true;
                        GetDataUrl = "http://eventsite.example/"
                                + "forum.php?mod=zmactivity&cityid="
                                + myApplication.getCityid() + "&areaid=" + MainEventByTypeActivity.areaid
                                + "&androidflag=1&type=" + MainEventByTypeActivity.typeid
                                + "&page=" + page;
                    }else{
                        GetDataUrl = "http://eventsite.example/"
                                + "forum.php?mod=zmactivity&cityid="
                                + myApplication.getCityid() + "&distid=" + subtypeid
                                + "&androidflag=1&type=" + MainEventByTypeActivity.typeid
                                + "&page=" + page;
                    }
                }else{
                    if(subtypeid.equals("0")){
                        MainEventByTypeActivity.area=true;
                        GetDataUrl = "http://eventsite.example/"
                                + "forum.php?mod=zmactivity&cityid="
                                + myApplication.getCityid() + "&areaid=" + MainEventByTypeActivity.areaid
                                + "&androidflag=1&subtype="+MainEventByTypeActivity.subtypeid
                                + "&page=" + page;
                    }else{
                        GetDataUrl = "http://eventsite.example/"
                                + "forum.php?mod=zmactivity&cityid="
                                + myApplication.getCityid() + "&distid=" + subtypeid
                                + "&androidflag=1&subtype="+MainEventByTypeActivity.subtypeid
                                + "&page=" + page;
                    }
                }

            }
        }
        // "three" reuses the previously stored URL and replaces only its "&gwhen=" value with the
        // tag of index_life_type_three. Every other call stores the newly built URL.
        if(subtypeid.equals("three")){
            // A stored URL without "&gwhen=" (the 最新 and 附近 lists) is kept whole.
            String fontUrl=MainEventByTypeActivity.GetDataUrl.split("&gwhen=")[0];
            MainEventByTypeActivity.GetDataUrl=fontUrl+"&gwhen="+ MainEventByTypeActivity.index_life_type_three.getTag().toString();
        }else{
            MainEventByTypeActivity.GetDataUrl = GetDataUrl+"&gwhen="+ MainEventByTypeActivity.index_life_type_three.getTag().toString();
        }
        // The parameter list is empty; all filters travel in the query string of the stored URL.
        JSONObject json = jp.makeHttpRequest(MainEventByTypeActivity.GetDataUrl, "GET", params);
        //判断返回的值是否正确
        try {
            // A JSONException ends parsing, but rows added before it stay in mapList and are still
            // shown.
            JSONObject data=json.getJSONObject("data");
            formhash=data.getString("formhash");
            nextpage=data.getInt("nextpage");
            // The user's position from MyApplication is the start point for every row's distance.
            LatLng start = new LatLng(MyApplication.mysmall, MyApplication.mybig);
            JSONArray display = data.getJSONArray("list");
            for (int i = 0; i < display.length(); i++) {
                JSONObject c = display.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("tid", c.get("tid"));
                map.put("subject", c.get("subject"));
                map.put("city", c.get("city"));
                map.put("address", c.get("address"));
                map.put("intro", c.get("intro"));
                map.put("typeid", c.get("typeid"));
                map.put("type", c.get("type"));
                map.put("replies", c.get("replies"));
                map.put("liketimes", c.get("liketimes"));
                map.put("isliked", c.get("isliked"));
                map.put("iscollected", c.get("iscollected"));
                //距离
                String mapApiMark=c.get("mapapimark").toString();
                // Missing, "null" or "0" marks become "0,0", so the distance is measured to
                // coordinate 0,0.
                if(mapApiMark.equals("") || mapApiMark==null || mapApiMark.equals("null") || mapApiMark.equals("0")){
                    mapApiMark="0,0";
                }
                String[] data2 = mapApiMark.split(",");
                // The mark's second value is used as the latitude and its first as the longitude,
                // matching LatLng(latitude, longitude).
                double small = Double.parseDouble(data2[1]);
                double big = Double.parseDouble(data2[0]);
                LatLng end = new LatLng(small, big);
                // Casting to long drops the fraction, so the string holds no dot and the split
                // below returns the whole number in data3[0].
                String meter = String.valueOf((long) AMapUtils.calculateLineDistance(start, end));
                String[] data3 = meter.split("\\u002E");
                int metres = Integer.parseInt(data3[0]);
                // Only values above 1000 switch to kilometres: 2345 m shows as "2.345km", while
                // exactly 1000 stays "1000m".
                if (metres > 1000) {
                    // 1500 m shows as "1.5km".
                    double km=metres/1000.0;
                    map.put("distance", String.valueOf(km)+"km");
                } else {
                    map.put("distance", data3[0]+"m");
                }

                //用户图片
                String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
                map.put("authorImage", authorImage);
                map.put("authorid", c.get("authorid"));
                map.put("author", c.get("author"));

                // The event's relative image path is prefixed with the site base URL.
                map.put("image", "http://eventsite.example/" + c.get("image"));
                mapList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A refresh hides the progress and retry views, which load more leaves as they are.
        if (index==DRAG_INDEX){
            index_life_pro.setVisibility(View.GONE);
            index_life_refere.setVisibility(View.GONE);
            // The adapter's old rows are cleared before its list is replaced with this page's
            // rows.
            mainEventAdapter.mList.clear();
            mainEventAdapter.mList = mapList;
            mainEventAdapter.notifyDataSetChanged();
            // Ends the pull-to-refresh state before the load-more state is updated.
            index_life_listview.onRefreshComplete();
            // A nextpage of 0 passes true to onLoadMoreComplete and any other value passes false.
            // This includes a response that failed to parse.
            if(nextpage==0){
                index_life_listview.onLoadMoreComplete(true);
            }else{
                index_life_listview.onLoadMoreComplete(false);
            }

        }else{
            // Load more keeps the existing rows and appends this page's rows after them.
            mainEventAdapter.mList.addAll(mapList);
            mainEventAdapter.notifyDataSetChanged();
            if(nextpage==0){
                index_life_listview.onLoadMoreComplete(true);
            }else{
                index_life_listview.onLoadMoreComplete(false);
            }
        }
    }

}
