/*
 * Runs a Bluetooth chat and document exchange between two phones, with OfflineService holding the
 * live connection, logs and file state that this screen reads and drives. One phone becomes
 * discoverable and starts the service without an address to wait. The other phone lists its paired
 * and discovered devices and starts the service with the address it picks. The steps run in a
 * fixed order through request codes: permissions (80), then enabling Bluetooth (81), then becoming
 * discoverable (82) or starting a scan. The service reports changes through a static listener that
 * is set only while the screen is resumed, and document picking and saving use codes 90 and 91.
 */
package com.normedor.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OfflineActivity extends Activity {
 LinearLayout list; Button approve, send, file, receive, reject, save;
 /**
  * devices is keyed by Bluetooth address and keeps insertion order, so buttons appear in the order
  * devices were found. pending keeps "listen" or "scan" across the permission and enable-Bluetooth
  * round trips. registered makes sure the receiver is registered at most once and unregistered
  * only if it was registered.
  */
 BluetoothAdapter adapter; final LinkedHashMap<String,BluetoothDevice> devices=new LinkedHashMap<>(); String pending=""; boolean registered;
 /**
  * Only ACTION_FOUND broadcasts from a running scan are handled, and addDevice drops addresses
  * already listed from the paired set.
  */
 final BroadcastReceiver discovery=new BroadcastReceiver(){public void onReceive(Context c,Intent i){if(BluetoothDevice.ACTION_FOUND.equals(i.getAction())){BluetoothDevice d=i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); if(d!=null)addDevice(d);}}};

 @Override public void onCreate(Bundle s){ super.onCreate(s); LinearLayout root=ChatUi.page(this,"Sekitar — Offline");
  root.addView(ChatUi.text(this,"Pesan & dokumen langsung antar-HP melalui Bluetooth. Tidak menggunakan kuota; tidak disinkronkan ke website. Telepon/video tetap memakai mode online.",14));
  status=ChatUi.text(this,"Pilih satu HP untuk Menunggu, dan HP lainnya untuk Cari teman.",16); root.addView(status);
  ChatUi.button(this,root,"Menunggu teman (2 menit)",()->permission("listen"));
  ChatUi.button(this,root,"Cari teman / HP berpasangan",()->permission("scan"));
  list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
  // Approval goes to the running service; render enables this button only while the service has a
  // non-empty pairing code that the local side has not yet accepted.
  approve=ChatUi.button(this,root,"Kode sama — setujui sambungan",()->{if(OfflineService.current!=null)OfflineService.current.acceptPeer();});
  ChatUi.button(this,root,"Putuskan / hentikan Bluetooth Chat",()->{stopService(new Intent(this,OfflineService.class)); status.setText("Mode offline dihentikan. Bluetooth HP tidak dimatikan.");});
  // The toggle is saved to the "apochat_notifications" preferences under offlineDocuments each
  // time it changes, and it defaults to off.
  Switch offer=new Switch(this); offer.setText("Izinkan tawaran dokumen (tetap perlu Terima)"); offer.setChecked(getSharedPreferences("apochat_notifications",MODE_PRIVATE).getBoolean("offlineDocuments",false)); offer.setOnCheckedChangeListener((b,on)->getSharedPreferences("apochat_notifications",MODE_PRIVATE).edit().putBoolean("offlineDocuments",on).apply()); root.addView(offer);
  history=ChatUi.text(this,"",16); root.addView(history);
  message=new EditText(this); message.setHint("Tulis pesan…"); message.setMaxLines(4); message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)}); root.addView(message);
  send=ChatUi.button(this,root,"Kirim pesan",()->{OfflineService service=OfflineService.current; if(service!=null&&service.ready){service.sendText(message.getText().toString()); message.setText("");}});
  // The picker only offers the listed MIME types, and its result comes back under request code 90,
  // where the chosen file is offered to the peer.
  file=ChatUi.button(this,root,"Pilih dokumen · maksimal 5 MB",()->{Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); pick.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.openxmlformats-officedocument.presentationml.presentation","text/plain"}); startActivityForResult(pick,90);});
  receive=ChatUi.button(this,root,"Terima dokumen",()->{if(OfflineService.current!=null)OfflineService.current.receiveFile(true);});
  reject=ChatUi.button(this,root,"Tolak dokumen",()->{if(OfflineService.current!=null)OfflineService.current.receiveFile(false);});
  // Create-document asks for a destination, suggesting the received file's name, and code 91 then
  // copies the temporary file there on a background thread with a 32 KB buffer.
  save=ChatUi.button(this,root,"Simpan dokumen yang diterima",()->{OfflineService service=OfflineService.current; if(service!=null&&service.received!=null){Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,service.receivedName); startActivityForResult(save,91);}});
  ChatUi.button(this,root,"🗑 Hapus percakapan & dokumen lokal",()->new AlertDialog.Builder(this).setTitle("Hapus dari sesi HP ini?").setMessage("Salinan yang sudah disimpan melalui Simpan dokumen tidak ikut dihapus. Pesan di HP teman tidak berubah.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,w)->{if(OfflineService.current!=null)OfflineService.current.clear(); message.setText("");}).show());
  ChatUi.button(this,root,"Nada & notifikasi",()->startActivity(new Intent(this,ChatToolsActivity.class)));
  root.addView(ChatUi.text(this,"Cocokkan kode enam digit dengan teman sebelum menyetujui. Jangan membuka dokumen dari orang yang tidak dikenal. Saat layanan dihentikan, percakapan sesi dan dokumen sementara dibersihkan.",13));
  // getAdapter can return null on phones without Bluetooth, and permission() checks for that. The
  // first render disables the session buttons until a service exists.
  adapter=getSystemService(BluetoothManager.class).getAdapter(); render();
 }
 /**
  * The listener is cleared on pause so the service stops pushing updates to a screen that is not
  * visible.
  */
 @Override public void onPause(){OfflineService.listener=null; super.onPause();}
 /**
  * The listener is set again and render is called at once, so changes made while paused appear
  * straight away.
  */
 @Override public void onResume(){super.onResume(); OfflineService.listener=this::render; render();}
 TextView status,history; EditText message;
 /**
  * The logs are read under their own lock because the service adds to them from another thread.
  * With no service, the history is cleared and the last status is shown if it is not empty. For
  * example, a pending offer with no transfer running enables both Accept and Reject.
  */
 void render(){ if(status==null)return; OfflineService s=OfflineService.current; if(s!=null){status.setText(s.status); synchronized(s.logs){history.setText(TextUtils.join("\n\n",s.logs));}} else {history.setText(""); if(!OfflineService.lastStatus.isEmpty())status.setText(OfflineService.lastStatus);} boolean ok=s!=null&&s.ready; approve.setEnabled(s!=null&&!s.code.isEmpty()&&!s.localAccepted); send.setEnabled(ok); file.setEnabled(ok); receive.setEnabled(s!=null&&s.offer!=null&&!s.receiving); reject.setEnabled(s!=null&&s.offer!=null&&!s.receiving); save.setEnabled(s!=null&&s.received!=null); }

 /**
  * On API 31 and above the three nearby-device permissions are needed, and on older versions fine
  * location is needed for scanning. On 33 and above, notification permission is also asked for. If
  * everything is already granted, act runs without a prompt.
  */
 void permission(String mode){pending=mode; if(adapter==null){ChatUi.error(this,"HP ini tidak menyediakan Bluetooth yang diperlukan.");return;} ArrayList<String> need=new ArrayList<>(); if(Build.VERSION.SDK_INT>=31){for(String p:new String[]{Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE}) if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)need.add(p);}else if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)need.add(Manifest.permission.ACCESS_FINE_LOCATION); if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)need.add(Manifest.permission.POST_NOTIFICATIONS); if(!need.isEmpty())requestPermissions(need.toArray(new String[0]),80); else act();}
 /**
  * A refused notification permission is tolerated, but any other refusal stops the flow before act
  * runs.
  */
 @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r); if(code==80){for(int i=0;i<r.length;i++)if(r[i]!=PackageManager.PERMISSION_GRANTED&&!p[i].equals(Manifest.permission.POST_NOTIFICATIONS)){ChatUi.error(this,"Izin perangkat sekitar diperlukan. Fitur belum diaktifkan.");return;} act();}}
 /**
  * If Bluetooth is off, act asks to enable it and runs again under code 81. In listen mode it asks
  * for 120 seconds of discoverability. In scan mode it clears the list, adds paired devices,
  * registers the receiver once (exported on 33+), and cancels any scan in progress before starting
  * a new one. A false from startDiscovery is shown to the user.
  */
 void act(){try{ChatDevice.identity(this); if(!adapter.isEnabled())startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),81); else if(pending.equals("listen"))startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,120),82); else{devices.clear(); list.removeAllViews(); for(BluetoothDevice d:adapter.getBondedDevices())addDevice(d); if(!registered){IntentFilter f=new IntentFilter(BluetoothDevice.ACTION_FOUND); if(Build.VERSION.SDK_INT>=33)registerReceiver(discovery,f,RECEIVER_EXPORTED);else registerReceiver(discovery,f); registered=true;} adapter.cancelDiscovery(); boolean ok=adapter.startDiscovery(); status.setText(ok?"Mencari HP sekitar. Pilih hanya HP teman yang sedang Menunggu.":"Pencarian belum berjalan. Pada Android lama, nyalakan Lokasi HP untuk pemindaian Bluetooth.");}}catch(SecurityException e){ChatUi.error(this,"Izin Bluetooth ditolak. Izinkan perangkat sekitar lalu coba kembali.");}catch(Exception e){ChatUi.error(this,e.getMessage()==null?"Izin Bluetooth belum tersedia.":e.getMessage());}}
 /**
  * Devices are skipped if already listed or if 40 are shown. The label uses the address from index
  * 12, so "00:11:22:33:44:55" shows as "44:55". If getName throws a SecurityException, no button
  * is added for that device.
  */
 void addDevice(BluetoothDevice d){try{String a=d.getAddress(); if(devices.containsKey(a)||devices.size()>=40)return; devices.put(a,d); String n=d.getName(); ChatUi.button(this,list,(n==null?"HP Bluetooth":n)+" · "+a.substring(12),()->new AlertDialog.Builder(this).setTitle("Hubungkan ke HP ini?").setMessage("Pastikan teman membuka Sekitar Offline dan memilih Menunggu. Nama Bluetooth belum membuktikan identitas akun.").setNegativeButton("Batal",null).setPositiveButton("Hubungkan",(x,y)->start(a)).show());}catch(SecurityException ignored){}}
 /**
  * Only one service may run at a time. A null address, which comes from the discoverable path,
  * starts the service in waiting mode.
  */
 void start(String address){try{if(OfflineService.current!=null){ChatUi.error(this,"Hentikan sambungan sebelumnya dahulu.");return;} Intent i=new Intent(this,OfflineService.class); if(address!=null)i.putExtra("address",address); startForegroundService(i); status.setText("Memulai sambungan Bluetooth…");}catch(Exception e){ChatUi.error(this,"Belum dapat memulai. Periksa izin Bluetooth.");}}
 // The discoverable request reports the granted duration as its result code.
 @Override public void onActivityResult(int req,int code,Intent data){super.onActivityResult(req,code,data); if(req==81&&code==RESULT_OK)act(); if(req==82&&code>0)start(null); if(req==90&&code==RESULT_OK&&data!=null&&data.getData()!=null&&OfflineService.current!=null){Uri u=data.getData(); String name="dokumen.txt"; try(Cursor c=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())name=c.getString(0);} OfflineService.current.offerFile(u,name);} if(req==91&&code==RESULT_OK&&data!=null&&OfflineService.current!=null){File src=OfflineService.current.received; Uri dest=data.getData(); new Thread(()->{try(FileInputStream in=new FileInputStream(src);OutputStream out=getContentResolver().openOutputStream(dest)){if(out==null)throw new IOException(); byte[] b=new byte[32768]; int r; while((r=in.read(b))!=-1)out.write(b,0,r); runOnUiThread(()->status.setText("Dokumen disimpan di lokasi pilihan Anda."));}catch(Exception e){runOnUiThread(()->ChatUi.error(this,"Dokumen belum tersimpan. Coba kembali."));}}).start();}}
 /**
  * Discovery is cancelled when the screen closes, and a SecurityException is ignored here because
  * the Bluetooth permission may have been revoked by then.
  */
 @Override public void onDestroy(){if(registered)unregisterReceiver(discovery); try{if(adapter!=null)adapter.cancelDiscovery();}catch(SecurityException ignored){} super.onDestroy();}
}
