/*
 * Unpacks a gzip-compressed tar archive into a folder on a background thread, then offers to open
 * the output folder in a file manager. The task is built with an archive path, and execute
 * receives the destination folder, which doInBackground passes to extractToFolder. Its 0-or-null
 * result drives onPostExecute, which either reports failure or shows a success dialog.
 * FolderFragment.dlg is a progress dialog shared with the fragment and dismissed from either path.
 * FolderFragment.fileInfo names the output folder that the dialog opens.
 */
package ma.mk.twrpbackupextractor.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.startapp.sdk.adsbase.StartAppAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.fragments.FolderFragment;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ungzip extends AsyncTask<String, Integer, Integer> {
    String TAG = "ungzip";
    String strTarFile = null;
    // 0: archive read from strTarFile, 1: archive read from raw resource resID
    int srcType = 0;
    /**
     * Raw resource id read only when srcType is 1; the constructor leaves it at -1 and sets
     * srcType to 0.
     */
    int resID = -1;
    Context mContext;
    ProgressDialog progressDialog;
    String absolutepath;
    private StartAppAd startAppAd;
    FolderFragment folderfragment;
    public static boolean isfinished;

    /**
     * 功能：根据文件输入流，返回压缩文件中包含文件的个数 输入文件类型为tar
     */
    private int getTarFileCount(InputStream srcStream) {

        TarArchiveInputStream tarStream;

        ArchiveEntry entry = null;
        int count = 0;
        // The stream is read as plain tar with no gzip layer, unlike extractToFolder, so the count
        // only matches for an uncompressed source.
        tarStream = new TarArchiveInputStream(srcStream);
        try {
            // Only file entries are counted; an archive holding "a/", "a/x" and "a/y" yields 2. A
            // read error ends the loop and returns the count reached so far.
            while (null != (entry = tarStream.getNextEntry())) {
                if (!entry.isDirectory()) {
                    count++;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                tarStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return count;

    }

    /**
     * Chooses the source the same way as extractToFolder; a missing file is logged and gives 0.
     */
    public int getFileCount() {
        InputStream srcStream = null;
        if (srcType == 1) {
            srcStream = mContext.getResources().openRawResource(
                    resID);
        } else if (srcType == 0) {
            File f = new File(strTarFile);
            try {
                if (!f.exists()) {
                    throw new IOException("File " + strTarFile + "not exist!");
                }
                srcStream = new FileInputStream(f);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                srcStream = null;
            }
        }

        int count = 0;
        if (null != srcStream) {
            int tarFileCount = getTarFileCount(srcStream);
            try {
                srcStream.close();
                // The count is kept only if the close succeeds; otherwise 0 is returned.
                count = tarFileCount;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return count;
    }


    /**
     * Always sets srcType to 0, so tasks built here read the archive from the strTarFile path.
     */
    public ungzip(String strTarFile, ProgressDialog progressDialog, Context context) {
        this.strTarFile = strTarFile;
        this.progressDialog = progressDialog;
        this.mContext = context;
        startAppAd = new StartAppAd(context);
        this.srcType = 0;

    }

    /**
     * Returns true once the whole archive was read and written, false when the source can't be
     * opened or unpacked, or reading or writing stops partway.
     */
    private boolean extractToFolder(String strDestFolder) {
        Log.i("unZipResZip: ", "strDestFolder:\t" + strDestFolder);
        // A slash is ensured at the end, e.g. "/sdcard/out" becomes "/sdcard/out/"; the extra
        // separator added to entry paths below is collapsed by File.
        if (!strDestFolder.endsWith("\\") && !strDestFolder.endsWith("/")) {
            strDestFolder = strDestFolder + File.separator;
        }
        File fileDestFolder = new File(strDestFolder);
        if (!fileDestFolder.exists()) {
            // The mkdirs result is not checked; if the folder can't be made, opening the first
            // output file throws and the method returns false.
            fileDestFolder.mkdirs();
        }

        InputStream srcStream = null;
        if (this.srcType == 1) {
            srcStream = mContext.getResources().openRawResource(
                    resID);
        } else if (this.srcType == 0) {
            File f = new File(strTarFile);
            try {
                if (!f.exists()) {
                    throw new IOException("File " + strTarFile + "not exist!");
                }
                srcStream = new FileInputStream(f);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                srcStream = null;
            }
        }

        boolean extracted = false;
        if (null != srcStream) {
            GzipCompressorInputStream in = null;
            TarArchiveInputStream tarIn = null;
            TarArchiveEntry entry = null;


            try {
                in = new GzipCompressorInputStream(srcStream);
                tarIn = new TarArchiveInputStream(in);
                // entries resolving outside this folder are skipped
                String destCanonical = fileDestFolder.getCanonicalPath() + File.separator;

                while ((entry = tarIn.getNextTarEntry()) != null) {

                    if (entry.isDirectory()) {
                        File subfile = new File(strDestFolder + File.separator
                                + entry.getName());
                        if (!subfile.getCanonicalPath().startsWith(destCanonical)) {
                            continue;
                        }

                        if (!subfile.exists()) {
                            subfile.mkdirs();
                        }
                    } else {
                        String subfilePath = strDestFolder + File.separator + entry.getName();
                        File subfile = new File(subfilePath);
                        if (!subfile.getCanonicalPath().startsWith(destCanonical)) {
                            continue;
                        }
                        // A file entry may come before its directory entry, or have none, so its
                        // parent folders are created first.
                        subfile.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(subfile)) {
                            // The tar stream reads only up to the end of the current entry, so
                            // copy writes just this entry's bytes, and the next getNextTarEntry
                            // continues after it.
                            IOUtils.copy(tarIn, out);
                        }
                    }
                }
                // Reached only when every entry was handled without an exception; after an error,
                // files already written stay on disk.
                extracted = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tarIn != null) {
                try {
                    tarIn.close();

                    // The shared dialog is dismissed here when tarIn was created; otherwise
                    // onPostExecute dismisses it with the failure.
                    FolderFragment.dlg.dismiss();

                    // The source is closed after the tar stream wrapped around it.
                    srcStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The gzip header could not be read, so only the source stream is open.
                try {
                    srcStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return extracted;
    }


    @Override
    protected Integer doInBackground(String... strings) {
        String str;
        // strings[0] is the destination folder; only the first argument is used.
        if ((str = strings[0]) != null) {
            if (extractToFolder(str)) {
                // 0 means success; onPostExecute checks only for null, not for this value.
                return 0;
            }

        } else try {
            throw new FileNotFoundException("dest folder if null");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // null tells onPostExecute that the extraction failed.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Progress values are passed to the base class only; this task handles none itself.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // The success dialog is shown only when doInBackground extracted the whole archive.
        super.onPostExecute(integer);
        // A null result dismisses the shared dialog and shows a failure toast, with no dialog
        // offered.
        if (integer == null) {
            FolderFragment.dlg.dismiss();
            Toast.makeText(mContext, R.string.failed, Toast.LENGTH_LONG).show();
            return;
        }


        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle(R.string.success);
        alert.setMessage(mContext.getString(R.string.finished) + "," + mContext.getString(R.string.open_folder));
        alert.setPositiveButton(R.string.yes, (dialog, which) -> {
            Uri selectedFolder;
            // The folder URI is built from a fixed Output path under external storage and
            // FolderFragment.fileInfo.name(), not from the folder given to doInBackground, so the
            // two must name the same place. The parsed string is a plain path with no scheme.
            selectedFolder = Uri.parse(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/ma.mk.twrpbackupextractor/files/Output/" + FolderFragment.fileInfo.name() + "/").toString());
            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                // Returns null when that package is absent, and then the tap does nothing.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                if (intent != null) {
                    intent.setData(selectedFolder);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);
                }
            } else if (
                    ispackageinstalled("com.mixplorer", mContext.getPackageManager()) || ispackageinstalled("com.mixplorer.silver", mContext.getPackageManager()) ||
                            ispackageinstalled("com.estrongs.android.pop", mContext.getPackageManager()) ||
                            ispackageinstalled("com.lonelycatgames.Xplore", mContext.getPackageManager())) {
                // Open the folder in the file explorer
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // "resource/folder" is the folder type that the checked file managers accept for a
                // view intent.
                intent.setDataAndType(selectedFolder, "resource/folder");

                Intent toOpen = Intent.createChooser(intent, mContext.getString(R.string.open));
                if (toOpen != null) {
                    mContext.startActivity(toOpen);
                }
            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // With none of the listed file managers enabled, a broader type is offered through
                // a chooser.
                intent.setDataAndType(selectedFolder, "application/*");

                Intent toOpen = Intent.createChooser(intent, mContext.getString(R.string.open));
                if (toOpen != null) {
                    mContext.startActivity(toOpen);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.nosupportedfilemanager), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // No listener, so "no" only closes the dialog.
        alert.setNegativeButton(R.string.no, null);
        alert.show();


    }

    /*
    Check if the given package is installed and enabled on the phone
     */
    public boolean ispackageinstalled(String packagename, PackageManager packageManager) {
        try {
            // Flags 0 request no extra data; an installed but disabled app gives false through
            // enabled, and an absent one throws NameNotFoundException, which also gives false.
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
