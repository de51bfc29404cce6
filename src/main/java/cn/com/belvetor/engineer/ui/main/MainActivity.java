/*
 * Main screen for a signed-in engineer: it checks the stored session on start and sends the user
 * to login if it is no longer valid. Otherwise it sets up a drawer menu, a map fragment, a duty
 * toggle and a button that reloads active orders. Background tasks fetch the profile, active
 * orders, duty state and the latest app version, then update views on the UI thread, broadcast the
 * chosen order or offer a download. The local broadcast manager is created in
 * registerLocalBroadcast before any task starts and is nulled in onDestroy; isLoadingActiveOrders
 * and tel are shared between tasks, listeners and permission callbacks.
 */
package cn.com.belvetor.engineer.ui.main;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.api.ApiException;
import cn.com.belvetor.engineer.api.FixApi;
import cn.com.belvetor.engineer.api.OrderApi;
import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.model.AppVersionEntity;
import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.UserProfile;
import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.service.OrderService;
import cn.com.belvetor.engineer.ui.order.MyOrderActivity;
import cn.com.belvetor.engineer.ui.settings.SettingsActivity;
import cn.com.belvetor.engineer.ui.user.LoginChoiceActivity;
import cn.com.belvetor.engineer.ui.user.MyProfileActivity;
import cn.com.belvetor.engineer.utils.ToastHelper;
import cn.com.belvetor.engineer.utils.Utils;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private FloatingActionButton actionButton;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayAvatarOptions;
    private ImageView image_user_head;
    private TextView text_username;
    /**
     * Holds the same name as the toggleWorkState(boolean) method, which swaps this view's icon.
     */
    private ImageView toggleWorkState;
    /**
     * Shown only while a ToggleWorkStateTask request is running.
     */
    private ProgressBar progressBarWorkSate;

    /**
     * Non-null from registerLocalBroadcast in onCreate until unregisterLocalBroadcast in
     * onDestroy; stays null when onCreate leaves early through the invalid-session path.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;


    /**
     * Plain intent with no flags or extras.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView. After finish() inside onCreate, Android skips onStart and
        // onResume and goes to onDestroy, where the null checks on localBroadcastManager let
        // cleanup pass.
        ClientToken clientToken = ClientToken.read(getApplicationContext());
        if (!clientToken.isSessionValid()) {
            ClientToken.clear(getApplicationContext());
            UserProfile.clear(getApplicationContext());
            LoginChoiceActivity.launchWithFlags(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);


        imageLoader = ImageLoader.getInstance();
        // A corner radius of 1000 px merges the corners into a round shape for ordinary avatar
        // sizes. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of
        // transparency.
        displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
                .showImageOnFail(android.R.drawable.ic_menu_gallery)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // Must come before the order loads below and in onResume, because handleActiveOrders sends
        // through localBroadcastManager.
        registerLocalBroadcast();

        // Runs in the background; a dialog appears only if the server reports a newer version
        // code.
        checkLatestVersion();


        initView();
        // When done, the header is redrawn from whatever UserProfile.read returns at that time.
        new LoadMyProfileTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns, for example from the profile or settings screens, so
        // stored profile and duty state are re-read and active orders are queried again unless a
        // query is still running.
        refreshUserHeader();
        loadingActiveOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must run before unregisterLocalBroadcast, which nulls the manager; in the other order
        // the exit broadcast would be skipped.
        sendExitServiceBroadCast();
        unregisterLocalBroadcast();
    }

    private void initView() {

        View toolbar = findViewById(R.id.toolbar);

        // In the toolbar, button1 opens the drawer and button2 is the duty toggle.
        toolbar.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.openDrawer(GravityCompat.START);
            }
        });
        progressBarWorkSate = (ProgressBar) toolbar.findViewById(R.id.progressBarWorkSate);
        toggleWorkState = (ImageView) toolbar.findViewById(android.R.id.button2);
        // Each tap starts a new task; the task disables the view in onPreExecute, so further taps
        // are ignored until the result arrives.
        toggleWorkState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ToggleWorkStateTask().execute();
            }
        });


        actionButton = (FloatingActionButton) findViewById(R.id.fab);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked here as well as in loadingActiveOrders so the snackbar is not shown for
                // a request that would be skipped.
                if (!isLoadingActiveOrders) {
                    loadingActiveOrders();
                    Snackbar.make(view, "正在获取未处理的订单……", Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        });
        // adding the fragment, unless a recreated activity got its own back
        if (getSupportFragmentManager().findFragmentById(R.id.main_frame) == null) {
            MapFragment mapFragment = new MapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_frame, mapFragment).commit();
        }


        // Tapping the drawer header closes the drawer and opens the profile screen.
        View navView = findViewById(R.id.nav_view);
        navView.findViewById(R.id.nav_head_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                MyProfileActivity.launch(MainActivity.this);
            }
        });


        image_user_head = (ImageView) navView.findViewById(R.id.image_user_head);
        text_username = (TextView) navView.findViewById(R.id.text_username);

        // Both items share one listener that dispatches on the view id.
        navView.findViewById(R.id.nav_order).setOnClickListener(navViewClickListener);
        navView.findViewById(R.id.nav_settings).setOnClickListener(navViewClickListener);


        refreshUserHeader();

    }

    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so at most one
     * active-order load starts at a time.
     */
    private boolean isLoadingActiveOrders = false;

    private void loadingActiveOrders() {
        if (!isLoadingActiveOrders) {
            new LoadActiveOrdersTask().execute();
        }
    }


    /**
     * A null or empty avatar URL shows the bundled default image; otherwise the loader fetches it
     * with the rounded options. The duty icon comes from the stored WorkState, so when it reads on
     * duty, OrderService is started again.
     */
    private void refreshUserHeader() {
        UserProfile userProfile = UserProfile.read(this);
        if (!TextUtils.isEmpty(userProfile.getAvatar())) {
            imageLoader.displayImage(userProfile.getAvatar(), image_user_head,
                    displayAvatarOptions);
        } else {
            image_user_head.setImageResource(R.drawable.default_avatar);
        }
        text_username.setText(userProfile.getNickname());
        toggleWorkState(WorkState.read(this).isOnDuty());
    }

    /**
     * true shows the work icon and starts OrderService; false only swaps to the rest icon, and
     * nothing in this method stops the service.
     */
    private void toggleWorkState(boolean onDuty) {
        toggleWorkState.setImageResource(onDuty ? R.drawable.ic_work : R.drawable.ic_rest);
        if (onDuty) {
            // Starting a service that is already running delivers another onStartCommand call
            // rather than creating a second instance.
            startService(new Intent(this, OrderService.class));
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    private View.OnClickListener navViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            switch (view.getId()) {
                case R.id.nav_order:
                    MyOrderActivity.launch(MainActivity.this);
                    break;
                case R.id.nav_settings:
                    SettingsActivity.launch(MainActivity.this);
                    break;
                default:
                    break;
            }
        }

    };

    private void sendExitServiceBroadCast() {
        // Sent only while the receiver is registered.
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent("cn.com.belvetor.engineer.action.exit_order_service"));
        }
    }


    private void registerLocalBroadcast() {
        // Local broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.engineer.action.call_tel");
        // Handles only the call_tel action; the phone number is read from the message extra and
        // passed to callPhone.
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "cn.com.belvetor.engineer.action.call_tel":
                        callPhone(intent.getStringExtra("cn.com.belvetor.engineer.extra.message"));
                        break;
                    default:
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
    }

    private void unregisterLocalBroadcast() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }
        // Nulling it makes any later send or unregister attempt skip its work.
        localBroadcastManager = null;
    }

    /**
     * Lets onRequestPermissionsResult match the answer to the phone call request.
     */
    final private int REQUEST_CODE_ASK_PERMISSIONS_CALL = 123;
    /**
     * Keeps the number so the call can be retried once permission is granted.
     */
    private String tel;

    /**
     * Below API 23, or with CALL_PHONE already granted, it dials at once. Otherwise it asks for
     * permission and returns; on a grant, onRequestPermissionsResult calls this method again with
     * tel, which now passes the check and dials.
     */
    public void callPhone(String phoneNum) {
        this.tel = phoneNum;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // When Android does not suggest a rationale, an explanation dialog comes first and its
            // button triggers the request; when it does, the request is made directly.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                new AlertDialogWrapper.Builder(this)
                        .setTitle("提示")
                        .setMessage("您需要授权允许拨打电话")
                        .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // requestPermissions exists only from API 23, so the version is
                                // checked again inside the listener.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            REQUEST_CODE_ASK_PERMISSIONS_CALL);
                                }
                            }
                        })
                        .show();
                return;
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.CALL_PHONE},
                        REQUEST_CODE_ASK_PERMISSIONS_CALL);
            }
            return;
        }
        // ACTION_CALL places the call directly instead of opening the dialer; a null number
        // becomes the text "tel:null".
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CALL:
                // An empty grantResults array, which means the request was interrupted, is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(tel);
                } else {
                    ToastHelper.makeText(this, "拨打电话失败，您没有允许程序拨打电话。");
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private class LoadActiveOrdersTask extends AsyncTask<Void, Void, List<OrderEntity>> {
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            message = null;
            isLoadingActiveOrders = true;
        }

        @Override
        protected List<OrderEntity> doInBackground(Void... params) {
            List<OrderEntity> orderEntities = null;
            try {
                // Only ApiException is caught; its message marks the run as failed.
                orderEntities = OrderApi.getInstance(MainActivity.this).getActiveOrders();
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return orderEntities;
        }

        @Override
        protected void onPostExecute(List<OrderEntity> orderEntities) {
            super.onPostExecute(orderEntities);
            isLoadingActiveOrders = false;
            // A non-empty message means failure: a toast is shown and the order view and button
            // stay unchanged. Otherwise the list is passed on, even if it is null.
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MainActivity.this, message);
            } else {
                handleActiveOrders(orderEntities);
            }
        }
    }

    private void handleActiveOrders(List<OrderEntity> orderEntities) {
        // A non-null pick is broadcast as an extra; putExtra accepts such an object only if it is
        // Parcelable or Serializable.
        OrderEntity order = OrderEntity.firstActive(orderEntities);
        if (order != null) {
            Intent intent = new Intent("cn.com.belvetor.engineer.action.load_new_active_order");
            intent.putExtra("cn.com.belvetor.engineer.extra.order", order);
            localBroadcastManager.sendBroadcast(intent);
            // The reload button is hidden while an order is being shown.
            actionButton.setVisibility(View.GONE);
            return;
        }
        // No ea or rs order, or none at all (an empty answer arrives as null), hides the order view.
        localBroadcastManager.sendBroadcast(new Intent("cn.com.belvetor.engineer.action.hide_order_view"));
        // Shown again so the user can query manually.
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a boxed Boolean so null can stand for a failed request.
     */
    private class ToggleWorkStateTask extends AsyncTask<Void, Void, Boolean> {
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown and the toggle disabled until onPostExecute reverses both.
            progressBarWorkSate.setVisibility(View.VISIBLE);
            toggleWorkState.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean onDuty = null;
            try {
                onDuty = UserApi.getInstance(MainActivity.this).toggleWorkState();
            } catch (ApiException e) {
                e.printStackTrace();
                message = e.getMessage();
            }
            return onDuty;
        }

        @Override
        protected void onPostExecute(Boolean onDuty) {
            super.onPostExecute(onDuty);
            progressBarWorkSate.setVisibility(View.GONE);
            toggleWorkState.setEnabled(true);
            if (!TextUtils.isEmpty(message)) {
                ToastHelper.makeText(MainActivity.this, message);
            } else {
                // Applies the duty state returned by the server, not a local flip of the icon.
                toggleWorkState(onDuty);
            }

        }
    }


    /**
     * Returns nothing; the result of getMyProfile is discarded, and the header changes only
     * through what UserProfile.read returns afterwards.
     */
    private class LoadMyProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                UserApi.getInstance(MainActivity.this).getMyProfile();
            } catch (ApiException e) {
                // A failure is only logged; onPostExecute still refreshes the header from stored
                // data.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            refreshUserHeader();
        }
    }


    private void checkLatestVersion() {
        AsyncTask<Void, Void, AppVersionEntity> checkLatestVersionTask = new AsyncTask<Void, Void, AppVersionEntity>() {

            @Override
            protected AppVersionEntity doInBackground(Void... params) {
                AppVersionEntity latest = null;
                try {
                    latest = FixApi.getInstance(getApplicationContext())
                            .getLatestVersion();
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                // A null result, whether from a failed request or an empty answer, shows no
                // dialog.
                if (latest == null) {
                    return null;
                }
                int currentVersionCode = getAppVersionCode();
                // For example, a server code of 12 against an installed 12 returns null, while 13
                // returns the entity. If getAppVersionCode fell back to 0, any positive server
                // code triggers the prompt.
                if (latest.code <= currentVersionCode) {
                    return null;
                }
                return latest;
            }

            @Override
            protected void onPostExecute(final AppVersionEntity latestVersion) {
                if (latestVersion != null) {
                    new AlertDialogWrapper.Builder(MainActivity.this)
                            .setTitle("软件升级")
                            .setMessage("发现新版本：" + latestVersion.label + "，建议立即更新使用.")
                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    downloadLatestVersion(latestVersion);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            }
        };
        checkLatestVersionTask.execute();
    }


    /**
     * Reads the versionCode of this app's own package; if the lookup throws NameNotFoundException,
     * it returns 0.
     */
    private int getAppVersionCode() {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Replaces path separators so a label such as "1.2/beta" becomes "1.2_beta" and cannot add a
     * directory level. A null label returns null, which string concatenation renders as "null".
     */
    private static String toFileNamePart(String label) {
        if (label == null) {
            return null;
        }
        return label.replace(File.separatorChar, '_').replace('/', '_').replace('\\', '_');
    }

    private void downloadLatestVersion(AppVersionEntity versionEntity) {
        // With DownloadManager available the APK is downloaded in the background; otherwise the
        // URL is handed to any app that can view it.
        if (Utils.isDownloadManagerAvailable(this)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionEntity.url));
            request.setTitle(this.getResources().getString(R.string.app_name));
            request.setDescription(this.getResources().getString(R.string.downloading) + versionEntity.label);
            request.setMimeType("application/vnd.android.package-archive");
            // allowScanningByMediaScanner and setNotificationVisibility need API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // The file goes to the public Downloads folder as the app name, a dash, the cleaned
            // label and ".apk", for example a name ending in "-2.0.1.apk".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    this.getResources()
                            .getString(R.string.app_name) + "-" + toFileNamePart(versionEntity.label) + ".apk");
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // The download id returned by enqueue is not kept; progress and completion appear only
            // in the system notification.
            manager.enqueue(request);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(versionEntity.url));
            startActivity(i);
        }
    }
}
