/*
 * Fills a panel with the client's avatar, nickname and address for an order whose state is "ea" or
 * "rs", and hides it for any other state, a null order or an empty state. The current order is
 * held here and read by MapFragment to place the client marker and frame the camera; hiding clears
 * it and asks MapFragment to re-centre. Tapping the panel opens the order detail screen, and
 * tapping the phone icon broadcasts the client's number locally. cancelOrder dims the panel and
 * fades it out.
 */
package cn.com.belvetor.engineer.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.ClientEntity;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.ui.order.MyOrderDetailActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 界面模板
 * 用于订单类显示
 */
public class OrderView {
    //数据处理
    private OrderEntity order;

    //处理图像异步
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Radius 1000 rounds avatars to circles; the default avatar covers an empty URI or a failed
     * load, and RGB_565 uses two bytes per pixel.
     */
    private DisplayImageOptions displayAvatarOptions;

    //view
    private ViewGroup viewGroup;
    private MapFragment mapFragment;
    private Activity activity;
    /**
     * Colours are read once in the constructor and reused by enableView and disableView.
     */
    private int colorWhite;
    private int colorBgBlack;
    private int colorTextPrimary;
    private int colorTextSecondary;
    private ImageView image_custom_avatar;
    private TextView text_custom_name;
    private TextView text_custom_address;
    private ImageView image_custom_phone;

    public OrderView(ViewGroup viewGroup, Activity activity, MapFragment mapFragment) {
        this.viewGroup = viewGroup;
        this.activity = activity;
        this.mapFragment = mapFragment;
        //头像的裁剪
        displayAvatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(1000)).showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.NONE).build();
        initColor();
        init();
    }

    private void initColor() {
        colorWhite = getColor(android.R.color.white);
        colorBgBlack = getColor(R.color.black_dark_alpha_80);
        colorTextPrimary = getColor(R.color.primary_text_color);
        colorTextSecondary = getColor(R.color.secondary_text_color);
    }

    /**
     * 获取资源内部定义的颜色
     */
    private int getColor(int resId) {
        return activity.getResources().getColor(resId);
    }

    private void init() {
        // The layout is inflated into the container itself, so the lookups below search viewGroup
        // directly.
        View.inflate(activity, R.layout.widget_order, viewGroup);

        image_custom_avatar = (ImageView) viewGroup.findViewById(R.id.image_custom_avatar);
        text_custom_name = (TextView) viewGroup.findViewById(R.id.text_custom_name);
        text_custom_address = (TextView) viewGroup.findViewById(R.id.text_custom_address);
        image_custom_phone = (ImageView) viewGroup.findViewById(R.id.image_custom_phone);

        // 点击事件
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no order or an empty order id does nothing.
                if (order != null && !TextUtils.isEmpty(order.orderId)) {
                    MyOrderDetailActivity.launch(activity, order.orderId);
                }
            }
        });
    }

    /**
     * 显示订单的头像、名字、住址，状态不符时隐藏
     */
    public void setOrderData(OrderEntity order) {
        if (order == null || TextUtils.isEmpty(order.getState())) {
            hide();
            return;
        }
        // Avatar and order are reset before the state check, so a stale image or order never
        // survives an update.
        image_custom_avatar.setImageResource(R.drawable.default_avatar);
        this.order = null;
        switch (order.getState()) {
            // Only these two states show the panel; any other string goes to hide(), which also
            // re-centres the map.
            case "ea":
            case "rs":
                show();
                initData(order);
                enableView();
                break;
            default:
                hide();
                break;
        }
    }

    private void initData(OrderEntity order) {
        this.order = order;
        final ClientEntity client = order.getClientProfile();
        //设置用户信息
        if (!TextUtils.isEmpty(client.getAvatar())) {
            imageLoader.displayImage(client.getAvatar(), image_custom_avatar, displayAvatarOptions);
        } else {
            image_custom_avatar.setImageResource(R.drawable.default_avatar);
        }
        text_custom_name.setText(client.getNickname());
        text_custom_address.setText(order.getAddress());

        //拨打电话
        image_custom_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("cn.com.belvetor.engineer.action.call_tel");
                intent.putExtra("cn.com.belvetor.engineer.extra.message", client.getMobileNumber());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
    }

    //getter
    public OrderEntity getOrder() {
        return order;
    }

    public void cancelOrder() {
        // The order is cleared at once, while the panel stays visible until the fade ends.
        disableView();//里面不管有没有数据都会有消失的过程
        dismissAnim();
        order = null;
    }

    public void show() {
        viewGroup.setVisibility(View.VISIBLE);
    }

    public void hide() {
        order = null;
        viewGroup.setVisibility(View.GONE);//会调用大地图的方法
        // getOrder now returns null, so the camera zooms to the own position only and the client
        // marker is dropped.
        mapFragment.moveCamera();
    }

    /**
     * 视图消失动画
     */
    private void dismissAnim() {
        // Fades from 1.0 to 0.3 over 200 ms; onAnimationEnd then sets GONE, so the panel never
        // rests at 0.3.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setDuration(200);
        viewGroup.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {// 在任务结束的时候 在消失
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewGroup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The fade starts 5 seconds after startAnimation, so the dimmed panel shows first.
        alphaAnimation.setStartOffset(5000);
    }

    /**
     * 可用的视图
     */
    private void enableView() {
        // Reverses disableView's dark background, white text and disabled phone icon.
        viewGroup.setBackgroundColor(colorWhite);
        text_custom_name.setTextColor(colorTextPrimary);
        text_custom_address.setTextColor(colorTextSecondary);
        image_custom_phone.setEnabled(true);
    }

    /**
     * 不可用的视图
     */
    private void disableView() {
        viewGroup.setBackgroundColor(colorBgBlack);
        text_custom_name.setTextColor(colorWhite);
        text_custom_address.setTextColor(colorWhite);
        image_custom_phone.setEnabled(false);
    }
}
