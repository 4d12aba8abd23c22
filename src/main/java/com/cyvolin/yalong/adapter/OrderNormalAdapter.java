/*
 * Builds the rows of an order list. Each row shows an order's number, item count, total and goods,
 * then sets the status text and which action buttons appear. That choice comes from the order's
 * status code, its refund state, its print flag and a refund switch read once from saved
 * preferences. Every clickable view gets tags for the action name, order id, status, total and row
 * position. All clicks go through onClick to the supplied OrderCallback, which receives the
 * clicked view and its tags.
 */
package com.cyvolin.yalong.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.OrderCallback;
import com.cyvolin.yalong.utils.OrderStoreBeanIn;
import com.cyvolin.yalong.utils.OrderStoreBeanOut;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the list adapter and as the single click listener for every button and icon it
 * wires up, so one callback receives all row actions.
 */
public class OrderNormalAdapter extends BaseAdapter implements View.OnClickListener{
	
	private LayoutInflater mInflater;
	/**
	 * Stored as passed in rather than copied; getCount, getItem and getView read it live on every
	 * call.
	 */
	private List<OrderStoreBeanOut> mList;
	/**
	 * Receives every click from the row views.
	 */
	private OrderCallback mCallback;
	Context context;
	SharedPreferences mySystemPre;
	/**
	 * Raw settings text read from preferences, used only to build tuikuanSetObj in the
	 * constructor.
	 */
	private String tuikuanSet;
	/**
	 * Parsed switch settings; never null after construction, because a parse failure leaves an
	 * empty object here.
	 */
	private JSONObject tuikuanSetObj;
	
	/**
	 * The refund switch is read once here, so a later change to the saved preference only shows in
	 * adapters built afterwards.
	 */
	public OrderNormalAdapter(Context context, List<OrderStoreBeanOut> data, OrderCallback callback) {
		this.context = context;
		mList = data;
		mInflater = LayoutInflater.from(context);
		mCallback = callback;
		
		// The key read below must be written elsewhere into this same preferences file for the
		// refund switch to take effect.
		mySystemPre=context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
		//缓存后台开关状态
		tuikuanSet = mySystemPre.getString("tuikuanSet", "");
		// If the saved value is missing or not a JSON object, parsing throws and the catch leaves
		// an empty object. optInt then returns 0, so every refund button stays hidden.
		try {
			tuikuanSetObj = new JSONObject(tuikuanSet);
		} catch (JSONException e1) {
			e1.printStackTrace();
			tuikuanSetObj = new JSONObject();
		}
		
	}
	
	@Override
	public int getCount() {
		// Row count is the list size at the moment of the call.
		return mList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow list order rather than the order
		// itself.
		return position;
	}
	
	/**
	 * Inflates a fresh row on each call instead of reusing convertView. It then fills the header
	 * fields, adds one child view per goods entry and configures the buttons by status.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // A final copy of position; both index the same order below.
	    final int cartId = position;
	    ViewHolder viewHolder = new ViewHolder();
	    // Inflating with a null parent means the row root's layout params are not resolved against
	    // the list.
	    convertView = mInflater.inflate(R.layout.order_normal_item, null);
	    viewHolder.order_num = (TextView) convertView.findViewById(R.id.order_normal_num);
	    viewHolder.order_trade_num = (TextView) convertView.findViewById(R.id.order_normal_trade_num);
	    viewHolder.order_statue = (TextView) convertView.findViewById(R.id.order_normal_statue);
	    viewHolder.order_store_deleteBox = (LinearLayout) convertView.findViewById(R.id.order_store_deleteBox);
	    viewHolder.order_store_delete = (ImageView) convertView.findViewById(R.id.order_store_delete);
	    
	    viewHolder.order_total_money = (TextView) convertView.findViewById(R.id.order_normal_weit_pay_money);
	    viewHolder.order_total_title = (TextView) convertView.findViewById(R.id.order_normal_weit_pay_title);
	    viewHolder.orderBtn_left = (TextView) convertView.findViewById(R.id.orderBtn_left);
	    viewHolder.orderBtn_right = (TextView) convertView.findViewById(R.id.orderBtn_right);
	    viewHolder.back_money_check = (TextView) convertView.findViewById(R.id.back_money_check);
	    //再次订购
	    viewHolder.orderBtn_again = (TextView) convertView.findViewById(R.id.orderBtn_again);
	    viewHolder.trade_list = (LinearLayout) convertView.findViewById(R.id.order_normal_item_item);
	    // The holder is attached to the row as its tag.
	    convertView.setTag(viewHolder);
	
	    viewHolder.order_num.setText(mList.get(position).order_num);
	    viewHolder.order_trade_num.setText("共"+mList.get(position).order_trade_num+"件");
	    // The total shown here is overwritten later when a refund has finished.
	    viewHolder.order_total_money.setText("￥"+mList.get(position).order_total_money);
	    // Clears the goods container before the loop adds entries, so it holds only this order's
	    // items.
	    viewHolder.trade_list.removeAllViews();
	
    	//清除删除框
    	viewHolder.order_store_deleteBox.setVisibility(View.GONE);
	   
	    // The status handling sits inside this loop, so it runs once per goods entry and writes
	    // the same values on each pass; the final state equals that of one pass.
	    for(int i=0;i<mList.get(position).trade_list.size();i++){
	        OrderStoreBeanIn trade_list_item = mList.get(position).trade_list.get(i);
	        View trade_list_view = mInflater.inflate(R.layout.order_item_item, null);
	        TextView trade_title = (TextView) trade_list_view.findViewById(R.id.order_good_title);
	        TextView trade_price = (TextView) trade_list_view.findViewById(R.id.order_good_price);
	        TextView trade_num = (TextView) trade_list_view.findViewById(R.id.order_good_num);
	        ImageView trade_img = (ImageView) trade_list_view.findViewById(R.id.order_good_img);
	        trade_title.setText(trade_list_item.trade_title);
	        trade_price.setText("￥"+trade_list_item.trade_price);
	        trade_num.setText("X"+trade_list_item.trade_num);
	        String url = trade_list_item.trade_img;
	        // Picasso shows the placeholder drawable until the image from the URL loads into the
	        // view.
	        Picasso.with(context).load(url).placeholder(R.drawable.zheng_zhangwei).into(trade_img);
	        viewHolder.trade_list.addView(trade_list_view);
	        
	        // Read per pass; it is the same order's status each time.
	        int order_status = mList.get(position).order_statue;
		        
	        //再次订购按钮
			viewHolder.orderBtn_again.setVisibility(View.VISIBLE);
			// The again button is shown with its buyAgain tags for every status first; only case 1
			// hides it again.
			viewHolder.orderBtn_again.setOnClickListener(this);
			viewHolder.orderBtn_again.setTag(R.id.tag_OrderOpWay, "buyAgain");
			viewHolder.orderBtn_again.setTag(R.id.tag_OrderId, mList.get(position).order_id);
			viewHolder.orderBtn_again.setTag(R.id.tag_OrderStatus, order_status);
			viewHolder.orderBtn_again.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
			viewHolder.orderBtn_again.setTag(R.id.tag_OrderInfo, position);
			
	        //申请退款相关
	        viewHolder.back_money_check.setVisibility(View.GONE);
	        
	        // Status codes 2, 7, 19 and 20 share one layout: a right button that checks express
	        // and a left refund button. Status 2 offers the refund whenever the switch is on.
	        // Statuses 7, 19 and 20 also require printFlag 0.
	        switch (order_status) {
	
		        case 1://待付款
		        	viewHolder.orderBtn_left.setText("取消訂單");
		        	viewHolder.order_total_title.setText("應付總額：");
		        	//待付款不显示再次订购
		        	viewHolder.orderBtn_again.setVisibility(View.GONE);
		        	// Pending payment gives two actions: cancelOrder on the left and goPay on the
		        	// right, both carrying the same five tags.
		        	viewHolder.orderBtn_left.setOnClickListener(this);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay, "cancelOrder");
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo, position);
		        	
		        	viewHolder.order_statue.setText("待付款");
		        	viewHolder.orderBtn_right.setText("去付款");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "goPay");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		            break;
		            
		        case 2://待發貨
		        	viewHolder.order_statue.setText("待發貨");
		        	viewHolder.orderBtn_right.setText("查看物流");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "checkExpress");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	// refundStatus 0 may offer a refund, 1 shows the in-progress marker, and any
		        	// other value shows the refunded amount. Example: with overSeaRefundSwitch 1
		        	// the left button becomes a goMoneyBack action; with the switch 0 or absent it
		        	// is hidden.
		        	if(mList.get(cartId).refundStatus==0){
		         		//开关：后台允许退款
		         		if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1) {
		         			viewHolder.orderBtn_left.setText("申請退款");
			             	viewHolder.orderBtn_left.setOnClickListener(this);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		         		} else {
		         			viewHolder.orderBtn_left.setVisibility(View.GONE);
		         		}
		             }else if(mList.get(cartId).refundStatus==1) {
		             	//退款中
		             	viewHolder.back_money_check.setVisibility(View.VISIBLE);
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		             }else{
		             	//退款结束
		             	viewHolder.order_statue.setText("交易已取消");
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		        		// Replaces both the title and the total set before the loop, so the row
		        		// shows refundMoney instead of order_total_money.
		        		viewHolder.order_total_title.setText("退款金額：");
		        		viewHolder.order_total_money.setText("￥"+mList.get(position).refundMoney);
		             }
		            break;
		            
		        case 7://待發貨
		        	viewHolder.order_statue.setText("待發貨");
		        	viewHolder.orderBtn_right.setText("查看物流");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "checkExpress");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	// Worked case: status 7, refundStatus 0, switch 1 and printFlag 0 give a
		        	// goMoneyBack left button. The same order with printFlag 1 hides the left
		        	// button and keeps only the express check on the right.
		        	if(mList.get(cartId).refundStatus==0){
		         		//开关：后台允许退款和未打印
		         		if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag==0) {
		         			viewHolder.orderBtn_left.setText("申請退款");
			             	viewHolder.orderBtn_left.setOnClickListener(this);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		         		} else {
		         			viewHolder.orderBtn_left.setVisibility(View.GONE);
		         		}
		             }else if(mList.get(cartId).refundStatus==1) {
		             	//退款中
		             	viewHolder.back_money_check.setVisibility(View.VISIBLE);
		             	// While a refund is in progress only the marker and the express check
		             	// remain.
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		             }else{
		             	//退款结束
		             	viewHolder.order_statue.setText("交易已取消");
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		        		viewHolder.order_total_title.setText("退款金額：");
		        		viewHolder.order_total_money.setText("￥"+mList.get(position).refundMoney);
		             }
		            break;
		            
		        // Awaiting receipt offers checkExpress on the left and sureOrder on the right,
		        // with no refund choice.
		        case 8://待收貨
		        	viewHolder.order_statue.setText("待收貨");
		        	viewHolder.orderBtn_left.setText("查看物流");
		        	viewHolder.orderBtn_left.setOnClickListener(this);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay, "checkExpress");
		        	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	
		        	viewHolder.orderBtn_right.setText("確認收貨");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "sureOrder");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		            break;
		            
		        case 9://已簽收
		        	viewHolder.order_statue.setText("已簽收");
		        	//显示删除框
		        	viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
		        	// The delete icon shares the same listener and reaches the callback through
		        	// onClick's default branch, tagged deleteOrder.
		        	viewHolder.order_store_delete.setOnClickListener(this);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay, "deleteOrder");
		        	// Signed orders hide the left button and turn the right one into a goComment
		        	// action.
		        	viewHolder.orderBtn_left.setVisibility(View.GONE);
		        	viewHolder.orderBtn_right.setText("去評價");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "goComment");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		            break;
		            
		        //成功後台下單運費補款待用戶確認的訂單，當做待發貨處理
		        case 19:
		        	viewHolder.order_statue.setText("待發貨");
		        	viewHolder.orderBtn_right.setText("查看物流");
		        	viewHolder.orderBtn_right.setOnClickListener(this);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "checkExpress");
		        	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	// Same refund rules as status 7, including the print flag check.
		        	if(mList.get(cartId).refundStatus==0){
		         		//开关：后台允许退款和未打印
		         		if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag==0) {
		         			viewHolder.orderBtn_left.setText("申請退款");
			             	viewHolder.orderBtn_left.setOnClickListener(this);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
			             	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		         		} else {
		         			viewHolder.orderBtn_left.setVisibility(View.GONE);
		         		}
		             }else if(mList.get(cartId).refundStatus==1) {
		             	//退款中
		             	viewHolder.back_money_check.setVisibility(View.VISIBLE);
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		             }else{
		             	//退款结束
		             	viewHolder.order_statue.setText("交易已取消");
		             	viewHolder.orderBtn_left.setVisibility(View.GONE);
		        		viewHolder.order_total_title.setText("退款金額：");
		        		viewHolder.order_total_money.setText("￥"+mList.get(position).refundMoney);
		             }
		            break;
		        //成功線上补款的補款中訂單，按待发货处理
			    case 20://待發貨
			    	viewHolder.order_statue.setText("待發貨");
			    	viewHolder.orderBtn_right.setText("查看物流");
			    	viewHolder.orderBtn_right.setOnClickListener(this);
			    	viewHolder.orderBtn_right.setTag(R.id.tag_OrderId, mList.get(position).order_id);
			    	viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus, order_status);
			    	viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo, position);
			    	viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay, "checkExpress");
			    	viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
			    	// Same refund rules as status 7, including the print flag check.
			    	if(mList.get(cartId).refundStatus==0){
			     		//开关：后台允许退款和未打印
			     		if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag==0) {
			     			viewHolder.orderBtn_left.setText("申請退款");
				         	viewHolder.orderBtn_left.setOnClickListener(this);
				         	viewHolder.orderBtn_left.setTag(R.id.tag_OrderId, mList.get(position).order_id);
				         	viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
				         	viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
				         	viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
				         	viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
			     		} else {
			     			viewHolder.orderBtn_left.setVisibility(View.GONE);
			     		}
			         }else if(mList.get(cartId).refundStatus==1) {
			         	//退款中
			         	viewHolder.back_money_check.setVisibility(View.VISIBLE);
			         	viewHolder.orderBtn_left.setVisibility(View.GONE);
			         }else{
			         	//退款结束
			         	viewHolder.order_statue.setText("交易已取消");
			         	viewHolder.orderBtn_left.setVisibility(View.GONE);
			    		viewHolder.order_total_title.setText("退款金額：");
			    		viewHolder.order_total_money.setText("￥"+mList.get(position).refundMoney);
			         }
			        break;
			            
		        case 25://已完成
		        	viewHolder.order_statue.setText("已完成");
		        	//显示删除框
		        	viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
		        	viewHolder.order_store_delete.setOnClickListener(this);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay, "deleteOrder");
		        	// Completed orders hide both side buttons, leaving the delete icon and the
		        	// again button.
		        	viewHolder.orderBtn_right.setVisibility(View.GONE);
		        	viewHolder.orderBtn_left.setVisibility(View.GONE);
		        	
		            break;
		            
		        case 26://交易取消
		        	viewHolder.order_statue.setText("交易取消");
		        	//显示删除框
		        	viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
		        	viewHolder.order_store_delete.setOnClickListener(this);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderId, mList.get(position).order_id);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo, position);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus, order_status);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
		        	viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay, "deleteOrder");
		        	// Cancelled orders get the same layout as completed ones: delete icon shown,
		        	// both side buttons hidden.
		        	viewHolder.orderBtn_right.setVisibility(View.GONE);
		        	viewHolder.orderBtn_left.setVisibility(View.GONE);
		            break;
		            
		       // Any status not listed shows the closed label with both side buttons hidden; the
		       // again button set before the switch stays visible.
		       default:
		    	   viewHolder.order_statue.setText("訂單關閉");
		           viewHolder.orderBtn_left.setVisibility(View.GONE);
		           viewHolder.orderBtn_right.setVisibility(View.GONE);
		           break;
	        }
	    
	    }
	    
	    return convertView;
	}
	
	/**
	 * Holds references to one row's views so getView can set them without repeated lookups.
	 */
	private static class ViewHolder{
	    public TextView order_num;
	    public TextView order_trade_num;
	    public TextView order_statue; 
	    public TextView order_total_money; 
	    public TextView order_total_title; 
	    public LinearLayout order_store_deleteBox; 
	    public LinearLayout trade_list; 
	    public TextView orderBtn_left; 
	    public TextView orderBtn_right; 
	    //申請退款
	    public TextView back_money_check; 
	    /**
	     * Visible for every status except 1.
	     */
	    public TextView orderBtn_again; 
	    public ImageView order_store_delete;
	}

	/**
	 * Every branch, including default, passes the clicked view to the same callback, so the action
	 * is chosen by the view's tags rather than by this switch. A new clickable view needs only
	 * setOnClickListener(this) and its tags in getView to reach the callback.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.orderBtn_left:
        	mCallback.click(v);
			break;
		case R.id.orderBtn_right:
			mCallback.click(v);
			break;
		case R.id.orderBtn_again:
			mCallback.click(v);
			break;
		default:
        	mCallback.click(v);
			break;
		}
		
	}
}
