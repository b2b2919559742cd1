/*
 * Hosts a full-screen web app in a WebView and gives its scripts native services: file caching,
 * preference storage, image saving, push-account binding, photo picking, screen recording and
 * video upload to Alibaba OSS. onCreate picks the start address from the static appTarget, then
 * sets up the window and the WebView. It registers JsInterface under the name NativeInterface and
 * prepares one of two recording paths: the bound HuaWeiRecordService, or a ScreenRecorder driven
 * by MediaProjection. Script calls that need another activity start it with a request code, and
 * onActivityResult routes the reply back by that code, often answering the page through
 * evaluateJavascript. Fields such as mUploadMessage, ossData, mRecorder and recordService carry
 * state between these steps, so the starting call must run before its result arrives.
 */
package cn.lanrevik.lshaoapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.lanrevik.network.PingNet;
import cn.lanrevik.util.LanguageManager;
import cn.lanrevik.util.PhoneSystem;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.yrom.screenrecorder.AudioEncodeConfig;
import net.yrom.screenrecorder.ScreenRecorder;
import net.yrom.screenrecorder.Utils;
import net.yrom.screenrecorder.VideoEncodeConfig;

/**
 * Most bridge methods hop to the UI thread with runOnUiThread before they touch views, dialogs or
 * recorder state, because the WebView calls JsInterface on a background thread.
 */
public class MainActivity extends Activity {
    private KeyBoardListenerHelper keyBoardListenerHelper;
    /**
     * Only a default: onCreate overwrites it for every listed appTarget. The chosen value both
     * opens the page and is passed to UpdateManager.
     */
    private String url="http://172.20.10.13:8080/LshIndexW.html";
    /**
     * Set alongside url for each appTarget; for some targets it differs from the start address.
     */
    private String errorUrl= "http://172.20.10.13:8080/LshIndexW.html";
    /**
     * Stays null until the service connection reports in, and is never set when isHuaWeiRecord is
     * false.
     */
    private HuaWeiRecordService recordService;
    /**
     * Fixed once in onCreate from PhoneSystem.isHuaWei21(); startRecording and stopRecording
     * branch on it.
     */
    private boolean isHuaWeiRecord = false;

    /**
     * Static handle assigned in onCreate; the permission checks in JsInterface use it as their
     * Context.
     */
    public static MainActivity mainActivity;
    /**
     * Storage root captured once in onCreate from getSDPath.
     */
    public static String SDPath= "";

    private FrameLayout mainLayout;
    /**
     * Created and bound only on the isHuaWeiRecord path, which is why onDestroy unbinds only when
     * it is non-null.
     */
    private ServiceConnection connection;

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyBoardListenerHelper = new KeyBoardListenerHelper(this);
        keyBoardListenerHelper.setOnKeyBoardChangeListener(new KeyBoardListenerHelper.OnKeyBoardChangeListener() {
            @Override
            public void OnKeyBoardChange(boolean status, int height) {
                // A height of 0 means the keyboard closed. The page hook is guarded, so it only
                // runs if the page defined window.onKeyBoardHide_Android.
                if(height == 0)
                {
                    mWebView.evaluateJavascript("if(window.onKeyBoardHide_Android)window.onKeyBoardHide_Android();",null);
                }
                else if(height > getWindow().getDecorView().getHeight()*0.3)
                {
                    // Keyboard height as a percentage of the window with one decimal. For example,
                    // 800 px over a 2000 px decor view gives 40.0, passed unquoted as a number to
                    // onKeyBoardShow_Android.
                    String rate = new DecimalFormat("0.0").format(((double)height)*100/getWindow().getDecorView().getHeight());
                    mWebView.evaluateJavascript("if(window.onKeyBoardShow_Android)window.onKeyBoardShow_Android("+rate+");",null);
                }
            }
        });

        //配置哪一个连接，接下来的所有前端JS请给对应地址发送

        if(MainActivity.appTarget == 0) {
            // appTarget selects a fixed pair of start and fallback addresses. A value not listed
            // here keeps the field defaults.
            this.url = "https://server.acme.example/AcmeServer";
            errorUrl="https://server.acme.example/AcmeServer";
        } else if(MainActivity.appTarget == 1){
            this.url = "https://server.globex.example/AcmeServer";
            errorUrl = "https://server.globex.example/AcmeServer";
        }else if(MainActivity.appTarget == 2){
            // Pings three hosts and takes the one with a strictly smaller delay than both others.
            // Ties fall through to the first host: with delays 50, 30 and 30, neither later host
            // wins strictly, so the first is used.
            int serverDelay = PingNet.getPingDelay("server.initech.example");
            int cdnDelay = PingNet.getPingDelay("cdn.initech.example");
            int server2Delay = PingNet.getPingDelay("server2.initech.example");
            if(serverDelay > server2Delay && cdnDelay > server2Delay){
                this.url = "https://server2.initech.example/LshIndexW.html";
            }else if(serverDelay > cdnDelay && server2Delay > cdnDelay){
                this.url = "https://cdn.initech.example/LshIndexW.html";
            }else{
                this.url = "https://server.initech.example/LshIndexW.html";
            }
            // The fallback for this target is always the cdn host with a query flag, whichever
            // host won the ping.
            errorUrl = "https://cdn.initech.example/LshIndexW.html?netType=2";
        }else if (MainActivity.appTarget == 3){
            this.url = "https://initech.acme.example/LshIndexW.html";
            errorUrl="https://initech.acme.example/LshIndexW.html";
        }else if(MainActivity.appTarget == 4){
            ///局域网-连Iphone////
            this.url = "http://172.20.10.13:8080/LshIndexW.html";
            errorUrl="http://172.20.10.13:8080/LshIndexW.html";
        }else if(MainActivity.appTarget == 5){
            //////局域网-连Wifi///////////
            this.url = "http://192.168.8.116:8080/LshIndexW.html";
            errorUrl="http://203.0.113.10/LshIndexW.html";
        }else if (MainActivity.appTarget == 10){
            this.url = "https://server.umbrella.example/app";
            errorUrl = "https://server.umbrella.example/app";
        }else if (MainActivity.appTarget == 11){
            this.url = "https://server.umbrella.example/study";
            errorUrl = "https://server.umbrella.example/study";
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Hides the navigation and status bars. Sticky immersive mode lets a swipe show them
        // briefly without the app leaving full screen.
        lp.systemUiVisibility= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(lp);

        // Adjust-resize makes the keyboard shrink the window. That size change is what drives both
        // the keyboard helper and the layout-change listener below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mainActivity = this;
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Skips the first layout pass, where oldBottom is 0, and any pass with zero
                // height, so the page only hears about real resizes.
                if(oldBottom != 0 && bottom !=0)
                    MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the keyboard hooks, this call does not first check that
                    // window.onLayoutChange exists.
                    mWebView.evaluateJavascript("javascript:window.onLayoutChange()",null);
                }
            });
        }
        });

        SDPath = getSDPath();
        // Needs the url already chosen by the appTarget switch, so it has to stay after that
        // block.
        updateManager = new UpdateManager(this.url, this);
        SharedPreferences setting = mainActivity.getSharedPreferences("LshaoCookie", Activity.MODE_PRIVATE);
        LoadUrl = setting.getString("schoolUrl","");
        LoadUrl = this.url;
        mWebView = findViewById(R.id.xwalkWebView);

        // Scripts, DOM storage, the database and the app cache are on because the page keeps its
        // state in the browser as well as through the bridge.
        mWebView.getSettings().setJavaScriptEnabled(true); //启用JS脚本
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);//启用插件
        mWebView.getSettings().setDatabaseEnabled(true);//开启数据库存储
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSaveFormData(false);//不保存表单数据
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(false);//强制页面全站内容适应手机屏幕宽度是否启用，通常启用于超宽图。
        mWebView.getSettings().setUseWideViewPort(true); //手机缩放时书写效果使用整体页面比例 还是 页面的实际比例是否启用。
        mWebView.getSettings().setSavePassword(false);
        // Browser cookies are turned off. Page values meant to persist go through setCookie and
        // getCookie, which store them in the LshaoCookie preferences.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支持通过js打开新窗口
        mWebView.getSettings().setAllowFileAccess(true); //设置可以访问文件
        mWebView.getSettings().setTextZoom(100); //web 字体尺寸相对于默认值的百分比改变,默认100.
        // 使用 LOAD_CACHE_ELSE_NETWORK, 只要本地有缓存，无论是否过期，都使用缓存中的数据。
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Lets media start without a user tap, which recorded or streamed media on the page can
        // rely on.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebView.setWebContentsDebuggingEnabled(true);

        // Every public method marked @JavascriptInterface in JsInterface becomes callable from
        // page scripts as NativeInterface.methodName.
        mWebView.addJavascriptInterface(new JsInterface(), "NativeInterface");

        mWebView.loadUrl(LoadUrl);
        mWebView.clearCache(false);
        mWebView.clearCache(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request){
                MainActivity.this.runOnUiThread(new Runnable() {
                    @TargetApi(21)
                    @Override
                    public void run() {
                        // only pages from the app's own server get the camera and microphone
                        Uri page = Uri.parse(LoadUrl);
                        // Scheme and authority must both match the loaded page. The same host
                        // reached over a different scheme or port is therefore denied.
                        Uri origin = request.getOrigin();
                        if (page.getScheme().equals(origin.getScheme()) && page.getAuthority().equals(origin.getAuthority())) {
                            // Grants every resource the page asked for, such as camera and
                            // microphone together, in one call.
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // WebView expects each file-chooser callback to be answered once. A still-pending
                // one is answered with null before the new one replaces it.
                if( mUploadMessage != null){
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;

                // The picker is a singleton, so these settings persist and are set again here
                // because takePhoto configures different sizes.
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
                imagePicker.setShowCamera(true);  //显示拍照按钮
                imagePicker.setMultiMode(false);
                imagePicker.setCrop(true);   //允许裁剪（单选才有效）
                imagePicker.setSaveRectangle(true); //是否按矩形区域保存
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
                // The crop frame is 1200×1000 px and the saved image is scaled to 600×500, keeping
                // the same 6:5 ratio.
                imagePicker.setFocusWidth(1200);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
                imagePicker.setFocusHeight(1000);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
                imagePicker.setOutPutX(600);//保存文件的宽度。单位像素
                imagePicker.setOutPutY(500);//保存文件的高度。单位像素

                // Passes the previous selection back to the picker. The result comes back in
                // onActivityResult under FILE_SELECTED.
                Intent intent = new Intent(MainActivity.this, ImageGridActivity.class);
                intent.putExtra(ImageGridActivity.EXTRAS_IMAGES,images);
                startActivityForResult(intent, FILE_SELECTED);

                // Returning true tells WebView that the app owns the callback and will answer it
                // later.
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the connection dialog while a page starts loading, but only as
                        // long as alertMsg has not been cleared.
                        if (alertMsg !=null && !alertMsg.isShowing()){
                            alertMsg.setMessage(LanguageManager.getValue("androidConnectionAlert"));
                            alertMsg.show();
                        }
                    }
                });
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After the first finished load the dialog is dismissed and the field
                        // nulled, so later navigations never show it again.
                        if(alertMsg != null){
                            alertMsg.dismiss();
                            alertMsg = null;
                        }
                        // Clears any notifications in the status bar each time a page finishes
                        // loading.
                        PushServiceFactory.getCloudPushService().clearNotifications();
                    }
                });

            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error.getErrorCode();
                    }
                });
            }
        });

        // Built after loadUrl, but the onPageStarted runnable is posted to the UI thread and runs
        // after onCreate returns, so the dialog exists by then. hide() keeps it invisible until
        // that callback shows it.
        alertMsg = new CustomeProgressDialog(this);
        alertMsg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        alertMsg.setCancelable(true);
        alertMsg.setCanceledOnTouchOutside(false);
        alertMsg.hide();

        // Used only on the non-HuaWei path, to build the screen-capture intent and turn its result
        // into a MediaProjection.
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext()
                .getSystemService(MEDIA_PROJECTION_SERVICE);
        isHuaWeiRecord = PhoneSystem.isHuaWei21();
        Log.i("RecordSystem: ", isHuaWeiRecord ? "HuaWeiRecord" : "OtherRecord");
        // Only this path binds a service. The other path waits until startRecording asks for a
        // capture intent.
        if (isHuaWeiRecord) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Screen width, height and density in pixels are passed to the service so it
                    // can record at the device's native size.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    HuaWeiRecordService.RecordBinder recordBinder = (HuaWeiRecordService.RecordBinder) service;
                    recordService = recordBinder.getRecordService();
                    recordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
                    recordService.setStatusListener(new HuaWeiRecordService.onStatusListener() {
                        @Override
                        public void onError(Throwable error) {
                            error.printStackTrace();
                        }

                        @Override
                        public void onStart(HuaWeiRecordService service) {

                        }

                        @Override
                        public void onPrepare(HuaWeiRecordService service) {
                            // Runs before recording. If the folder can neither be found nor
                            // created, recording is dropped and never started.
                            File savingDir = getSavingDir();
                            if (!savingDir.exists() && !savingDir.mkdirs()) {

                                cancelRecorder();
                                return;
                            }
                            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                            // Output is named Screen-<yyyyMMdd-HHmmss>.mp4. It uses US locale
                            // digits so the name stays ASCII on any device language.
                            final File file = new File(savingDir, "Screen-" + format.format(new Date()) + ".mp4");
                            recordService.setOutFile(file.getAbsolutePath());
                            // 调用开启录屏
                            service.startRecord();
                        }

                        @Override
                        public void onStop(String path) {

                        }

                        @Override
                        public void onPermissionsDenied(HuaWeiRecordService service) {

                        }
                    });

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            // BIND_AUTO_CREATE starts the service if needed. The binder, and so recordService,
            // arrives later in onServiceConnected.
            bindService(new Intent(this, HuaWeiRecordService.class), connection, Context.BIND_AUTO_CREATE);
        }
        // Encoder lookup is asynchronous and stores the first AVC encoder's name. Until it
        // answers, videoCodec stays null and createVideoConfig refuses to record.
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, new Utils.Callback() {
            @Override
            public void onResult(final MediaCodecInfo[] infos) {
                if(infos.length > 0)
                {
                    videoCodec = infos[0].getName();
                }
            }
        });
        // Same lookup for AAC. If none is found, audioCodec stays null and recordings are made
        // without sound.
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, new Utils.Callback() {
            @Override
            public void onResult(final MediaCodecInfo[] infos) {
                if(infos.length > 0)
                {
                    audioCodec = infos[0].getName();
                }
            }
        });
    }

    /**
     * Prefers external storage when it is mounted; otherwise falls back to the system data
     * directory.
     */
    public String getSDPath() {
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return Environment.getDataDirectory().toString();
        }
    }

    /**
     * Request code shared by the file chooser and takePhoto, so both results come through the same
     * branch.
     */
    private final int FILE_SELECTED = 10000;
    /**
     * Pending WebView file-chooser callback. It is set in onShowFileChooser and answered and
     * cleared in onActivityResult.
     */
    private ValueCallback mUploadMessage;
    /**
     * Last picker selection, fed back to the picker the next time it opens.
     */
    ArrayList<ImageItem> images = null;

    /**
     * Routes results by request code: 10000 for image picks, the service's code for HuaWei capture
     * consent, 11 for MediaProjection consent, and 10 for video upload. Earlier branches win if
     * codes ever coincide.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is returned at once, before any callback is touched.
        if (requestCode == 0) {
            return;
        } else if (requestCode == FILE_SELECTED){
            // Cancelling or any non-item result answers the chooser with null, so the page sees an
            // empty selection.
            if( data==null || resultCode != ImagePicker.RESULT_CODE_ITEMS){
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                    }
                });
                return;
            }
            // takePhoto also uses this code. If no chooser callback is waiting, the picked image
            // is not delivered anywhere.
            if(mUploadMessage==null)return;
            images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            // Only the first item is used, since multi-select is off. Its path is prefixed with
            // "file:" so WebView can read it as a file URI.
            final String path =  "file:"+images.get(0).path;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUploadMessage.onReceiveValue(new Uri[]{Uri.parse(path)});
                    mUploadMessage = null;
                }
            });

        } else if (requestCode == HuaWeiRecordService.REQUEST_CODE) { //华为录制结果
            // Consent for HuaWei capture is handed to the bound service, which reads recordService
            // directly.
            recordService.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // A null projection means the user declined screen capture, so nothing is recorded.
            MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Log.e("@@", "media projection is null");
                return;
            }

            // A missing video encoder aborts and stops the projection. A missing audio encoder
            // only means the recording has no sound.
            final VideoEncodeConfig video = createVideoConfig();
            final AudioEncodeConfig audio = createAudioConfig(); // audio can be null
            if (video == null) {
                mediaProjection.stop();
                return;
            }

            File dir = getSavingDir();
            // If the folder cannot be created, the projection is stopped so it does not stay
            // active without a recorder.
            if (!dir.exists() && !dir.mkdirs()) {
                mediaProjection.stop();
                cancelRecorder();
                return;
            }
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            // Adds the frame size to the name, for example Screen-<yyyyMMdd-HHmmss>-720x480.mp4
            // with the fixed config below.
            final File file = new File(dir, "Screen-" + format.format(new Date())
                    + "-" + video.width + "x" + video.height + ".mp4");
            Log.d("@@", "Create recorder with :" + video + " \n " + audio + "\n " + file);
            // The new recorder is stored in mRecorder before starting, so stopRecording and
            // stopRecorder can reach it.
            mRecorder = newRecorder(mediaProjection, video, audio, file);
            startRecorder();
        } else if (requestCode == UploadVideoCode) {
            // Both a confirmed pick and the upload parameters from uploadVideo are required. A
            // cancelled pick simply does nothing.
            if (resultCode == RESULT_OK && ossData != null) {
                //选择文件路径
                Uri uri = data.getData();
                // file: URIs carry a direct path. Other schemes are resolved through
                // FileUtils.getPath, and a null result reports failure to the page.
                String uriString;
                //注意这里：uri可能为 file:///xxx  需要单独处理
                if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                    uriString = uri.getPath();
                } else {
                    uriString = FileUtils.getPath(this, uri);
                }
                if (uriString == null) {
                    mWebView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploadFailure") + "\", 1)", null);
                    return;
                }
                // Drops a leading "/root". For example, "/root/storage/x.mov" becomes
                // "/storage/x.mov".
                if (uriString.indexOf("/root") == 0){
                    uriString = uriString.substring(5);
                }
                // The extension counts only if its dot comes after the last slash. "/a.b/clip" has
                // its dot at 2 and slash at 4, so it defaults to ".mp4".
                int dot = uriString.lastIndexOf(".");
                String suffix = dot > uriString.lastIndexOf("/") ? uriString.substring(dot) : ".mp4";
                if (!suffix.equals(".mp4")){
                    // Replaces the object name's extension with the picked file's. "lesson.mp4"
                    // with suffix ".mov" becomes "lesson.mov". uploadVideo always appends ".mp4",
                    // so a dot is always found.
                    ossData.filename = ossData.filename.substring(0, ossData.filename.lastIndexOf(".")) + suffix;
                }
                //初始化阿里云OSS access相关参数,上传至阿里云
                OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(ossData.accessKeyId, ossData.accessKeySecret,ossData.securityToken);

                if (ossData.endPoint.indexOf("https://") < 0) {
                    ossData.endPoint = ossData.endPoint.replaceAll("http://", "https://");
                }

                // Credentials are the temporary STS values passed in by the page for this one
                // upload.
                OSSClient oss = new OSSClient(this, ossData.endPoint, credentialProvider);

                try {
                    // Uploads the local file at uriString to the bucket under the adjusted
                    // filename.
                    PutObjectRequest putRequest = new PutObjectRequest(ossData.bucketName, ossData.filename, uriString);
                    putRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                        @Override
                        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Percent is truncated to an int. For example, 512 of 2048
                                    // bytes shows 25%. If totalSize is 0, the double division
                                    // gives NaN or infinity, which the cast turns into 0 or
                                    // Integer.MAX_VALUE.
                                    mWebView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploading") + " " +(int)(currentSize * 100.0/totalSize) +"%\")", null);
                                }
                            });
                        }
                    });
                    // The upload runs on the SDK's own threads. Every page update from the
                    // callbacks is therefore posted back to the UI thread.
                    oss.asyncPutObject(putRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            Log.d("PutObject", "UploadSuccess");
                            Log.d("ETag", result.getETag());
                            Log.d("RequestId", result.getRequestId());
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploadSuccess") + "\", 1)", null);
                                    // Tells the page where the object now lives, as bucketUrl
                                    // followed directly by the filename, so bucketUrl must end
                                    // with whatever separator is needed.
                                    mWebView.evaluateJavascript("javascript:window.uploadScheduleVideoComplete(\"" + ossData.bucketUrl + ossData.filename + "\")", null);
                                }
                            });
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                            // 请求异常
                            if (clientException != null) {
                                // 本地异常如网络异常等
                                clientException.printStackTrace();
                            }
                            if (serviceException != null) {
                                // 服务异常
                                Log.e("ErrorCode", serviceException.getErrorCode());
                                Log.e("RequestId", serviceException.getRequestId());
                                Log.e("HostId", serviceException.getHostId());
                                Log.e("RawMessage", serviceException.getRawMessage());
                            }
                            // Client errors (such as network failures) and service errors are
                            // logged separately, but the page receives the same failure message
                            // for both.
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploadFailure") + "\", 1)", null);
                                }
                            });
                        }
                    });
                }catch (Exception e) {
                    // Only exceptions thrown while building or submitting the request land here.
                    // Upload failures arrive through onFailure.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * type and title are escaped into single-quoted script strings. msg is inserted unquoted, so
     * it is read as a script expression such as an object literal.
     */
    public void sendMessage(final String type, final String title, final String msg){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("javascript:sendMessage('"+escapeJs(type)+"','"+escapeJs(title)+"',"+msg+")",null);
            }
        });
    }

    // 转义单引号字符串中的特殊字符，防止脚本注入
    private static String escapeJs(String s) {
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again. For example, it's becomes it\'s. Null input returns null, which
        // concatenation renders as the text "null".
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Calls the WebView's onPause through reflection. A missing method or any failure during the
     * call is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mWebView != null) {
                mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors onPause: resumes the WebView by reflection and ignores any failure.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mWebView != null) {
                mWebView.getClass().getMethod("onResume").invoke(mWebView, (Object[]) null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Destroys the WebView, stops any MediaProjection recording and releases the service binding
     * and keyboard helper. Each step checks its own state, so a partial setup still tears down.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
        stopRecorder();
        if (connection != null)
            unbindService(connection);

        if (keyBoardListenerHelper != null)
            keyBoardListenerHelper.destroy();
    }

    /**
     * Static flag set by the first back press and cleared by a timer 2000 ms later.
     */
    private static Boolean isExit = false;
    private UpdateManager updateManager;
    /**
     * Returned to the page unchanged by getMarketType.
     */
    public static int marketType = 6;

    private CustomeProgressDialog alertMsg;
    /**
     * Chooses the server pair in onCreate and the storage folder name in JsInterface.
     */
    public static int appTarget = 10;

    /**
     * The first back press shows a toast and opens a two-second window. A second press inside that
     * window finishes the activity and ends the process.
     */
    private void exitBy2Click() {

        if (!isExit) {
            isExit = true;  //准备退出
            Toast.makeText(this, LanguageManager.getValue("androidExitToast"), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; //取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            finish();
            // System.exit ends the whole process, including the push and recording work it hosts,
            // not just this activity.
            System.exit(0);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is caught on every non-UP action and never reaches the WebView's history.
        // Auto-repeat while the key is held also arrives as ACTION_DOWN, so holding it counts as
        // repeated presses.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
            exitBy2Click();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reports every menu item as handled without acting on any.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return true;
    }

    private WebView mWebView;
    /**
     * Address actually loaded. The permission check compares request origins against it.
     */
    private String LoadUrl;

    /**
     * Bridge object exposed to page scripts. Each instance roots its file operations at a
     * per-target folder under the storage root.
     */
    public class JsInterface {
        final String path;
        /**
         * appTarget picks the folder name, and values not listed, including 0, keep the initial
         * name. The folder is created here, and a failed mkdirs is not reported.
         */
        public JsInterface(){
            String app = "Umbrella";
            if (MainActivity.appTarget == 1){
                app = "Globex";
            }else if (MainActivity.appTarget == 2){
                app = "Initech";
            }else if (MainActivity.appTarget == 3){
                app = "InitechCN";
            }else if (MainActivity.appTarget == 4){
                app = "Test";
            }else if (MainActivity.appTarget == 5){
                app = "TestServer";
            }else if (MainActivity.appTarget == 10){
                app = "umbrellaApp";
            }else if (MainActivity.appTarget == 11){
                app = "StudyRoom";
            }
            this.path = getSDPath() + "/" + app +"/";
            File file = new File(path);
            file.mkdirs();
        }

        /**
         * Resolves a script-supplied name inside path and rejects anything whose canonical form
         * leaves it. "../x" or an absolute name resolves outside and throws IOException, as do ""
         * and ".", which resolve to the folder itself.
         */
        private File fileInPath(String name) throws IOException {
            File base = new File(path).getCanonicalFile();
            File file = new File(base, name);
            if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void exit() {
            // Finishes the activity on the UI thread, without ending the process as the back-key
            // path does.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void setLanguage(String languages) {
            // Passes the page's language data straight to LanguageManager, which supplies every
            // later dialog and toast text.
            LanguageManager.refreshLanguageJson(languages);
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void userLogin(String account, boolean isTeacher) {
            Log.i("PushUserLogin",account + "_" + isTeacher);
            PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                }
                @Override
                public void onFailed(String s, String s1) {
                }
            });

            PushServiceFactory.getCloudPushService().turnOnPushChannel(new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.i("PushService","TurnOnSuccess!");
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.i("PushService","TurnOnFailed!");
                }
            });
        }
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void userLogout() {
            Log.i("PushUserLogout","1");
            // Unbinds the push account without a callback and then turns the channel off, undoing
            // userLogin.
            PushServiceFactory.getCloudPushService().unbindAccount(null);
            PushServiceFactory.getCloudPushService().turnOffPushChannel(new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.i("PushService","TurnOffSuccess!");
                }
                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.i("PushService","TurnOffFailed!");
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String getCachedFile(String filename) {
            String readData = "";
            long modifyTime = 0;
            try {
                File userFile = fileInPath(filename);
                modifyTime = userFile.lastModified();
                FileInputStream fis = new FileInputStream(userFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                readData = reader.readLine();
                fis.close();
            }catch (Exception e){}
            // Returns null for a missing, unreadable or empty file, a rejected name, or a file
            // whose modification time reads as 0.
            if(readData != null && !readData.isEmpty() && modifyTime > 0){
                return  "{\"time\":" + modifyTime + ", \"data\":"+readData+"}";
            }else {
                return null;
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void saveCachedFile(String filename, String data) {
            try {
                File userFile = fileInPath(filename);
                FileOutputStream fos = new FileOutputStream(userFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.write(data);
                osw.close();
            }catch (Exception e){}
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void setCookie(String key, String value){
            SharedPreferences setting = MainActivity.this.getSharedPreferences("LshaoCookie", Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = setting.edit();
            ed.putString(key, value);
            ed.commit();
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String getCookie(String key){
            SharedPreferences setting = MainActivity.this.getSharedPreferences("LshaoCookie", Activity.MODE_PRIVATE);
            String value = setting.getString(key, "");
            if(value == null)value = "";
            return value;
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void delCookie(String key){
            SharedPreferences setting = MainActivity.this.getSharedPreferences("LshaoCookie", Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = setting.edit();
            ed.putString(key,"");
            ed.commit();
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void saveImage(String dataBase64,final String imageName) throws IOException {
            if(dataBase64 == null) return;
            final byte[] buffer = Base64.decode(dataBase64, Base64.DEFAULT);
            FileOutputStream fos;
            File appDir = new File(this.path);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            File file = fileInPath(imageName);
            // The choice dialog is asynchronous. The decoded buffer is final so both button
            // handlers can write it after this method has returned.
            if(file.exists()){
                new AlertDialog.Builder(MainActivity.this).setTitle(LanguageManager.getValue("androidSaveTitle")).setMessage(LanguageManager.getValue("androidSaveMessage1"))
                        .setPositiveButton(LanguageManager.getValue("androidSaveReplace"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileOutputStream fos2 = null;
                                try {
                                    File file = fileInPath(imageName);
                                    fos2 = new FileOutputStream(file);
                                    fos2.write(buffer);
                                    fos2.close();

                                    Intent intent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(file));
                                    sendBroadcast(intent);
                                    new AlertDialog.Builder(MainActivity.this).setTitle(LanguageManager.getValue("androidSaveTitle")).setMessage(LanguageManager.getValue("androidSaveMessage")).setPositiveButton(LanguageManager.getValue("androidSaveOk"), null).show();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(LanguageManager.getValue("androidSaveCopy"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Drops the last four characters and adds "_copy.jpg". "photo.png"
                                // becomes "photo_copy.jpg". A name shorter than four characters
                                // throws, and an existing copy is overwritten.
                                String name = imageName.substring(0, imageName.length()-4) + "_copy.jpg";
                                FileOutputStream fos = null;
                                try {
                                    File file = fileInPath(name);
                                    fos = new FileOutputStream(file);
                                    fos.write(buffer);
                                    fos.close();

                                    Intent intent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(file));
                                    sendBroadcast(intent);
                                    new AlertDialog.Builder(MainActivity.this).setTitle(LanguageManager.getValue("androidSaveTitle")).setMessage(LanguageManager.getValue("androidSaveMessage")).setPositiveButton(LanguageManager.getValue("androidSaveOk"), null).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
            }else{
                try {
                    // A missing parent or rejected path ends quietly here. Other write errors
                    // propagate to the script caller through the declared IOException.
                    fos = new FileOutputStream(file);
                    fos.write(buffer);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                sendBroadcast(intent);
                new AlertDialog.Builder(MainActivity.this).setTitle(LanguageManager.getValue("androidSaveTitle")).setMessage(LanguageManager.getValue("androidSaveMessage")).setPositiveButton(LanguageManager.getValue("androidSaveOk"), null).show();
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public boolean isWritePermission() {
            if(ContextCompat.checkSelfPermission(MainActivity.mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }else{
                return true;
            }
        }
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public boolean isCameraPermission() {
            if(ContextCompat.checkSelfPermission(MainActivity.mainActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }else{
                return true;
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public boolean isAudioPermission() {
            if(ContextCompat.checkSelfPermission(MainActivity.mainActivity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }else{
                return true;
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void requestPermissions() {
            List<String> permissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(MainActivity.mainActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(MainActivity.mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(MainActivity.mainActivity, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
            {
                permissionList.add(android.Manifest.permission.RECORD_AUDIO);
            }

            if (permissionList.size() > 0)
                ActivityCompat.requestPermissions(MainActivity.mainActivity, permissionList.toArray(new String[permissionList.size()]), 0);
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public int getVersionCode() {
            int versionCode = 0;
            try {
                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (Exception e) {
            }
            return versionCode;
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String getVersionName() {
            String VersionName= "";
            try {
                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                VersionName= pInfo.versionName;
            } catch (Exception e) {
            }
            return VersionName;
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public int getMarketType(){
            return MainActivity.marketType;
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void compareVersion(final int newVersion, final String filePath) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateManager.startCheckUpdate(newVersion, filePath);
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void openBrowserUrl(final String url) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    catch ( Exception ex ) {}
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void startRecording() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(MainActivity.this, LanguageManager.getValue("permissionHint"), Toast.LENGTH_SHORT).show();
                    } else if (isHuaWeiRecord) {
                        recordService.requestCreateScreenCaptureIntent(MainActivity.this);
                    } else {
                        startCaptureIntent();
                    }

                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void stopRecording() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isHuaWeiRecord) {
                        if (recordService != null && recordService.isRunning()){
                            recordService.stopRecord();
                            Toast.makeText(MainActivity.this, LanguageManager.getValue("recordSuccess") + recordService.getOutFile(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (mRecorder != null) {
                        Toast.makeText(MainActivity.this, LanguageManager.getValue("recordSuccess") + mRecorder.getSavedPath(), Toast.LENGTH_SHORT).show();
                        stopRecorder();
                    }
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void takePhoto() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImagePicker imagePicker = ImagePicker.getInstance();
                    imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
                    imagePicker.setShowCamera(true);  //显示拍照按钮
                    imagePicker.setMultiMode(false);
                    imagePicker.setCrop(true);   //允许裁剪（单选才有效）
                    imagePicker.setSaveRectangle(true); //是否按矩形区域保存
                    imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
                    imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
                    imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
                    imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
                    imagePicker.setOutPutY(1000);//保存文件的高度。单位像素

                    Intent intent = new Intent(MainActivity.this, ImageGridActivity.class);
                    intent.putExtra(ImageGridActivity.EXTRAS_IMAGES,images);
                    startActivityForResult(intent, FILE_SELECTED);
                }
            });
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void uploadVideo(String filename, String accessKeyId, String accessKeySecret, String securityToken, String endPoint, String bucketName, String bucketUrl) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //打开文件选择器
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, UploadVideoCode);
                    // Set in the same UI-thread runnable that starts the picker, so it is in place
                    // before any result can arrive.
                    ossData = new OSSData(filename + ".mp4", accessKeyId, accessKeySecret, securityToken, endPoint, bucketName, bucketUrl);
                }
            });
        }
    }

    /**
     * Plain holder for one upload's object name, temporary credentials, endpoint and bucket
     * address. It lives in ossData and is replaced on every uploadVideo call.
     */
    class OSSData {
        String filename;
        String accessKeyId;
        String accessKeySecret;
        String securityToken;
        String endPoint;
        String bucketName;
        String bucketUrl;

        OSSData(String file, String ak, String as, String token, String ep, String bucket, String bucketUrl) {
            this.filename = file;
            this.accessKeyId = ak;
            this.accessKeySecret = as;
            this.securityToken = token;
            this.endPoint = ep;
            this.bucketName = bucket;
            this.bucketUrl = bucketUrl;
        }
    }

    /**
     * Active MediaProjection recorder. It is non-null only between a successful projection result
     * and stopRecorder.
     */
    private ScreenRecorder mRecorder;
    /**
     * Intent action that mStopActionReceiver treats as a stop request.
     */
    static final String ACTION_STOP = "net.yrom.screenrecorder.action.STOP";
    private static final int REQUEST_MEDIA_PROJECTION = 11;
    private MediaProjectionManager mMediaProjectionManager;
    private String videoCodec;
    private String audioCodec;
    /**
     * Request code for the upload file picker, distinct from 10000 and 11.
     */
    private final static int UploadVideoCode = 10;
    private OSSData ossData = null;

    /**
     * Reads mRecorder's saved path before anything else, so mRecorder must still be set. It stops
     * recording only for ACTION_STOP, but offers to open the file for any intent it receives.
     */
    private BroadcastReceiver mStopActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            File file = new File(mRecorder.getSavedPath());
            if (ACTION_STOP.equals(intent.getAction())) {
                stopRecorder();
            }
            saveRecorder(file);
        }
    };

    @TargetApi(21)
    private void startCaptureIntent() {
        // Shows the system consent screen for screen capture. The reply returns to
        // onActivityResult as REQUEST_MEDIA_PROJECTION.
        Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
    }

    private void startRecorder() {
        if (mRecorder == null) {
            return;
        }
        mRecorder.start();
    }

    /**
     * Safe to call repeatedly: the first call quits the recorder and broadcasts the file to the
     * media scanner, and later calls find mRecorder null and only reset it again.
     */
    private void stopRecorder() {
        if (mRecorder != null) {
            mRecorder.quit();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mRecorder.getSavedPath())));
        }
        mRecorder = null;
    }

    private File getSavingDir() {
        // Fixed subfolder under the storage root, shared by both recording paths.
        return new File(getSDPath(), "initech");
    }

    private ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                       AudioEncodeConfig audio, final File output) {
        // Density argument 1 is passed with the fixed 720×480 config. The recorder writes to
        // output's absolute path.
        final ScreenRecorder r = new ScreenRecorder(video, audio, 1, mediaProjection, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            long startTime = 0;

            @Override
            public void onStop(Throwable error) {
                // Stopping is posted to the UI thread so that mRecorder is cleared there, where
                // the rest of the activity reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecorder();
                    }
                });
                if (error != null) {
                    // A recording that ended in error has its partial file deleted. A clean stop
                    // is announced to the media scanner instead.
                    error.printStackTrace();
                    output.delete();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.fromFile(output));
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRecording(long presentationTimeUs) {
            }
        });
        return r;
    }

    private VideoEncodeConfig createVideoConfig() {
        // Returns null while no AVC encoder has been found, which makes onActivityResult stop the
        // projection.
        final String codec = this.videoCodec;
        if (codec == null || codec.isEmpty()) {
            return null;
        }
        // Fixed 720×480 at 30 fps, one I-frame per second and 800000 bits per second, with the
        // encoder's default profile.
        int width = 720;
        int height = 480;
        int framerate = 30;
        int iframe = 1;
        int bitrate = 800000;
        MediaCodecInfo.CodecProfileLevel profileLevel = Utils.toProfileLevel("Default");
        return new VideoEncodeConfig(width, height, bitrate, framerate, iframe, codec, MediaFormat.MIMETYPE_VIDEO_AVC, profileLevel);
    }

    private AudioEncodeConfig createAudioConfig() {
        final String codec = this.audioCodec;
        if (codec == null || codec.isEmpty()) {
            return null;
        }
        // Mono AAC Main at 44100 Hz and 80000 bits per second. It returns null when no AAC encoder
        // is known, giving a silent recording.
        int bitrate = 80000;
        int samplerate = 44100;
        int channelCount = 1; //1或者2
        return new AudioEncodeConfig(codec, MediaFormat.MIMETYPE_AUDIO_AAC, bitrate, samplerate, channelCount, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
    }

    private void cancelRecorder() {
        // Does nothing unless a recorder exists. Otherwise it tells the user and stops it.
        if (mRecorder == null) return;
        Toast.makeText(this, "Permission denied! Screen recorder is cancel", Toast.LENGTH_SHORT).show();
        stopRecorder();
    }

    private void saveRecorder(final File file) {
        // Shows the saved path, then offers the file to any app that can view it as video.
        Toast.makeText(this, LanguageManager.getValue("recordSuccess") + file, Toast.LENGTH_LONG).show();
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        try {
            // disable detecting FileUriExposure on public file
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(file), MediaFormat.MIMETYPE_VIDEO_AVC);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no activity can open this video
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }
}
