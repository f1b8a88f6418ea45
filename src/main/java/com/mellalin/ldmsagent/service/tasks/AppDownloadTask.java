/*
 * Downloads an app package from a URI into the app's private file storage on a background thread
 * while a cancellable spinner dialog is shown, then opens it with the package installer or shows a
 * failure toast. onPreExecute shows the dialog, doInBackground streams the bytes to a file named
 * after the app, and onPostExecute dismisses the dialog and acts on the result code. The dialog's
 * cancel button and the download loop share the _stop flag.
 */
package com.mellalin.ldmsagent.service.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.policy.SoftwarePolicyEnforcement;
import com.mellalin.ldmsagent.utils.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppDownloadTask extends AsyncTask<Void, Void, Integer> {
    private static Logger logger = Logger.getLogger(AppDownloadTask.class);
    
    private Activity _parent;
    private String _appName;
    private String _uri;
    private ProgressDialog _progressDialog;
    /**
     * Written on the UI thread by the cancel button and read by the background loop; volatile so
     * the loop sees the change.
     */
    private volatile boolean _stop = false;
    
    /**
     * Codes returned by doInBackground; only SUCCESS leads to an install, and both errors show the
     * same toast.
     */
    private interface Result {
        static final int SUCCESS = 0;
        static final int ERROR_DOWNLOADING = 1;
        static final int ERROR_NO_NAME = 2;
    }

    public AppDownloadTask(Activity parent, String appName, String uri) {
        _parent = parent;
        _appName = appName;
        _uri = uri;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @SuppressLint("WorldReadableFiles")
    @Override
    protected Integer doInBackground(Void... params) {
        Integer result = Result.SUCCESS;
        InputStream input = null;
        FileOutputStream output = null;
        
        // A missing or empty name or URI fails before any connection or file is opened, since the
        // name is also the stored file name.
        if ((null == _appName) || (_appName.length() == 0) || (null == _uri) || (_uri.length() == 0)) {
            return Result.ERROR_NO_NAME;
        }
        
        
        try {
            URL url = new URL(_uri);
            URLConnection connector = url.openConnection();
            
            connector.setUseCaches(false);
            // A read stalled for 30 seconds throws, and the catch below turns that into
            // ERROR_DOWNLOADING.
            connector.setReadTimeout(30000);
            connector.connect();
            
            // World readable so the package installer can read the downloaded file; from Android 7
            // that mode is refused and the installer reads it through the file provider instead
            output = _parent.openFileOutput(_appName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
            input = connector.getInputStream();
            byte[] data = new byte[1024];
            int count = -1;
            // Copies in 1 KB chunks; the flag is tested after each read, so on cancel the chunk
            // just read is dropped and the loop ends.
            while(-1 != (count = input.read(data)) && !_stop) {
                output.write(data, 0, count);
            }
            // A download cancelled by the user is incomplete, so it is not installed.
            if (_stop) result = Result.ERROR_DOWNLOADING;
            output.close();
            input.close();
            // Nulling after a normal close keeps the finally block from closing the streams twice.
            output = null;
            input = null;
        } catch(Exception e) {
            result = Result.ERROR_DOWNLOADING;
            // Any failure, from a malformed URL to an I/O error, is logged and reported as a
            // download error.
            logger.error("Error downloading application '" + _appName + "'", e);
        } finally { 
            try {
                if (null != input) input.close();
                if (null != output) output.close();
            } catch (Exception e) {}
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        _progressDialog.dismiss();
        if (Result.SUCCESS == result) {
            // The file is found by the same name given to openFileOutput; before Android 7 a plain
            // file URI works because the file was written world readable.
            Uri uri = Uri.fromFile(_parent.getFileStreamPath(_appName));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 the file provider's content URI is used instead, and the
                // read-permission flag below lets the installer open it.
                uri = FileProvider.getUriForFile(_parent, SoftwarePolicyEnforcement.PRIVATE_PROVIDER_AUTHORITY, _parent.getFileStreamPath(_appName));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            _parent.startActivity(intent);
        } else {
            String message = _parent.getString(R.string.download_failed);
            Toast.makeText(_parent, message, Toast.LENGTH_LONG).show();
        }
    }

    //============================================================
    // Dialog management
    //============================================================
    private void showProgressDialog() {
        _progressDialog = new ProgressDialog(_parent);
        _progressDialog.setMessage(_parent.getString(R.string.downloading_app));
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
                _parent.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing alone does not end the task; the flag stops the loop, and
                // onPostExecute then dismisses again and shows the failure toast.
                _progressDialog.dismiss();
                _stop = true;
            }
            
        });
        _progressDialog.show();
    }
}
