/*
 * Shows the call log on two swipeable pages, all calls and missed calls, each a ListView backed by
 * its own CallsAdapter. The ViewPager and the radio group mirror each other, so switching either
 * one moves the other. Every onResume reloads both lists from CallRecordDao in AsyncInitAllCalllog
 * and pushes them into the adapters. Tapping an entry redials it through CallHelper, whose service
 * is bound in onCreate and unbound in onDestroy. The shared ContactPhotoLoader is paused while the
 * activity is hidden or a list is moving.
 */
package com.telreno.phone.other.mainui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telreno.phone.R;
import com.telreno.phone.other.adapter.CallLogViewHolder;
import com.telreno.phone.other.adapter.CallsAdapter;
import com.telreno.phone.other.adapter.ViewPagerAdapter;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.ui.BaseActivity;
import com.telreno.phone.other.ui.DeleteCallRecordActivity;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.ui.SipHome;

import java.util.List;

public class Menu2Activity extends BaseActivity implements AbsListView.OnScrollListener{

  private CallRecordDao calldao = null;

  private RadioGroup rg;

  private ViewPager vp;
  private ListView lv1;
  private ListView lv2;
  private CallsAdapter adapter1;
  private CallsAdapter adapter2;
  private List<CallRecord> allList;
  private List<CallRecord> missedCalls;
  private ContactPhotoLoader imageLoader;

  private CallHelper callHelper;
  /**
   * Only network errors give the user feedback; the other call stages do nothing here.
   */
  private CallHelper.CallListener callListener = new CallHelper.CallListener() {

    @Override
    public void onPrepare() {
    }

    @Override
    public void onRequestSent() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onNetworkError() {
      ToastUtil.showToast(Menu2Activity.this, R.string.wrongnet);
    }
  };

  private ProgressDialog progressDialog;
  private RadioButton rb1;
  private RadioButton rb2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView( R.layout.layout_menu2);

    imageLoader = ContactPhotoLoader.getInstance();
    callHelper = CallHelper.getInstance(this);
    callHelper.bindService();

    calldao = CallRecordDao.getInstance(this);
    setupView();
    addListener();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new load runs on each resume, so entries removed in DeleteCallRecordActivity or added by
    // new calls appear on return.
    new AsyncInitAllCalllog().execute();
    imageLoader.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    imageLoader.pause();
  }

  @Override
  protected void onDestroy() {
    callHelper.unbindService();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is consumed and routed to SipHome.instance.close(false) instead of the default
        // handling that would finish this activity.
        SipHome.instance.close(false);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      CallLogViewHolder holder = (CallLogViewHolder)view.getTag();
       ContactsHelper.getInstance().getCallInfoByPhoneNumber(holder.tvPhone.getTag().toString());
       
       CallRecord callRecord = (CallRecord) parent.getItemAtPosition(position);
       // Redials using the call method, country code and number stored in the record itself.
       callHelper.makeCall(Constants.CallMethod.parse(callRecord.getCallMethod()), callRecord.getCountryCode(), callRecord.getPhoneNumber(), callListener);
    }

  };

  private void setupView() {
    rg = (RadioGroup) findViewById(R.id.radioGroup1);
    rb1 = (RadioButton) findViewById(R.id.RadioButton1);
    rb2 = (RadioButton) findViewById(R.id.RadioButton2);
    LayoutInflater factory = LayoutInflater.from(this);
    // Both pages inflate the same layout, so each list is looked up inside its own inflated view
    // under the same id.
    View v1 = factory.inflate( R.layout.viewpager_listview_callrecord, null);
    View v2 = factory.inflate( R.layout.viewpager_listview_callrecord, null);
    vp = (ViewPager) findViewById( R.id.ViewPager1);
    vp.setAdapter(new ViewPagerAdapter(v1, v2));
    vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int index) {
        switch (index) {
          case 0:
            rb1.setChecked(true);
            break;

          case 1:
            rb2.setChecked(true);
            break;

          default:
            break;
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // allList is still null here because loading starts in onResume; both adapters receive their
    // data in AsyncInitAllCalllog.onPostExecute.
    adapter1 = new CallsAdapter(this, allList);
    lv1 = (ListView) v1.findViewById(R.id.listView1);
    lv1.setAdapter(adapter1);
    lv1.setOnScrollListener(this);

    adapter2 = new CallsAdapter(this, null);
    lv2 = (ListView) v2.findViewById(R.id.listView1);
    lv2.setAdapter(adapter2);
    lv2.setOnScrollListener(this);
  }

  private void addListener() {
    lv1.setOnItemClickListener(listener);
    lv2.setOnItemClickListener(listener);
    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.RadioButton1:
            vp.setCurrentItem(0);
            break;

          case R.id.RadioButton2:
            vp.setCurrentItem(1);
            break;

          default:
            break;
        }
      }
    });
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button1:
        startActivity(new Intent(this, DeleteCallRecordActivity.class));
        break;

      default:
        break;
    }
  }

  /**
   * Checking the button fires the group listener, which moves the pager to page 0.
   */
  public void showAllCallRecords() {
    rg.check(R.id.RadioButton1);
  }

  /**
   * Checking the button fires the group listener, which moves the pager to page 1.
   */
  public void showMissedCallRecords() {
    rg.check(R.id.RadioButton2);
  }

  /**
   * The list fields are assigned on the background thread and read in onPostExecute on the main
   * thread.
   */
  private class AsyncInitAllCalllog extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // 初始化全部通话记录和未接来电记录
      allList = calldao.getAll();
      missedCalls = calldao.getMissedCalls();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      adapter1.setDataChange(allList);
      adapter2.setDataChange(missedCalls);
    }

  }

  /**
   * Reuses one dialog. ProgressDialog.show already displays it when it is created, and later calls
   * show it again only if it is hidden.
   */
  private void showProgressDialog(){
    if (progressDialog == null){
      progressDialog = ProgressDialog.show(this, "", "");
    }
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  private void hideProgressDialog(){
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }
  
  // SCROLL 时listview停止加载图像
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Photos load only while the list is idle; both touch scrolling and flinging pause the loader.
    switch (scrollState) {
      case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        imageLoader.pause();
        break;
      case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        imageLoader.resume();
        break;
      case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        imageLoader.pause();
        break;
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }


}
