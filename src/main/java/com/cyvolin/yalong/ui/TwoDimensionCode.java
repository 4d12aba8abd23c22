/*
 * Shows the pickup code for a self-pickup order by loading the system settings first, then the
 * order's code, and filling the screen from the JSON replies. initial fires the settings request.
 * sendHttpRequest reads each reply on a worker thread into a StringBuilder and signals myHandler,
 * which parses it on the main thread. The settings reply sets delayDay and warnDay and only then
 * sends the order request, so the expiry date is computed with the server's retain days. If either
 * request fails or returns a nonzero result, the chain stops and the screen stays unfilled.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.utils.UiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoDimensionCode extends Activity {
    private TextView order_out_num,order_store,title_name,tiaoxingma_code,order_tiaoxingma_code,effective_date_start;

    private ImageView back_btn,get_trade_img_line;

    /**
     * response holds the order reply and response_systemset holds the settings reply; a worker
     * thread fills each one, and myHandler reads it only after that request's message arrives.
     */
    private StringBuilder response,response_systemset;

    private String start_time,end_time,baseUrl,appkey;

    /**
     * These are the message codes passed to sendHttpRequest, so that myHandler knows which buffer
     * to parse.
     */
    private final int get_order_num = 1;
    private final int custom_num = 2;
    /**
     * delayDay is the number of days the code stays valid; the server's retainDay replaces it
     * before the expiry date is computed.
     */
    private int order_store_id,delayDay = 14,warnDay=7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_dimension_code);
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);
        initial();

        /*返回按钮*/
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /*线程的创建与发送*/
    public void sendHttpRequest(final String address , final int num,final String way,final StringBuilder response){
        // Runs the request on a new thread and appends each body line to the given builder;
        // readLine drops the line breaks. It then sends a message with what = num to myHandler. On
        // any exception it posts a network-failure toast to the main thread and sends no message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try{
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    myHandler.sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.showToast(TwoDimensionCode.this, "網絡連接失敗，請稍後重試");
                        }
                    });
                    if(connection != null){
                        connection.disconnect();
                    }
                }finally {
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * can update views.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case get_order_num:
                    try{
                        String data = response.toString();
                        System.out.println(data);
                        JSONObject jsonObject = new JSONObject(data);
                        // getInt throws JSONException when result is missing, which is caught
                        // below; a nonzero result also leaves the screen unfilled.
                        int result = jsonObject.getInt("result");
                        if(result == 0){
                            JSONObject selfOrder = jsonObject.getJSONObject("selfOrder");
                            JSONObject order = jsonObject.getJSONObject("order");
                            order_out_num.setText(selfOrder.getString("outOrderNo"));
                            start_time = selfOrder.getString("createTime");
                            // Picasso loads the code image only when the path is present; a null
                            // path leaves the image view empty.
                            if(!selfOrder.isNull("veriCodePath")){
                                Picasso.with(TwoDimensionCode.this).load(selfOrder.getString("veriCodePath")).into(get_trade_img_line);
                            }
                            // Shows the order number and verification code joined by a dollar
                            // sign, so outOrderNo A1 with code 77 shows A1$77.
                            tiaoxingma_code.setText(selfOrder.getString("outOrderNo")+"$"+selfOrder.getString("verificationCode"));
                            order_store.setText("請前往【"+order.getString("storeName")+"-"+order.getString("province")+order.getString("city")+order.getString("country")+order.getString("addrDetail")+"】進行提貨");
                            order_tiaoxingma_code.setText(selfOrder.getString("verificationCode"));
                            Calendar calendar = Calendar.getInstance();
                            try{
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date=dateFormat.parse(start_time);
                                calendar.setTime(date);
                                // The expiry is createTime plus delayDay calendar days. With
                                // delayDay 14, a createTime on day 10 of a month gives day 24, and
                                // Calendar rolls over into the next month when needed.
                                calendar.add(Calendar.DATE,delayDay);
                                end_time = new SimpleDateFormat("yyyy年MM月dd日").format(calendar.getTime());

                                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy年MM月dd日");
                                String startTime_new = dateFormat2.format(date);

                                // Shows the start and end dates as a range in year-month-day form;
                                // a createTime that doesn't match yyyy-MM-dd HH:mm:ss throws
                                // ParseException and leaves this text unset.
                                effective_date_start.setText(startTime_new+"-"+end_time);

                            }catch (ParseException e){
                                e.printStackTrace();
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                case custom_num:
                    try{
                        String data = response_systemset.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt yields 0 when result is missing or isn't a number, which this
                        // check treats the same as success.
                        int result = jsonObject.optInt("result");
                        if(result == 0){
                            JSONObject systemSet = jsonObject.getJSONObject("systemSet");
                            delayDay = systemSet.getInt("retainDay");
                            warnDay = systemSet.getInt("warnDay");

                            // A fresh builder is needed because the worker appends to whatever
                            // builder it is given. The order request goes out only from here, so
                            // delayDay is already set when the reply is parsed.
                            response = new StringBuilder();

                            // Requests the code for the stored order id; if no id was stored, -1
                            // is sent.
                            sendHttpRequest(baseUrl+"/order/selfcode?orderId="+order_store_id+"&appkey="+appkey,get_order_num,"GET",response);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;

            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause are paired, so the timed period covers only
        // while the screen is visible.
        TCAgent.onPageStart(this, "取货二维码");
    }
    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "取货二维码");
    }

    private void initial(){
        title_name = (TextView) findViewById(R.id.message_title_name);
        tiaoxingma_code = (TextView) findViewById(R.id.tiaoxingma_code);
        order_store = (TextView) findViewById(R.id.order_store);
        order_tiaoxingma_code = (TextView) findViewById(R.id.order_tiaoxingma_code);

        title_name.setText("提取碼");
        back_btn = (ImageView) findViewById(R.id.message_back_btn);

        get_trade_img_line = (ImageView) findViewById(R.id.get_trade_img_line);
        order_out_num = (TextView) findViewById(R.id.order_out_num);
        effective_date_start = (TextView) findViewById(R.id.effective_date_start);

        SharedPreferences sharedPreferences_info = getSharedPreferences("userInfo",0);
        // Gives -1 when no order id has been stored.
        order_store_id = sharedPreferences_info.getInt("orderStoreId",-1);

        response_systemset = new StringBuilder();
        // Starts the chain: the settings reply arrives as custom_num and leads to the order
        // request in myHandler.
        sendHttpRequest(baseUrl+"/systemset/detail?appkey="+appkey,custom_num,"GET",response_systemset);
    }
}
