/*
 * Lists the doctor's bookings page by page from the server in a CustomerListView. loadData
 * requests the current page, and doSuccess appends the parsed Book objects to bookList, which the
 * adapter shares, clearing it first when the response is page 1. Pull-to-refresh and onResume
 * reset page to 1, and load-more increments it. The footer shows while the server total exceeds
 * the loaded count, and tapping a row opens BookDetailScreen with values cached in that row's
 * ViewHolder.
 */
package com.seldelor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldelor.doctor.R;
import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Book;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListScreen extends BaseNavigateActivity {

	private String TAG = BookListScreen.class.getSimpleName();
	
	/**
	 * 列表菜单
	 */
	CustomerListView customerListView = null;
	/**
	 * 预约列表适配器
	 */
	BookAdatper bookAdatper = null;
	/**
	 * Same list instance the adapter reads, so changes made in doSuccess appear after
	 * notifyDataSetChanged.
	 */
	private List<Book> bookList = new ArrayList<Book>();
	/**
	 * 列表数据当前页面
	 */
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultationlist);
		
		customerListView = (CustomerListView) findViewById(R.id.order_listview);
		customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				loadData();
				// Called right after the request is started, not when its result arrives.
				customerListView.onRefreshComplete();
			}
		});

		customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			@Override
			public void onLoad() {
				nextPageData();
			}
		});

		customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Relies on getView having stored a ViewHolder as the row's tag.
				ViewHolder viewHolder = (ViewHolder)view.getTag();
		    	Intent intent = new Intent(BookListScreen.this, BookDetailScreen.class);
				intent.putExtra("name", viewHolder.name.getText().toString());
				intent.putExtra("time", viewHolder.period);
				intent.putExtra("bookId", viewHolder.bookId);
				intent.putExtra("status", viewHolder.bookStatus);
				intent.putExtra("amount", viewHolder.amount);
		    	BookListScreen.this.startActivity(intent);
			}
		});

		
		bookList = new ArrayList<Book>();

		bookAdatper = new BookAdatper(this,bookList);

		customerListView.setAdapter(bookAdatper);
		
		// onResume also loads page 1, so a fresh start issues two requests.
		initData();
	}
    
    @Override
	protected void onResume() {
		// Resets paging so returning from the detail screen reloads from the first page.
		page = 1;
		loadData();
		Log.e(TAG, "BookListScreen ONRESUME");
		super.onResume();
	}
	
	/**
     * 
     * 加载预约记录
     */
    private void initData(){
    	
    	
    	loadData();
    }
    
    /**
     * 查询预约记录列表
     */
    private void loadData()
    {
    	
    	// Without network no request is made and the list keeps its current rows.
    	if (NetworkUtil.isNetworkAvailable(this)) {
    		
    		TimeConsumingTask t = new TimeConsumingTask(this,true);
    		t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_CONSULT_BOOK_LIST_D
					+ "?" + "page=" + page, null, "正在加载..", "GET");
    	}
    }
    
	/**
	 * 获取下一页预约记录
	 */
	private void nextPageData() {
		page++;
		loadData();
	}
    @Override
	protected void doSuccess(Object result)
	{
		JSONObject resultObject = (JSONObject) result;
    	try {
			//获取查询的参数
    		
			int pageIndex = resultObject.getInt("page");
			 
			// Value unused, but a missing size key throws and skips the whole update.
			resultObject.getInt("size");
			
			int total = resultObject.getInt("total");
    		
            JSONArray bookArray = resultObject.getJSONArray("list");
            
            if(pageIndex == 1)
            {
            	bookList.clear();
            }
            for(int i=0;i<bookArray.length();i++){
            	Book book = new Book();
            	book.setBookId(bookArray.getJSONObject(i).getString("book_id"));
            	book.setUserName(bookArray.getJSONObject(i).getJSONObject("userInfo").getString("realname"));
            	book.setCreatedTime(bookArray.getJSONObject(i).getString("created_time"));
            	book.setStatus(bookArray.getJSONObject(i).getString("book_status"));
            	// Period text pairs the full start with the end's time only: a start at 09:00:00
            	// and an end at 10:30:00 give the start's yyyy-MM-dd date, 09:00-10:30.
            	book.setPeriod(DatetimeUtil.parseDateStr(bookArray.getJSONObject(i).getString("start_time"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")+
            			"-"+DatetimeUtil.parseDateStr(bookArray.getJSONObject(i).getString("end_time"), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
            	book.setAmount(bookArray.getJSONObject(i).getString("total_money"));
            	
            	bookList.add(book);
            	
            }
            
            // With total 25 and 20 rows loaded, the footer stays visible for another load; once 25
            // are loaded it is hidden.
            if(total>bookList.size())
            {
            	customerListView.setFooterVisibility(View.VISIBLE);
            }
            else
            {
            	customerListView.setFooterVisibility(View.GONE);
            }
            bookAdatper.notifyDataSetChanged();
            
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Caches a row's views plus the raw booking values the item click handler forwards.
     */
    static class ViewHolder {
    	public TextView name;
    	public TextView createTime;
    	public TextView status;
    	public String bookId;
    	public String bookStatus;
    	public String period;
    	public String amount;
    }

    /**
     * 预约列表的内部类适配器
     */
    class BookAdatper extends BaseAdapter{
    	
    	/**
    	 * Replaced in the constructor by the list passed in.
    	 */
    	private List<Book> booklList = new ArrayList<Book>();
    	private Context context;
    	
    	public BookAdatper(Context context,List<Book> booklList){
    		this.context = context;
    		this.booklList = booklList;
    	}
    	
		@Override
		public int getCount() {
			
			return booklList.size();
		
		}

		@Override
		public Object getItem(int position) {
			return booklList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the id; the booking id lives in the ViewHolder.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Book book = (Book) getItem(position);
			
			ViewHolder viewHolder;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.consultation_item, null);
	    		viewHolder.name = (TextView) convertView.findViewById(R.id.consultation_name);
	    		viewHolder.createTime = (TextView) convertView.findViewById(R.id.consultation_time);
	    		viewHolder.status = (TextView) convertView.findViewById(R.id.consultation_status);
	    		convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			viewHolder.bookId = book.getBookId();
    		viewHolder.name.setText(book.getUserName());
    		viewHolder.createTime.setText(book.getPeriod());
    		viewHolder.period = book.getPeriod();
    		viewHolder.amount = book.getAmount();
    		String statusStr = book.getStatus();
    		viewHolder.bookStatus = book.getStatus();
    		// Maps status codes 0 to 7 to coloured HTML labels, with 5 and 6 sharing one label;
    		// any other code is shown as its raw text through Html.fromHtml.
    		if("0".equals(statusStr)) {
    			//待支付
    			statusStr = "<font color='#F38300'>待支付</font>";
			}
    		else if("1".equals(statusStr))
    		{
    			//预约成功
    			statusStr = "<font color='#8FC31F'>预约成功</font>";
    		}
    		else if("2".equals(statusStr))
    		{
    			//待处理
    			statusStr = "<font color='#7ECAED'>待处理</font>";
    		}
    		else if("3".equals(statusStr))
    		{
    			//待患者确认
    			statusStr = "<font color='#F37800'>待患者确认</font>";
    		}
    		else if("4".equals(statusStr))
    		{
    			//已拒绝
    			statusStr = "<font color='#37444A'>已拒绝</font>";
    		}
    		else if("5".equals(statusStr))
    		{
    			//患者已取消
    			statusStr = "<font color='#37444A'>患者已取消</font>";
    		}
    		else if("6".equals(statusStr))
    		{
    			//患者已取消
    			statusStr = "<font color='#37444A'>患者已取消</font>";
    		}
    		else if("7".equals(statusStr))
    		{
    			//已过期
    			statusStr = "<font color='#F37800'>已过期</font>";
    		}
    		viewHolder.status.setText(Html.fromHtml(statusStr));
			return convertView;
		}
    	
    }
	
}
