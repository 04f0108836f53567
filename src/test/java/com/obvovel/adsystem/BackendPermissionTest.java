package com.obvovel.adsystem;

import android.Manifest;
import android.os.Looper;

import com.seldera.dating.DSMainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BackendPermissionTest extends Backend {
    private final List<String> answers = new ArrayList<>();

    private void ask(String permission) {
        AdSystem.GetInstance().RequestPermission(permission, () -> answers.add("accept " + permission), () -> answers.add("decline " + permission));
    }

    @Test
    public void aPermissionIsAskedThroughTheFragmentAndAnsweredInTurn() {
        DSMainActivity activity = Backend.startActivity(false);
        assertEquals(Manifest.permission.READ_PHONE_STATE, Backend.answerPermission(activity, false));

        ask(Manifest.permission.CAMERA);
        ask(Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.CAMERA, Backend.answerPermission(activity, true));
        assertEquals(List.of("accept " + Manifest.permission.CAMERA), answers);
        assertEquals(Manifest.permission.RECORD_AUDIO, Backend.answerPermission(activity, false));
        ask(Manifest.permission.CAMERA);
        assertEquals(List.of("accept " + Manifest.permission.CAMERA, "decline " + Manifest.permission.RECORD_AUDIO, "accept " + Manifest.permission.CAMERA), answers);
    }

    @Test
    public void theAppsOwnDialogComesFirstWhenARationaleIsDue() {
        DSMainActivity activity = Backend.startActivity(true);
        List<Runnable> dialogAnswers = new ArrayList<>();
        AdSystem.GetInstance().SetPermissionDialogListener((permission, accept, decline) -> {
            dialogAnswers.add(accept);
            dialogAnswers.add(decline);
        });
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ask(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        dialogAnswers.get(1).run();
        assertEquals(List.of("decline " + Manifest.permission.CAMERA), answers);

        ask(Manifest.permission.CAMERA);
        dialogAnswers.get(2).run();
        assertEquals(Manifest.permission.CAMERA, Backend.answerPermission(activity, true));
        assertEquals("accept " + Manifest.permission.CAMERA, answers.get(1));
    }
}
