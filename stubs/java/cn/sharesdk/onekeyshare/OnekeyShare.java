// Stand-in for the share service SDK (ShareSDK), not served by any registry.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Keeps what would be shared; show(Context) offers the platforms and the app's own items in a plain
 * dialog. Picking a platform runs the app's ShareContentCustomizeCallback, then records the share.
 */
public class OnekeyShare {

    /**
     * Only these three platforms are offered, unlike the real class, which lists the platforms
     * configured for the app.
     */
    private final Platform[] platforms = { new Wechat(), new WechatMoments(), new QQ() };
    private final Platform.ShareParams params = new Platform.ShareParams();
    private final List<String> labels = new ArrayList<String>();
    private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
    private final List<Bitmap> logos = new ArrayList<Bitmap>();
    private ShareContentCustomizeCallback customizeCallback;
    private AlertDialog dialog;

    /**
     * Empty in this stub, unlike the real class, which then authorizes without the platform's own
     * app.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) { params.setTitle(title); }
    public void setTitleUrl(String titleUrl) { params.setTitleUrl(titleUrl); }
    public void setText(String text) { params.setText(text); }
    public void setUrl(String url) { params.setUrl(url); }
    public void setImagePath(String imagePath) { params.setImagePath(imagePath); }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logos.add(logo);
        labels.add(label);
        listeners.add(listener);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(final Context context) {
        List<String> items = new ArrayList<String>();
        for (Platform platform : platforms) {
            items.add(platform.getName());
        }
        items.addAll(labels);
        dialog = new AlertDialog.Builder(context).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which < platforms.length) {
                    Platform.ShareParams share = Platform.copyOf(params);
                    if (customizeCallback != null) {
                        customizeCallback.onShare(platforms[which], share);
                    }
                    platforms[which].share(share);
                } else {
                    ImageView logo = new ImageView(context);
                    logo.setImageBitmap(logos.get(which - platforms.length));
                    listeners.get(which - platforms.length).onClick(logo);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
    }

    /** Closes the dialog, if it is open. */
    public void finish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
