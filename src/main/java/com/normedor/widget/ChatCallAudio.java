/*
 * Follows the page's call state for the phone's call audio mode and lets the user pick where call
 * audio plays, from the communication devices the phone reports.
 */
package com.normedor.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

final class ChatCallAudio {
    private final Activity activity;
    private final AudioManager audio;

    ChatCallAudio(Activity activity) { this.activity = activity; audio = activity.getSystemService(AudioManager.class); }

    /**
     * On Android 12+ Bluetooth devices are listed only with BLUETOOTH_CONNECT, asked under request
     * code 87; its grant comes back as pickOutput. Older phones choose between speaker and earpiece.
     */
    void choose() {
        if (Build.VERSION.SDK_INT < 31) {
            new AlertDialog.Builder(activity).setTitle("Keluaran audio panggilan").setItems(new String[]{"Speaker", "Earpiece"}, (dialog, which) -> audio.setSpeakerphoneOn(which == 0)).show();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 87); return; }
        List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
        if (devices.isEmpty()) { ChatUi.error(activity, "Tidak ada keluaran audio yang tersedia."); return; }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = label(devices.get(i));
        new AlertDialog.Builder(activity).setTitle("Keluaran audio panggilan").setItems(names, (dialog, which) -> {
            if (!audio.setCommunicationDevice(devices.get(which))) ChatUi.error(activity, "Keluaran audio belum dapat dipilih.");
        }).show();
    }

    private static String label(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Headset kabel";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLE_HEADSET: return "Bluetooth · " + device.getProductName();
            default: return String.valueOf(device.getProductName());
        }
    }

    void update(String id, String label, String state, boolean incoming) {
        boolean active = !"ended".equals(state) && !"idle".equals(state);
        if (active) audio.setMode(AudioManager.MODE_IN_COMMUNICATION); else reset();
    }

    void reset() {
        audio.setMode(AudioManager.MODE_NORMAL);
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice(); else audio.setSpeakerphoneOn(false);
    }
}
