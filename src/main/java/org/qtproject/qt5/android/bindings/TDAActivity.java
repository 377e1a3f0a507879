/*
 * Extends the Qt activity to handle incoming content, runtime permissions and the volume keys for
 * the app. The constructor and onCreate publish the running activity, the application context and
 * the window in static fields. onCreate also processes the launch intent and requests any missing
 * permissions. Intents arriving at launch, through onNewIntent, or from the file picker all pass
 * through catchIntent. catchIntent stores the URI and type in static fields of TDA; after startup,
 * once linkTDA has run, it asks the linked TDA for a file path and passes a non-empty path to
 * TDA.onReceiveIntentInfo. CopyStream copies a content URI into a file on a background thread
 * behind a progress dialog, then reports the destination path to TDA.onReceiveIntentInfo in the
 * same way.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDAActivity extends QtActivity {
    /**
     * Static handles for other code; they stay null until the constructor and onCreate run.
     */
    public static Context currentContext = null;
    public static TDAActivity currentActivity = null;
    public static Window wnd = null;
	private AudioManager audio;

    /**
     * Shown by CopyStreamRun on the UI thread and dismissed by CopyStreamThread when its copy
     * ends.
     */
    static ProgressDialog myProgressDialog;

	public TDAActivity()
    {
		super();
        currentActivity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("TDAActivity", "onCreate");
        super.onCreate(savedInstanceState);
        currentContext = this.getApplicationContext();
        audio =(AudioManager) currentContext.getSystemService(Context.AUDIO_SERVICE);
        wnd = this.getWindow();
        // Installs a VM policy built with no checks enabled, so no VM-level StrictMode detection
        // is active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Log.i("TDAActivity", "After loadApplication");
        Intent itn = this.getIntent();
        // Intents relaunched from the recents list are skipped, so content that was already
        // handled is not processed again.
        if(itn != null && (itn.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
            // With atstartup true, catchIntent only stores the URI and type and skips the
            // reporting step.
            catchIntent(itn, true);
        }
        TestAndAskPermissions();
    }

    // input

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("TDAActivity", "onKeyDown");
        // The volume keys change the voice-call stream and show the system volume UI; returning
        // true consumes the key, and every other key goes to Qt.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    // load file
    static final int PICK_A_FILE = 61822;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TDATDA", "onActivityResult");
        // Only a successful result of the file-picker request that carries data is handled here;
        // every other result goes to the Qt activity.
        if (resultCode != RESULT_OK || requestCode != PICK_A_FILE || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            catchIntent(data, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("TDATDA", "onNewIntent");
        // catchIntent returns false when no URI was captured or the action is unknown, and such
        // intents go to the Qt activity.
        if(!catchIntent(intent, false))
            super.onNewIntent(intent);
    }

    private int m_displayDensity = -1;

    /**
     * On API 23 and later, requests every missing permission in one call and returns true if any
     * permission was missing; on older versions it returns false without asking. Each missing
     * permission adds its bit to wait_for_permissions (audio 1, storage 2, phone state 4, calls 8,
     * camera 16); for example, missing audio and camera adds 17.
     */
    public boolean TestAndAskPermissions(){
        boolean ask = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //Ask for Permissions
            String[] ask_perm = new String[5];
            int ask_nr = 0;

            if (currentContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "AskPermission" + Manifest.permission.RECORD_AUDIO);
                ask = true;
                ask_perm[ask_nr++] = Manifest.permission.RECORD_AUDIO;
                wait_for_permissions += 1;
            }
            if (currentContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "AskPermission" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ask = true;
                ask_perm[ask_nr++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                wait_for_permissions += 2;
            }
            if (currentContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "AskPermission" + Manifest.permission.READ_PHONE_STATE);
                ask = true;
                ask_perm[ask_nr++] = Manifest.permission.READ_PHONE_STATE;
                wait_for_permissions += 4;
            }
            if (currentContext.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "AskPermission" + Manifest.permission.CALL_PHONE);
                ask = true;
                ask_perm[ask_nr++] = Manifest.permission.CALL_PHONE;
                wait_for_permissions += 8;
            }
            if (currentContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "AskPermission" + Manifest.permission.CAMERA);
                ask = true;
                ask_perm[ask_nr++] = Manifest.permission.CAMERA;
                wait_for_permissions += 16;
            }
            Log.i("TDA", "wait_for_permissions "+wait_for_permissions);
            // Only the names that were gathered are copied into an array of the exact size; the
            // request is asynchronous, and its answer arrives in onRequestPermissionsResult.
            if(ask_nr > 0)
            {
                String[] asklist = new String[ask_nr];
                System.arraycopy(ask_perm, 0, asklist, 0, ask_nr);
                requestPermissions(asklist, REQUEST_PERMISSIONS);
            }
        }
        return ask;
    }
    // bit mask of permissions still awaiting a grant
    public int wait_for_permissions = 0;
    /**
     * The result callback ignores any request code except this one.
     */
    private static final int REQUEST_PERMISSIONS = 13;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("TDA", "onRequestPermissionsResult "+grantResults.length);
        // An empty result array, which Android delivers when the request is cancelled, leaves the
        // mask unchanged.
        if (grantResults.length < 1 || requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Each granted permission clears its bit and denied ones stay set; for example, a mask of
        // 17 with audio granted and camera denied becomes 16.
        for (int i = 0; i < grantResults.length ; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.i("TDA", "Granted " + permissions[i]);
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    wait_for_permissions -= 1;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    wait_for_permissions -= 2;
                } else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    wait_for_permissions -= 4;
                } else if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                    wait_for_permissions -= 8;
                } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    wait_for_permissions -= 16;
                }
            }
            else {
                Log.i("TDA", "Denied " + permissions[i]);
            }
        }
        Log.i("TDA", "wait_for_permissions "+wait_for_permissions);
    }

    // my stuff
    boolean catchIntent(Intent data, boolean atstartup)
    {
        // The previous URI and audio flag are cleared first, so a stale value never survives an
        // intent that brings none.
        boolean ok = true;
        String action = data.getAction();
        String type = data.getType();
        TDA.recieved_uri = null;
        TDA.recieved_is_audio = false;
        if(action == null || "android.intent.action.VIEW".equals(action))
        {
            // For VIEW or no action, the URI comes from the intent's data and the type from the
            // content resolver, which may return null.
            Uri returnUri = data.getData();
            if (returnUri != null) {
                TDA.recieved_uri = returnUri;
                TDA.recieved_type = getContentResolver().getType(returnUri);
                Log.i("TDATDA requestFile responce", TDA.recieved_uri.toString());
            }
        }
        else if ("android.intent.action.SEND".equals(action) && type != null) {
            // A shared stream takes precedence over text. Plain text becomes a data URI with the
            // text appended as is; for example, "hi" becomes "data:text/plain,hi" with type
            // "text/txt".
            Uri streamUri = data.getParcelableExtra (Intent.EXTRA_STREAM);
            if(streamUri != null) {
                TDA.recieved_uri = streamUri;
                TDA.recieved_type = type;
            }
            else if ("text/plain".equals(type)) {
                String sharedText = data.getStringExtra(Intent.EXTRA_TEXT);
                TDA.recieved_uri = Uri.parse("data:text/plain,"+sharedText);
                TDA.recieved_type = "text/txt";
            }
            if(TDA.recieved_uri != null) {
                Log.i("TDATDA send responce", TDA.recieved_uri.toString());
                Log.i("TDATDA type:", TDA.recieved_type);
                // Only the exact type "audio/wav" marks the content as audio.
                if(TDA.recieved_type.equals("audio/wav"))
                    TDA.recieved_is_audio = true;
            }
        }
        else if ("android.intent.action.SEND_MULTIPLE".equals(action) && type != null) {
            // multiple shared items are not handled
        }
        else {
            Log.i("TDATDA", "Unknown Activity:");
            if(action != null)
                Log.i("TDATDA", action);
            ok = false;
        }

        // Reporting happens only after startup and only once linkTDA has supplied an instance.
        if(!atstartup && TDA.recieved_uri != null && currentTDA != null) {
            String file_path = currentTDA.parseUriRecievedIntent();
            if(file_path != null && !file_path.isEmpty()) {
                TDA.onReceiveIntentInfo(file_path);
            }
        }
        // Returns false whenever no URI was captured, even for a recognized action such as
        // SEND_MULTIPLE.
        return TDA.recieved_uri == null ? false : ok;
    }
    void CopyStream(String destpath, Uri uri)
    {
        // The dialog must be created on the UI thread, so the work is posted there; the copy
        // itself then runs on its own thread, and this method may be called from any thread.
        runOnUiThread(new TDAActivity.CopyStreamRun(destpath, uri));
    }

    class CopyStreamRun implements Runnable {
        private String destpath;
        private Uri uri;

        public CopyStreamRun (String destpath, Uri uri) {
            this.destpath = destpath;
            this.uri = uri;
        }

        public void run() {
            // An indeterminate dialog attached to the static current activity, not to this
            // instance.
            myProgressDialog = ProgressDialog.show(TDAActivity.currentActivity,
                    "Caching Content", "Please wait...", true);

            CopyStreamThread thread = new CopyStreamThread(destpath, uri);
            thread.start();
        }
    }

    class CopyStreamThread extends Thread {
        private String destpath;
        private Uri uri;

        public CopyStreamThread(String destpath, Uri uri)
        {
            this.destpath = destpath;
            this.uri = uri;
        }
        public void run() {
            try {
                File destFile = new File(destpath);
                destFile.setWritable(true, false);
                try (OutputStream out = new FileOutputStream(destFile);
                     InputStream in = TDAActivity.currentActivity.getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

                // Runs only after both streams have closed, so the file is complete; an
                // IOException skips this call, and the finally block always dismisses the dialog.
                TDA.onReceiveIntentInfo(destpath);
            }
            catch (IOException ex) {
                Log.e("TDATDA", "CopyStreamThread error", ex);
            }
            finally {
                myProgressDialog.dismiss();
            }
        }
    }

    public void requestFile(String mimeType) {
        Log.i("TDATDA", String.format("requestCode %1$d ", PICK_A_FILE));
        // pick content of the given type using an implicit intent.
        Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
        // CopyStreamThread relies on.
        pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickerIntent.setType(mimeType);
        pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // we will invoke this activity, and get something back from it.
        Intent wrapperIntent = Intent.createChooser(pickerIntent, "Datei");
        // The pick comes back to onActivityResult under PICK_A_FILE and is handled by catchIntent
        // with atstartup false.
        startActivityForResult(wrapperIntent, PICK_A_FILE);
    }

    /**
     * Until this is called, catchIntent stores received URIs but never reports them.
     */
    public void linkTDA(TDA instance) {
        currentTDA = instance;
    }

    private TDA currentTDA=null;

}
