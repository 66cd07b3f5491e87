/*
 * Extracts a tar archive into a destination folder on a background thread, then reports the result
 * on the UI thread. doInBackground takes the destination as its first argument and returns 0 on
 * success or null on failure. On failure, onPostExecute shows a toast; on success it offers to
 * open the output folder in a file manager. srcType decides whether the file path or a raw
 * resource is read, and getFileCount re-reads the same source to count entries. FolderFragment's
 * static dialog and selected file are shared with the fragment that starts the task.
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
import org.apache.commons.compress.utils.IOUtils;

/**
 * The generic types are the destination path arguments, unused progress values, and a nullable
 * result code.
 */
public class untar extends AsyncTask<String, Integer, Integer> {
    String TAG = "untar";
    String strTarFile = null;
    int srcType = 0;
    int resID = -1;
    FolderFragment folderfragment;
    String absolutepath;

    private StartAppAd startAppAd;
    ProgressDialog progressDialog;
     Context mContext;
public static boolean isfinished;

    /**
     * The stored context opens the source, and later shows the toast and dialog and starts the
     * file manager activity.
     */
    public untar(String strTarFile, ProgressDialog progressdialog, Context context) {
        startAppAd = new StartAppAd(context);
        this.strTarFile = strTarFile;
        this.progressDialog = progressdialog;
        this.mContext = context;




        // Zero selects the file at strTarFile as the source; one would select the raw resource
        // resID, which stays -1 here.
        srcType = 0;
    }

    // Counts the regular (non-directory) entries of the tar stream
    private int getTarFileCount(InputStream is) {
        int iCount = 0;

        // The tar stream reads from the given stream.
        TarArchiveInputStream tarInput = new TarArchiveInputStream(is);

        try {
            ArchiveEntry entry;
            // Each call to getNextEntry moves past the previous entry's data, so counting never
            // copies file contents.
            while (null != (entry = tarInput.getNextEntry())) {
                if (!entry.isDirectory()) {
                    iCount++;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {

            try {
                tarInput.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return iCount;
    }


    /**
     * Reads the source separately from any extraction and returns 0 when the file is missing or
     * can't be opened.
     */
    public int getFileCount() {
        int icount = 0;
        InputStream is = null;

        if (srcType == 1) {
            is = mContext.getResources().openRawResource(resID);
        } else if (srcType == 0) {
            File tmpFile = new File(strTarFile);
            try {
                if (!tmpFile.exists()) {
                    // The exception goes to the catch just below, so is stays null and the count
                    // is 0.
                    throw new IOException("File " + strTarFile + "not exist!");
                }
                is = new FileInputStream(tmpFile);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        if (null != is) {
            int tarFileCount = getTarFileCount(is);
            try {
                is.close();
                // The count is kept only if closing succeeds, so an error on close also returns 0.
                icount = tarFileCount;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return icount;
    }

    // Keeps archive entries from being written outside the destination folder
    private boolean isInsideFolder(File destFolder, File file) throws IOException {
        // The trailing separator stops a sibling such as /out/data2 from matching /out/data, and
        // canonical paths resolve ".." so an entry named ../x fails the check.
        String destPath = destFolder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(destPath);
    }

    /**
     * Returns true once the whole archive was read and written, false when the source can't be
     * opened or reading or writing stops partway.
     */
    private boolean extractToFolder(String strDestFolder) {
        Log.i("unZipResZip: ", "strDestFolder:\t" + strDestFolder);

        // Makes sure the folder ends with a separator, so /out/data becomes /out/data/.
        if (!(strDestFolder.endsWith("\\") || strDestFolder.endsWith("/"))) {
            strDestFolder += File.separator;
        }
        File destFolder = new File(strDestFolder);
        if (!destFolder.exists()) {
            destFolder.mkdirs();
        }

        InputStream is = null;
        // The source is chosen the same way as in getFileCount; a missing file leaves is null and
        // the method returns false.
        if (srcType == 1) {
            is = mContext.getResources().openRawResource(resID);
        } else if (srcType == 0) {
            File tmpFile = new File(strTarFile);
            try {
                if (!tmpFile.exists()) {
                    throw new IOException("File " + strTarFile + "not exist!");
                }
                is = new FileInputStream(tmpFile);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        boolean extracted = false;
        if (is != null) {

            TarArchiveInputStream tarInput = null;

            try {
                tarInput = new TarArchiveInputStream(is);
                TarArchiveEntry tarEntry = tarInput.getNextTarEntry();

                while (tarEntry != null) {
                    if (tarEntry.isDirectory()) {
                        // Directory entries are created only inside the destination and only when
                        // missing; entries that resolve outside are skipped without error.
                        File f = new File(strDestFolder + File.separator + tarEntry.getName());
                        if (isInsideFolder(destFolder, f) && !f.exists()) {
                            f.mkdirs();
                        }
                    } else {
                        File tmpFile = new File(strDestFolder + File.separator + tarEntry.getName());
                        if (isInsideFolder(destFolder, tmpFile)) {
                            // Parent folders are created first, because an archive may list a file
                            // before its directory entry or without one.
                            File pfile = tmpFile.getParentFile();
                            pfile.mkdirs();


                            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                                // The copy stops at the end of the current entry, because the tar
                                // stream reports end of input there; try-with-resources closes
                                // each output file before the next entry is read.
                                IOUtils.copy(tarInput, out);
                            }
                        }
                    }

                    tarEntry = tarInput.getNextTarEntry();


                }
                // Reached only when getNextTarEntry returns null after the last entry, so any
                // exception leaves this false.
                extracted = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // The stream is closed, and the fragment's dialog dismissed, whether the loop finished
            // or failed.
            if (tarInput != null) {
                try {
                    tarInput.close();
                    FolderFragment.dlg.dismiss();




                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return extracted;
    }


    @Override
    protected Integer doInBackground(String... strings) {
        // Only the first argument is read.
        String strDestFolder = strings[0];
        if (strDestFolder != null) {
            if (extractToFolder(strDestFolder)) {
                // 0 is the success code that onPostExecute checks against null.
                return 0;
            }


        } else {
            try {
                // A null destination is only logged; onPostExecute reports the failure.
                throw new FileNotFoundException("dest folder if null");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // null tells onPostExecute that the extraction failed.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // null covers both a null destination and a failed extraction.
        if (integer == null) {
            FolderFragment.dlg.dismiss();
            Toast.makeText(mContext, R.string.failed, Toast.LENGTH_LONG).show();
            return;
        }


        // This dialog is shown once the whole archive was extracted, even if it held nothing.
        new AlertDialog.Builder(mContext)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.success)
                .setMessage(mContext.getString(R.string.finished)+","+mContext.getString(R.string.open_folder))
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    // Points at the app's external files Output folder, in a subfolder named after
                    // the file currently selected in FolderFragment.
                    Uri selectedUri = Uri.parse(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output/" + FolderFragment.fileInfo.name() + "/").toString());

                    // On one manufacturer's devices, that maker's file manager is launched by
                    // package name; if it isn't present, nothing opens.
                    if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                        //this is the package name for Samsung's default file manager
                        Intent samsungIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
                        if (samsungIntent != null) {
                            samsungIntent.setData(selectedUri);
                            samsungIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mContext.startActivity(samsungIntent);
                        }
                    } else if (ispackageinstalled("com.mixplorer", mContext.getPackageManager()) || ispackageinstalled("com.mixplorer.silver", mContext.getPackageManager())) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(selectedUri, "resource/folder");
                        Intent chooser = Intent.createChooser(install, mContext.getString(R.string.open));
                        if (chooser != null) {
                            mContext.startActivity(chooser);
                        }
                    } else if (ispackageinstalled("com.estrongs.android.pop", mContext.getPackageManager()) || ispackageinstalled("com.lonelycatgames.Xplore", mContext.getPackageManager())) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(selectedUri, "resource/folder");
                        Intent chooser = Intent.createChooser(install, mContext.getString(R.string.open));
                        if (chooser != null) {
                            mContext.startActivity(chooser);
                        }
                    } else {
                        // Otherwise the folder is offered with a generic application type, leaving
                        // the choice of handler to the system chooser.
                        Intent fileExploreIntent = new Intent(Intent.ACTION_VIEW);
                        fileExploreIntent.setDataAndType(selectedUri, "application/*");

                        Intent install = Intent.createChooser(fileExploreIntent, mContext.getString(R.string.open));

                        if (install != null) {
                            mContext.startActivity(install);
                        } else {

                            Toast.makeText(mContext, mContext.getString(R.string.nosupportedfilemanager), Toast.LENGTH_SHORT).show();
                        }

                    }

                })
                .setNegativeButton(R.string.no, null).show();



    }
    /**
     * Returns true only when the package exists and is enabled; a package that isn't installed
     * gives false instead of an exception.
     */
    public boolean ispackageinstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
