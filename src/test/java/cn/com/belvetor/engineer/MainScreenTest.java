/*
 * Drives the main screen after sign-in, checking the drawer header, the navigation entries, the
 * duty toggle and the upgrade prompt. Each test builds a fully set-up MainActivity through main(),
 * which signs in first so the screen has a user to load. Asynchronous results are awaited with
 * waitFor. Started activities, services and dialogs are read back from Robolectric's shadows in
 * the order they were queued, so each assertion reads what the step just before it produced.
 */
package cn.com.belvetor.engineer;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belvetor.engineer.model.WorkState;
import cn.com.belvetor.engineer.service.OrderService;
import cn.com.belvetor.engineer.ui.main.MainActivity;
import cn.com.belvetor.engineer.ui.order.MyOrderActivity;
import cn.com.belvetor.engineer.ui.settings.SettingsActivity;
import cn.com.belvetor.engineer.ui.user.MyProfileActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Override
    protected JsonObject data() {
        JsonObject data = super.data();
        // Gives the first engineer an avatar under the service's own base URL, so the header image
        // loads through the image loader and ends up as the rounded drawable that the first test
        // waits for.
        data.getAsJsonArray("engineers").get(0).getAsJsonObject()
                .addProperty("avatar", app.getString(R.string.fix_service_url) + "avatar/1.png");
        return data;
    }

    private MainActivity main() throws Exception {
        // Signing in must come before the activity is built, because setup() runs onCreate through
        // onResume and the screen reads the signed-in user during that pass.
        signIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void headerShowsMyProfileAndNavEntriesOpenTheirScreens() throws Exception {
        final MainActivity main = main();
        final TextView name = (TextView) main.findViewById(R.id.text_username);
        final ImageView head = (ImageView) main.findViewById(R.id.image_user_head);
        // Name and avatar arrive asynchronously, so the test polls until both are in place before
        // clicking anything.
        waitFor(() -> name.getText().toString().equals("张师傅")
                && head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        main.findViewById(R.id.nav_order).performClick();
        // Each click queues one started intent and getNextStartedActivity removes it, so each
        // assertion reads only the intent of the click just before it.
        assertEquals(MyOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.nav_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.nav_head_view).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarTogglesDutyAndStartsOrderPollingOnDuty() throws Exception {
        final MainActivity main = main();
        // The toolbar's duty toggle sits under the framework id button2, and off duty it starts
        // with the rest icon.
        final ImageView toggle = (ImageView) main.findViewById(android.R.id.button2);
        assertEquals(R.drawable.ic_rest, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        // The toggle is disabled while its request is pending, so waiting until it is enabled
        // again and the stored state says on duty means the round trip has finished.
        waitFor(() -> toggle.isEnabled() && WorkState.read(app).isOnDuty());
        assertEquals(R.drawable.ic_work, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // Going on duty starts OrderService, and taking that intent off the queue here lets the
        // last assertion prove that going off duty starts no further service.
        assertEquals(OrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        waitFor(() -> toggle.isEnabled() && !WorkState.read(app).isOnDuty());
        assertEquals(R.drawable.ic_rest, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newerVersionOffersUpgradeAndEnqueuesDownload() throws Exception {
        main();
        // The data used here offers a newer version, so opening the main screen shows an upgrade
        // dialog once the version check returns.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Nothing is downloaded until the user accepts.
        assertEquals(0, downloads.getRequestCount());

        assertEquals("更新", ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).getText().toString());
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting closes the dialog and enqueues exactly one DownloadManager request, for the
        // package URL given in the data.
        assertFalse(dialog.isShowing());
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://127.0.0.1/engineer.apk", shadowOf(request).getUri().toString());
    }
}
