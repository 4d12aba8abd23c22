/*
 * Shows the latest app version and its release notes and lets the user download and install the
 * update. initial requests the latest app info, and myHandler parses it on the main thread, fills
 * the version label and notes list, and stores downLoadUrl. The update button works only once
 * downLoadUrl is set. It shows the progress overlay, downloads the package through DownloadUtil
 * and updates the bar from its listener. After the download it checks that the file is signed like
 * the installed app before handing it to the system installer. A failed info request is silent, so
 * the button keeps reporting that no update info is available.
 */
package com.cyvolin.yalong.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.cyvolin.yalong.R;
import com.cyvolin.yalong.adapter.UpdataAdapter;
import com.cyvolin.yalong.bean.UpdataBean;
import com.cyvolin.yalong.downloadutils.DownloadUtil;
import com.cyvolin.yalong.utils.UiUtils;
import com.cyvolin.yalong.utils.WrapListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Upadta extends Activity {
    private ImageView back_btn;

    private TextView title_name,updata_btn,versionNameText,progress_text;

    private WrapListView updata_text_list;

    private RelativeLayout download_alert;

    private UpdataAdapter updataAdapter;

    private ProgressBar download_progress;

    private DownloadUtil mDownloadUtil;

    /**
     * localPath and apkName are set on each click and together name the downloaded file;
     * downLoadUrl stays null until the info reply has been parsed.
     */
    private String localPath,apkName,downLoadUrl,baseUrl,appkey;

    /**
     * Holds the total size reported by downloadStart, which is the divisor for the progress
     * percentage.
     */
    private int max;

    private StringBuilder response;

    private final int get_sys_num = 1;
    private final int click_num = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updata);
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        initial();

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        updata_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is null until the info reply is parsed, and stays null if that request
                // failed or its JSON lacked the needed keys.
                if (downLoadUrl == null) {
                    UiUtils.showToast(Upadta.this,"暫未獲取到更新信息");
                    return;
                }
                download_alert.setVisibility(View.VISIBLE);

                // The current time in milliseconds makes the name differ on each click, so each
                // download is written to its own file.
                apkName = "gy"+System.currentTimeMillis()+".apk";
                localPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/local/";
                mDownloadUtil = new DownloadUtil(1,  localPath, apkName,downLoadUrl,Upadta.this);
                mDownloadUtil.setOnDownloadListener(new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void downloadStart(int fileSize) {
                            // downloadProgress divides by max, so this callback has to run before
                            // the first progress report.
                            max = fileSize;
                            download_progress.setMax(fileSize);
                    }
                    @Override
                    public void downloadProgress(int downloadedSize) {
                            download_progress.setProgress(downloadedSize);
                            // Multiplying by a long keeps large sizes from overflowing int; for
                            // example, 512 of 2048 bytes shows 25%.
                            progress_text.setText("已下載"+(downloadedSize*100L/max)+"%");
                    }
                    @Override
                    public void downloadEnd() {
                        // The package is installed only if it carries this app's package name and
                        // the same signatures. Otherwise the overlay is hidden, the file is
                        // deleted and a verification-failed toast appears.
                        if (!isSameAppPackage(localPath+apkName)) {
                            download_alert.setVisibility(View.GONE);
                            new File(localPath+apkName).delete();
                            UiUtils.showToast(Upadta.this,"安裝包校驗失敗!");
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri data;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            data = FileProvider.getUriForFile(Upadta.this, "com.cyvolin.yalong.fileProvider", new File(localPath+apkName));
                        } else {
                            data = Uri.fromFile(new File(localPath+apkName));
                        }
                        intent.setDataAndType(data, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                });
                mDownloadUtil.start();
            }
        });

        download_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow clicks so views below the download overlay are not triggered
            }
        });


    }


    /**
     * Returns true only when four things hold: the archive parses, it carries signatures, it has
     * the running app's package name, and its signature array equals the installed app's array
     * element by element in order. Any exception returns false.
     */
    private boolean isSameAppPackage(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the tracked time covers only while the screen is
        // visible.
        TCAgent.onPageStart(this, "APP更新");
    }
    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "APP更新");
    }

    private void initial(){
        title_name = (TextView) findViewById(R.id.message_title_name);
        title_name.setText("關於雅龙");
        back_btn = (ImageView) findViewById(R.id.message_back_btn);

        versionNameText = (TextView) findViewById(R.id.versionNameText);

        updata_text_list = (WrapListView) findViewById(R.id.updata_text_list);
        // A divider height of 0 removes the gaps between release-note rows.
        updata_text_list.setDividerHeight(0);

        download_progress = (ProgressBar) findViewById(R.id.download_progress);
        download_alert = (RelativeLayout) findViewById(R.id.download_alert);
        updata_btn = (TextView) findViewById(R.id.updata_btn);
        progress_text = (TextView) findViewById(R.id.progress_text);

        //网络通信
        response = new StringBuilder();
        // The reply arrives in myHandler as message get_sys_num.
        sendHttpRequest(baseUrl+"/appinfo/last?appkey="+appkey,get_sys_num,"GET",response);
    }


    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case get_sys_num:
                    try{
                        String data = response.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt gives 0 when result is missing, which counts as success here.
                        int result = jsonObject.optInt("result");
                        if(result == 0){
                            JSONObject appinfo = jsonObject.getJSONObject("appinfo");

                            String versionName = "已有最新版本:雅龙"+appinfo.getString("appVersionName");
                            versionNameText.setText(versionName);

                            String des = appinfo.getString("des");
                            // The release notes come as one string with items separated by '#'.
                            // For example, a#b#c becomes three rows, and a string with no '#'
                            // becomes one row.
                            String[] arrayStr = des.split("#");

                            List<UpdataBean> updataList = new ArrayList<UpdataBean>();
                            for(int i=0;i<arrayStr.length;i++){
                                UpdataBean updataObj = new UpdataBean();
                                updataObj.news = arrayStr[i];
                                updataList.add(updataObj);
                            }

                            updataAdapter = new UpdataAdapter(Upadta.this,updataList);
                            updata_text_list.setAdapter(updataAdapter);

                            // Set last, so downloading only becomes possible after every earlier
                            // key has parsed; a missing key throws and leaves downLoadUrl null.
                            downLoadUrl = appinfo.getString("downloadUrl");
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
    /**
     * Reads the reply on a worker thread, appends the body lines to the builder, then sends a
     * message with what = num. On failure it only disconnects, so no message is sent and no toast
     * is shown.
     */
    public void sendHttpRequest(final String address , final int num,final String way,final StringBuilder response){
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


}
