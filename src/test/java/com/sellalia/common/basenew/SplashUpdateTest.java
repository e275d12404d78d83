package com.sellalia.common.basenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.update.activity.UpdateApkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import trade.protocol.RecordSet;

@RunWith(RobolectricTestRunner.class)
public class SplashUpdateTest {

    @Test
    public void certReplyNamingAPackageStartsTheUpdateScreen() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        RecordSet reply = new RecordSet();
        reply.setString(22, "http://127.0.0.1/fz.apk");
        reply.setString(23, "1");
        CertLoginPresenter presenter = new CertLoginPresenter(splash, null);
        presenter.requestCertification();
        presenter.onTypeOne(100, 144, 6, 0, reply, null);
        try {
            ShadowActivity.IntentForResult started;
            do {
                started = Shadows.shadowOf(splash).getNextStartedActivityForResult();
            } while (started != null
                    && !UpdateApkActivity.class.getName().equals(started.intent.getComponent().getClassName()));
            assertNotNull(started);
            assertEquals("http://127.0.0.1/fz.apk", started.intent.getStringExtra("download_apk_url"));
            assertTrue(started.intent.getBooleanExtra("isForceUpdata", false));
            assertTrue(QlMobileApp.getInstance().isUpdate);
        } finally {
            QlMobileApp.getInstance().isUpdate = false;
            controller.destroy();
        }
    }

    @Test
    public void downloadedPackageIsHandedOutThroughTheProvider() {
        File apk = new File(Environment.getExternalStorageDirectory(), "fz.apk");
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.datong.fz.provider", apk);
        assertEquals("content", uri.getScheme());
    }
}
