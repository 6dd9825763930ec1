/*
 * Shows one post, passed in through the launching Intent's extras, as a header above a paged list
 * of its comments, and lets the user send a new comment. onCreate builds the header from the
 * extras and asks for page 1. XListViewListener resets or advances mCurPage and asks again.
 * mHandler parses each reply into mCommentData and redraws the adapter. The flags mbLoadMore,
 * mbNoMore, mIsUpLoading and mIsNeedUpdate are shared by the listeners and the handler, and
 * mIsNeedUpdate decides whether leaving the screen returns RESULT_OK with "update" set to true.
 */
package com.veltera.seller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.config.MySession;
import com.veltera.util.MyHttpPost;
import com.veltera.util.XListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMmhhComment extends Activity 
{

	private XListView		mListView;
	private MmhhCommentAdapter mAdapter;
	private RelativeLayout	mReturnBt;
	private LinearLayout	mBodyLv;
	private EditText		mEdt;
	private Button			mSendBt;
	/**
	 * One-based page number sent as pageNumber. Refresh and a successful send reset it to 1,
	 * load-more raises it unless mbNoMore is set, and a failed load-more lowers it again.
	 */
	private int				mCurPage = 1;
	private boolean			mbLoadMore = false;//上拉加载更多
	private boolean			mbNoMore = false;//没有更多了
	
	/**
	 * Read from the "msgid" extra; it names the post for both fetching and sending comments.
	 */
	private int				mMsgId;
	private MmhhItemData	mMmhhData = new MmhhItemData();
	private MmhhItemView	mMmhhView;
	
	private ArrayList<CommentData> 	mCommentData = new ArrayList<CommentData>();
	
	/**
	 * getCount reports zero until the first successful page reply sets this; nothing clears it
	 * again.
	 */
	private boolean			mbRefresh = false;//禁止在数据没有下载好的时候刷新
	/**
	 * Set once a send is issued and cleared when its tag-2 reply arrives, whatever the result;
	 * while it is set, taps on send are ignored.
	 */
	private boolean			mIsUpLoading = false;
	/**
	 * Set on every send attempt, not only on success, and read when the screen is closed by the
	 * back key or the return button.
	 */
	private boolean			mIsNeedUpdate = false;
	/**
	 * One instance serves both requests; the handler reads the reply from getResponse() rather
	 * than from the Message.
	 */
	private MyHttpPost		mPost = new MyHttpPost();
	
	private void hideInputMethod()
	{
		InputMethodManager imm =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
		if (isOpen) 
		{
			imm.hideSoftInputFromWindow(mEdt.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		} 	
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 if (mIsNeedUpdate)//更新主列表数据
			 {
				 Intent it = new Intent(ActivityMmhhComment.this, MainActivity.class);
				 Bundle bd = new Bundle();
				 bd.putBoolean("update", true);
				 it.putExtras(bd);
				 setResult(RESULT_OK, it);
			 }else 
				 setResult(Activity.RESULT_CANCELED);
           finish();
		 }
         return super.onKeyDown(keyCode , event);
	  }
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mmhh_comment);
		mListView = (XListView)findViewById(R.id.listView1);
		mAdapter = new MmhhCommentAdapter();
		mListView.setXListViewListener(new XListViewListener());
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(mAdapter);
		// Returning false lets scrolls and pull gestures still reach the list after the keyboard
		// is hidden.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideInputMethod();				
				return false;
			}
		});
		
		mBodyLv = (LinearLayout)findViewById(R.id.body);
		mEdt = (EditText)findViewById(R.id.editText1);
		mBodyLv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				hideInputMethod();				
			}
		});
		mSendBt = (Button)findViewById(R.id.button1);
		mSendBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				String content = mEdt.getText().toString();
				// Whitespace-only text passes this check; only an empty box or a send already in
				// flight is refused.
				if (content == null || content.isEmpty() || mIsUpLoading)
					return;
				// Counts UTF-16 chars, so 150 is accepted and 151 is refused with a toast.
				if (content.length() > 150)
				{
					Toast.makeText(getApplicationContext(), 
							"一条评论不能超过150个字", Toast.LENGTH_SHORT).show();
					return;
				}
				postMyComment(mMsgId, content);
				mIsUpLoading = true;
				mIsNeedUpdate = true;
			}
		});
		
		mReturnBt = (RelativeLayout)findViewById(R.id.return_bt);
		mReturnBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				// CANCELED is set first and overwritten with RESULT_OK only when a send was
				// attempted, matching the back-key path.
				setResult(Activity.RESULT_CANCELED);
				if (mIsNeedUpdate)//更新主列表数据
				{
					Intent it = new Intent(ActivityMmhhComment.this, MainActivity.class);
					 Bundle bd = new Bundle();
					 bd.putBoolean("update", true);
					 it.putExtras(bd);
					 setResult(RESULT_OK, it);
				}
				finish();
			}});
		
		
		Intent it = getIntent();
		Bundle bd = it.getExtras();
		// The launching Intent must carry extras; with none, bd is null and this line throws.
		mMsgId = bd.getInt("msgid");
		mMmhhView = new MmhhItemView();
		// The header reuses the post row layout, with its delete button hidden.
		View view = LayoutInflater.from(this)
				.inflate(R.layout.mmhh_list_item, null);
		mMmhhView.rootView = view;
		mMmhhView.commentBt = (ImageView) view
				.findViewById(R.id.comment_bt);
		mMmhhView.zanTv = (TextView) view
				.findViewById(R.id.zan_tv);
		view.findViewById(R.id.del_mmhh_bt).setVisibility(View.GONE);
		mMmhhView.commentNumTv = (TextView) view
				.findViewById(R.id.comment_num_tv);
		mMmhhView.ll = (LinearLayout) view.findViewById(R.id.lll);
		mMmhhView.headpic = (ImageView) view
				.findViewById(R.id.mmhh_head_pic);
		mMmhhView.name = (TextView) view
				.findViewById(R.id.mmhh_name_tv);
		mMmhhView.content = (TextView) view
				.findViewById(R.id.mmhh_content_tv);
		mMmhhView.createTime = (TextView) view
				.findViewById(R.id.textView2);
		mMmhhView.imgs[0] = (ImageView) view
				.findViewById(R.id.imageView1);
		mMmhhView.imgs[1] = (ImageView) view
				.findViewById(R.id.imageView2);
		mMmhhView.imgs[2] = (ImageView) view
				.findViewById(R.id.imageView3);
		mMmhhView.imgs[3] = (ImageView) view
				.findViewById(R.id.imageView4);
		mMmhhView.imgs[4] = (ImageView) view
				.findViewById(R.id.imageView5);
		mMmhhView.imgs[5] = (ImageView) view
				.findViewById(R.id.imageView6);
		mMmhhView.imgs[6] = (ImageView) view
				.findViewById(R.id.imageView7);
		mMmhhView.imgs[7] = (ImageView) view
				.findViewById(R.id.imageView8);
		mMmhhView.imgs[8] = (ImageView) view
				.findViewById(R.id.imageView9);
		mMmhhView.l3 = (LinearLayout) view.findViewById(R.id.ll3);
		mMmhhView.l2 = (LinearLayout) view.findViewById(R.id.ll2);
		mMmhhView.l1 = (LinearLayout) view.findViewById(R.id.ll1);
		
		mMmhhData.imgurl = bd.getString("imgurl");
		mMmhhData.cmtNum = bd.getInt("cmtnum");
		mMmhhData.content = bd.getString("content");
		mMmhhData.createTime = bd.getString("createtime");
		mMmhhData.name = bd.getString("name");
		mMmhhData.commentNum = Integer.toString(mMmhhData.cmtNum);
		mMmhhView.commentNumTv.setText(mMmhhData.commentNum);
		mMmhhView.zanTv.setText(Integer.toString(bd.getInt("zannum")));
		// Image urls arrive under the keys "0", "1", and so on. At most nine fit, since imgs has
		// nine slots; a tenth would index past the array.
		int imgcount = bd.getInt("imgcount");
		if (imgcount != 0) {
			mMmhhData.mImageArray = new String[imgcount];
			for (int i = 0; i < imgcount; i++) {
				String url = bd.getString(Integer.toString(i));
				mMmhhData.mImageArray[i] = url;
				mMmhhView.imgs[i].setVisibility(View.VISIBLE);
				Picasso.with(this).load(mMmhhData.mImageArray[i])
						.into(mMmhhView.imgs[i]);
			}
			// INVISIBLE keeps each empty slot's space, so a partly filled row stays aligned; with
			// 4 images, slots 0 to 3 show and 4 to 8 are hidden.
			for (int i = imgcount; i < 9; i++)
				mMmhhView.imgs[i].setVisibility(View.INVISIBLE);
		}
		
		//头像
		if (mMmhhData.imgurl != null && !mMmhhData.imgurl.isEmpty() && !(mMmhhData.imgurl.equals("null"))) {
			// The avatar is loaded only for a non-empty url that is not the literal text "null";
			// otherwise the default picture is used.
			Picasso.with(this).load(mMmhhData.imgurl)
					.into(mMmhhView.headpic);
		} else {
			mMmhhView.headpic.setImageResource(R.drawable.my_headpic_default);
		}
		mMmhhView.name.setText(mMmhhData.name);
		mMmhhView.content.setText(mMmhhData.content);
		mMmhhView.createTime.setText(mMmhhData.createTime);

		// Rows are dropped by image count: 0 removes all three rows, 1 to 3 keeps only l1, 4 to 6
		// keeps l1 and l2, and 7 to 9 keeps all three.
		if (imgcount == 0) {
			mMmhhView.ll.removeView(mMmhhView.l1);
			mMmhhView.ll.removeView(mMmhhView.l2);
			mMmhhView.ll.removeView(mMmhhView.l3);
		} else if (imgcount < 4) {
			mMmhhView.ll.removeView(mMmhhView.l2);
			mMmhhView.ll.removeView(mMmhhView.l3);
		}else if (imgcount < 7)
			mMmhhView.ll.removeView(mMmhhView.l3);
		
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mmhh_item);
		rl.addView(mMmhhView.rootView);
		
		
		// The first page is requested only after the header is built; its reply comes back with
		// tag 1.
		postGetComment(mMsgId);
	}

	
	
	/**
	 * Wraps the comment in the common envelope (timestamp id, caller, signature of that id) with
	 * messageId, sellersn and content. A JSONException is only printed and the request is still
	 * sent, and the reply arrives as tag 2.
	 */
	private void postMyComment(int msgid, String content)
	{
		JSONObject json = new JSONObject();  
		JSONObject data = new JSONObject(); 
		String idd = MySession.getTimeStamp();
		try
		{
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("messageId", msgid);
			data.put("sellersn", MySession.getInstance().sellersn);
			data.put("content", content);
			json.put("data", data); 
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		mPost.postData("/message/postComment", json, mHandler, 2);
	}
	
	
	/**
	 * Uses the same envelope as postMyComment but sends mCurPage as read at call time, so callers
	 * must set the page first; the reply arrives as tag 1.
	 */
	private void postGetComment(int msgid)
	{
		JSONObject json = new JSONObject();  
		JSONObject data = new JSONObject(); 
		String idd = MySession.getTimeStamp();
		try
		{
			json.put("id", idd);
			json.put("caller", "ShopAndroid");
			json.put("sign", MySession.getSign(idd));
			data.put("messageId", msgid);
			data.put("pageNumber", mCurPage);
			json.put("data", data); 
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		mPost.postData("/message/comments", json, mHandler, 1);
	}
	
	private void stopListViewLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Called after every page reply, so it ends both pull states at once.
		mListView.setRefreshTime("刚刚");
	}
	
	
	class XListViewListener implements XListView.IXListViewListener
	{

		@Override
		public void onRefresh()
		{
			// Clearing mbLoadMore makes the handler empty the list before adding the new first
			// page.
			mbNoMore = false;
			mbLoadMore = false;
			mCurPage = 1;
			postGetComment(mMsgId);
		}

		@Override
		public void onLoadMore()
		{
			// When mbNoMore is already set, the page is not advanced, so the last page is fetched
			// again. For example, after page 3 came back empty, the next pull asks for page 3
			// again, and the list is unchanged.
			mbLoadMore = true;
			if (!mbNoMore)
				mCurPage++;
			postGetComment(mMsgId);
			
		}			
	}
	
	/**
	 * Replies arrive here by the tag given to postData: 1 is a page of comments, 2 is the result
	 * of posting one. Only code "200000" is acted on; a page refused or unparsable still ends the
	 * pull, and a load-more then steps its page number back.
	 */
	private Handler mHandler = new Handler() 
	{

		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if (msg.what == 1) 
			{
				JSONObject obj;
				try 
				{
					// A reply that fails to parse or lacks "code" jumps to the failure path below.
					obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					if (code.equals("200000")) 
					{
						JSONArray objdata = obj.getJSONArray("data");
						// Load-more appends to the list; a refresh or first load clears it first.
						if (mbLoadMore)//点击加载更多了
						{
							if (objdata.length() == 0)//没有跟多帖子了
							{
								mbNoMore = true;
								mListView.setNoMore(mbNoMore);
							}
						} else mCommentData.clear();//下拉刷新了
						int size = objdata.length();
						for (int i = 0; i < size; i++) {
							JSONObject oo = objdata.getJSONObject(i);
							
							CommentData cd = new CommentData();
							// Every element needs all four keys; a missing one throws and ends the
							// page on the failure path, without a redraw.
							cd.name = oo.getString("nickName");
							cd.headUrl = oo.getString("nickAvatar");
							cd.commentContent = oo.getString("content");
							cd.time = oo.getString("createTime");
							mCommentData.add(cd);
						}
						stopListViewLoad();
						
						// From here on, getCount reports the real size of mCommentData.
						mbRefresh = true;//允许刷新列表
						mAdapter.notifyDataSetChanged();
						return;
					}
				} catch (JSONException e) { }
				// The page is lowered only when load-more raised it. For example, on page 2 a pull
				// asks for 3, and if that fails mCurPage returns to 2 so a retry asks for 3 again.
				stopListViewLoad();
				if (mbLoadMore && !mbNoMore)
					mCurPage--;
			}
			else if (msg.what == 2)
			{
				// Cleared before parsing, so a refused or unparsable reply still re-enables
				// sending.
				mIsUpLoading = false;
				try 
				{
					JSONObject obj = new JSONObject(mPost.getResponse());
					String code = obj.getString("code");
					if (code.equals("200000")) 
					{
						Toast.makeText(getApplicationContext(), 
								"评论成功", Toast.LENGTH_SHORT).show();
						//清除文字
						mEdt.setText("");
						//收起软键盘
						hideInputMethod();
						//重新获取评论信息，从第一页起
						mbNoMore = false;
						// With load-more off and page 1, the reply replaces the whole list, so the
						// new comment appears.
						mbLoadMore = false;
						mCurPage = 1;
						mListView.setNoMore(mbNoMore);
						postGetComment(mMsgId);
						//更新列表统计数据
						mMmhhData.cmtNum++;
						// The count is raised locally, not read from the server, and commentNum is
						// kept as the string form of cmtNum.
						mMmhhData.commentNum = Integer.toString(mMmhhData.cmtNum);
						mMmhhView.commentNumTv.setText(mMmhhData.commentNum);
					}
				} catch (JSONException e) { }
				
			}
		}
	};
	
	/**
	 * One parsed comment, filled from nickName, nickAvatar, content and createTime.
	 */
	class CommentData
	{
		String headUrl;
		String name;
		String commentContent;
		String time;
	}
	
	/**
	 * Row holder stored in each row's tag so recycled rows skip the lookups.
	 */
	class CommentView
	{
		ImageView headIv;
		TextView nameTv;
		TextView commentTv;
		TextView timeTv;
	}
	
	class MmhhCommentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public MmhhCommentAdapter()
		{
			mInflater = LayoutInflater.from(ActivityMmhhComment.this);
		}
		@Override
		public int getCount() 
		{
			// Zero until the first page succeeds, so the list shows nothing before data arrives.
			return mbRefresh? mCommentData.size() : 0;
		}

		@Override
		public Object getItem(int arg0) 
		{
			// Items are never looked up through the adapter; getView reads mCommentData by
			// position directly.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A row view is inflated and given its holder only when no recycled view is passed in.
			if (convertView == null)
			{
				
				convertView = mInflater.inflate(R.layout.mmhh_comment_item, null);
				CommentView cv = new CommentView(); 
				cv.commentTv = (TextView)convertView.findViewById(R.id.content);
				cv.headIv = (ImageView)convertView.findViewById(R.id.headimg);
				cv.nameTv = (TextView)convertView.findViewById(R.id.name);
				cv.timeTv = (TextView)convertView.findViewById(R.id.time);
				convertView.setTag(cv);
			}
			
			CommentView cv = (CommentView)convertView.getTag();
			CommentData cd = mCommentData.get(position);
			// Setting the default image in the else branch stops a recycled row from keeping an
			// earlier comment's avatar.
			if (cd.headUrl != null && !cd.headUrl.isEmpty() && !(cd.headUrl.equals("null")))
			{
		    	Picasso.with(ActivityMmhhComment.this).load(cd.headUrl).into(cv.headIv);
		    } else cv.headIv.setImageResource(R.drawable.my_headpic_default);
			cv.nameTv.setText(cd.name);
			cv.commentTv.setText(cd.commentContent);
			cv.timeTv.setText(cd.time);
			return convertView;
		}
	}
	
	/**
	 * Post fields copied from the extras; cmtNum is the count, and commentNum is its displayed
	 * text.
	 */
	class MmhhItemData
	{
		String imgurl;
		int cmtNum;
		String commentNum;
		String content;
		String createTime;
		String name;
		String[] mImageArray;
	}

	/**
	 * References into the inflated header row, including nine image slots filled in three rows of
	 * three.
	 */
	class MmhhItemView
	{
		ImageView commentBt;
		TextView zanTv;

		TextView commentNumTv;
		LinearLayout ll;
		ImageView headpic;
		TextView name;
		TextView content;
		TextView createTime;
		ImageView[] imgs = new ImageView[9];
		LinearLayout imgBt;
		LinearLayout l3;
		LinearLayout l2;
		LinearLayout l1;
		View rootView;

	}
}
