/*
 * Lists this app's stored push messages and can jump straight to one message's detail page.
 * onCreate binds an adapter to the messages list and fills it from MessageDao for the current
 * appId. When opened with MsgId and PushPropertyData extras, as the type 5 push path does, it
 * builds a RichPushMessage and starts AOEMessagDetailActivity with it. The list and the close
 * button use ItemClickListener and CloseClickListener, each built with this activity.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.core.db.dao.MessageDao;
import com.cmcc.aoe.richpush.RichPushMessage;
import com.cmcc.aoe.util.ResourceUtils;

import java.util.ArrayList;

public class AOEMessageBoxActivity extends Activity {

	private ListView listView;
	private RelativeLayout emptyView;
	private MessageDao dataManager;
	/**
	 * Shared with the adapter by reference; loadMessages adds into it rather than replacing it, so
	 * the adapter sees the new rows.
	 */
	ArrayList messages;
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	private MessageListAdapter adapter;
	private Button closeButton;

    /**
     * 初始化消息盒子的界面，设置消息列表的监听器。
     * 
     * 进入消息盒子，这是创建起来的界面，待用户点击消息后再进入消息详情
     * @param savedInstanceState
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtils.getLayoutId(this, "aoemessagebox"));
		
		String appId = AoeUtil.getAppId(this);
		
		// Initialize message data manager
		dataManager = new MessageDao(this);
		// Initialize list view
		listView = (ListView)this.findViewById(ResourceUtils.getViewId(this, "lstAOEMsgBox"));
		emptyView = (RelativeLayout) this.findViewById(ResourceUtils.getViewId(this, "rlAOEMsgboxEmpty"));
		// Load history messages
		messages = new ArrayList();
		// The adapter is attached before loading so the notifyDataSetChanged call in loadMessages
		// refreshes a bound list.
		adapter = new MessageListAdapter(this, messages);
		listView.setAdapter(adapter);
		loadMessages(appId);

		listView.setOnItemClickListener(itemClickListener);
		
		// Get the close button and set listeners.
		closeButton = (Button)this.findViewById(ResourceUtils.getViewId(this, "btnAOEMsgBoxLeft"));
		closeButton.setOnClickListener(new CloseClickListener(this));
		
		// 创建立即进入某个消息详情的处理
		// 如果是从推送点击进入，可以获取消息id及url传入detail消息详情
		Intent i = this.getIntent();
		if(i != null) {
			String id = i.getStringExtra("MsgId");
			String content = i.getStringExtra("PushPropertyData");
			// A missing or empty id skips the shortcut. url may still be null, and the detail page
			// then finishes unless a saved HTML file exists.
			if(id != null && id.length() > 0) {
					RichPushMessage richMessage = new RichPushMessage();
					richMessage.msgId = id;
					richMessage.url = content;
					Bundle bundle = new Bundle();
					bundle.putSerializable("RichPushData", richMessage);
					startActivityWithExtras(AOEMessagDetailActivity.class, bundle);
			}
		}
	}
	

    @Override
    protected void onResume() {
    	super.onResume();

    }


    private void loadMessages(String appId) {
    	// Messages are read only when external storage is mounted with at least 1 MB free;
    	// otherwise the empty view shows even if records exist.
    	if(isSdcardAvailable()) {   
    		ArrayList stored = dataManager.query(appId);
    		if(stored != null &&  stored.size() > 0) {
    			messages.addAll(stored);
        		emptyView.setVisibility(View.GONE);
    			listView.setVisibility(View.VISIBLE);
    		} else {
        		emptyView.setVisibility(View.VISIBLE);
    			listView.setVisibility(View.GONE);
    		}
    	} else {
    		emptyView.setVisibility(View.VISIBLE);
   			listView.setVisibility(View.GONE);
    	}
    	
    	adapter.notifyDataSetChanged();
    }


	private boolean isSdcardAvailable() {
	     String status = Environment.getExternalStorageState();   

	     boolean available = status.equals(Environment.MEDIA_MOUNTED);   
	     if(available) {
	    	 // Require at least 1 MB of free space
	    	 long SDCARD_MIN_SIZE = 1;
	    	 String path = Environment.getExternalStorageDirectory().getPath();   
	    	 StatFs stat = new StatFs(path);         
	         long blockSize = stat.getBlockSize();   
	         long availableBlocks = stat.getAvailableBlocks();   
	         // Example: 4096-byte blocks with 200 available give 819200 bytes, which
	         // integer-divides to 0 MB and fails the 1 MB check.
	         if((availableBlocks*blockSize)/(1024*1024) < SDCARD_MIN_SIZE) {
	        	 available = false;
	         }
	     }
	     return available; 
	}
	
    protected void startActivityWithExtras(Class<?> activityClass, Bundle intentExtras) {
    	Intent newActivity = new Intent(this, activityClass);
    	// With null extras the activity is still started, just without extras.
    	if (null != intentExtras) {
    		newActivity.putExtras(intentExtras);
    	}
    	startActivity(newActivity);
    }
}
