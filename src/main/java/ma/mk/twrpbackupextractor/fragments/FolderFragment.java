/*
 * Shows the contents of one folder as a list of subfolders and of files ending in .ext4.win or
 * .f2fs.win suffixes, and starts extraction when such a file is tapped. The folder path travels in
 * the argument bundle from newInstance. folder() reads it back, fileList() lists and sorts it, and
 * refreshFolder() pushes the result into the adapter. Tapping a folder pushes a new instance of
 * this fragment through the host activity. Tapping a file reads its first four bytes to pick the
 * ungzip or untar task, which writes into an Output folder on internal or removable storage. The
 * host must be a MainActivity, since onAttach casts to it, and onActivityCreated must run before
 * refreshFolder because it creates the adapter.
 */
package ma.mk.twrpbackupextractor.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.startapp.sdk.adsbase.StartAppAd;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ma.mk.twrpbackupextractor.R;
import ma.mk.twrpbackupextractor.adapters.FolderAdapter;
import ma.mk.twrpbackupextractor.app.MainActivity;
import ma.mk.twrpbackupextractor.models.FileInfo;
import ma.mk.twrpbackupextractor.models.ungzip;
import ma.mk.twrpbackupextractor.models.untar;

public class FolderFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the folder path and folder() reads it back.
     */
    private static final String PARAMETER_FOLDER_PATH = "folder.path";
    private static final String TAG = " ";
    /**
     * Created in onAttach from the attaching context; this ad object is separate from the host
     * activity's startAppAd, and it is the one loaded after each direct extraction.
     */
    private StartAppAd startAppAd;
    Context context;
    /**
     * Static and public, so the current output folder and progress dialog are shared by every
     * instance of this fragment; each extraction replaces both.
     */
    public static File root;
    public static ProgressDialog dlg;
    private ListView listView;
    private TextView labelNoItems;
    private MainActivity mainActivity;
    private FolderAdapter adapter;
    /**
     * Set on every row tap and read later by the storage-choice dialog's buttons, so those buttons
     * act on the last tapped row.
     */
    public static FileInfo fileInfo;
    StorageFragment storageFragment;
    private SwipeRefreshLayout swipeContainer;

    /**
     * The path is stored as a Serializable String; parameter() casts it back, and a fragment built
     * without arguments falls back to "/".
     */
    public static FolderFragment newInstance(String folderPath) {
        FolderFragment result = new FolderFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(PARAMETER_FOLDER_PATH, folderPath);
        result.setArguments(arguments);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity; openFolder and the ad calls
        // depend on this reference.
        mainActivity = (MainActivity) context;
        startAppAd = new StartAppAd(context);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_folder, container, false);

        swipeContainer = v.findViewById(R.id.swipeContainer);

        listView = v.findViewById(R.id.list);
        labelNoItems = v.findViewById(R.id.label_noItems);

        return v;
    }

    /**
     * Saves no state; the folder path survives recreation through the argument bundle instead.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The refresh runs synchronously, so the spinner is switched off right after refreshFolder
        // returns.
        swipeContainer.setColorSchemeResources(R.color.blue1);
        swipeContainer.setOnRefreshListener(() -> {
            refreshFolder();
            swipeContainer.setRefreshing(false);
        });

        // The adapter must exist before refreshFolder is called, which is why that call comes last
        // in this method.
        adapter = new FolderAdapter(mainActivity);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            fileInfo = (FileInfo) adapterView.getItemAtPosition(position);


            // Directories navigate; any other row is one of the backup files that fileList lets
            // through.
            if (fileInfo.isDirectory()) {
                openFolder(fileInfo);
            } else {
                // With no other readable volume under /storage, the storage choice is skipped and
                // output goes straight to the app's internal Output folder.
                if (getExternalSdCardPath() == null) {
                    mainActivity.startAppAd.showAd();
                    String input = fileInfo.path();
                    untar untar = new untar(input, dlg, context());
                    ungzip ungzip = new ungzip(input, dlg, context());
                    dlg = new ProgressDialog(getContext(), R.style.dialog);
                    dlg.setTitle(R.string.extracting);
                    dlg.setMessage(getString(R.string.wait));
                    dlg.setCancelable(true);
                    dlg.show();
                    // E.g. on a device whose external storage is /storage/emulated/0, root becomes
                    // /storage/emulated/0/Android/data/ma.mk.twrpbackupextractor/files/Output, and
                    // a tapped system.ext4.win is extracted toward .../Output/system.ext4.win.
                    root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output");
                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    // The first four bytes are read as a big-endian int to choose the
                    // extractor. A file shorter than four bytes throws an IOException, so
                    // neither extractor is started and the failure is told.
                    try (RandomAccessFile raf = new RandomAccessFile(fileInfo.path(), "r")) {
                        // gzip magic bytes decide between ungzip and plain untar
                        if (raf.readInt() == 529205248) {
                            // The destination is root plus the source file's own name, so
                            // extracting the same archive twice targets the same path.
                            ungzip.execute(root.toString() + "/" + fileInfo.name());
                        } else {
                            untar.execute(root.toString() + "/" + fileInfo.name());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        dlg.dismiss();
                        Toast.makeText(mainActivity, R.string.failed, Toast.LENGTH_LONG).show();
                    }
                    // Runs whether the header read succeeded or failed.
                    startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                    startAppAd.showAd();
                } else {
                    // The positive button extracts to internal storage exactly like the branch
                    // above; the negative button targets the path from getRemovablePath.
                    new AlertDialog.Builder(mainActivity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.storage)
                            .setMessage(getString(R.string.choosestorage))
                            .setPositiveButton(R.string.internal, (dialog, which) -> {
                                mainActivity.startAppAd.showAd();
                                String input = fileInfo.path();
                                untar untar = new untar(input, dlg, context());
                                ungzip ungzip = new ungzip(input, dlg, context());
                                dlg = new ProgressDialog(getContext(), R.style.dialog);
                                dlg.setTitle(R.string.extracting);
                                dlg.setMessage(getString(R.string.wait));
                                dlg.setCancelable(true);
                                dlg.show();
                                root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ma.mk.twrpbackupextractor/files/Output");
                                if (!root.exists()) {
                                    root.mkdirs();
                                }
                                try (RandomAccessFile raf = new RandomAccessFile(fileInfo.path(), "r")) {
                                    if (raf.readInt() == 529205248) {
                                        ungzip.execute(root.toString() + "/" + fileInfo.name());
                                    } else {
                                        untar.execute(root.toString() + "/" + fileInfo.name());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    dlg.dismiss();
                                    Toast.makeText(mainActivity, R.string.failed, Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton(R.string.external, (dialog, which) -> {
                                mainActivity.startAppAd.showAd();
                                String input = fileInfo.path();
                                untar untar = new untar(input, dlg, context());
                                ungzip ungzip = new ungzip(input, dlg, context());
                                dlg = new ProgressDialog(getContext(), R.style.dialog);
                                dlg.setTitle(R.string.extracting);
                                dlg.setMessage(getString(R.string.wait));
                                dlg.setCancelable(true);
                                dlg.show();
                                // External output is placed under the path picked by
                                // getRemovablePath; without one nothing is extracted.
                                String removablePath = getRemovablePath();
                                if (removablePath == null) {
                                    dlg.dismiss();
                                    Toast.makeText(mainActivity, R.string.nocard, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // File normalizes the doubled separator, so a removable path of
                                // /storage/sdcard1/Backups/ gives root
                                // /storage/sdcard1/Backups/Output.
                                root = new File(removablePath + "/Output");
                                if (!root.exists()) {
                                    root.mkdirs();
                                }
                                try (RandomAccessFile raf = new RandomAccessFile(fileInfo.path(), "r")) {
                                    if (raf.readInt() == 529205248) {
                                        ungzip.execute(root.toString() + "/" + fileInfo.name());
                                    } else {
                                        untar.execute(root.toString() + "/" + fileInfo.name());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    dlg.dismiss();
                                    Toast.makeText(mainActivity, R.string.failed, Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();
                }
            }
        });

        // A press that lands on no row is treated as a back gesture and consumed; presses on rows
        // return false so the click listener still runs.
        listView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Raw coordinates are multiplied by the event's precision factors before hit
                // testing against the rows.
                int position = listView.pointToPosition((int) (event.getX() * event.getXPrecision()), (int) (event.getY() * event.getYPrecision()));
                if (position == AdapterView.INVALID_POSITION) {
                    onBackPressed();
                    return true;
                }
            }

            return false;
        });
        refreshFolder();
    }

    /**
     * Has no side effect; it returns true in every case.
     */
    public synchronized boolean onBackPressed() {
        return true;
    }

    /**
     * Absolute path of the folder this instance lists, e.g. "/" when no argument was given.
     */
    public String folderName() {
        return folder().getAbsolutePath();
    }

    private File folder() {
        String folderPath = (String) parameter(PARAMETER_FOLDER_PATH, "/");
        return new File(folderPath);
    }

    /**
     * Returns an empty list when listFiles yields null, which File does for a non-directory or an
     * unreadable folder.
     */
    private List<FileInfo> fileList() {
        File[] files = folder().listFiles();
        if (files != null) {
            // Arrays.asList wraps the array, so the sort below reorders the files array itself.
            List<File> sortedFiles = Arrays.asList(files);
            // Directories sort before files, and within each group names compare
            // case-insensitively, so [b.ext4.win, Data/, a.f2fs.win] becomes [Data/, a.f2fs.win,
            // b.ext4.win].
            Collections.sort(sortedFiles, (file1, file2) -> {
                if (file1.isDirectory() && !file2.isDirectory()) return -1;
                else if (!file1.isDirectory() && file2.isDirectory()) return 1;
                else return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            });

            List<FileInfo> result = new ArrayList<>();
            for (File f : sortedFiles) {
                // Every directory is kept. A file is kept only if its name ends with .ext4.win or
                // .f2fs.win, bare or followed by a number from 000 to 015, so system.ext4.win016
                // or boot.emmc.win stays hidden.
                if (f.isDirectory()) {
                    result.add(new FileInfo(f));
                } else if ((f.getName().endsWith(".ext4.win")) || (f.getName().endsWith(".ext4.win000")) || (f.getName().endsWith(".ext4.win001")) || (f.getName().endsWith(".ext4.win002")) || (f.getName().endsWith(".ext4.win003")) || (f.getName().endsWith(".ext4.win004")) || (f.getName().endsWith(".ext4.win005")) || (f.getName().endsWith(".ext4.win005")) || (f.getName().endsWith(".ext4.win006")) || (f.getName().endsWith(".ext4.win007")) || (f.getName().endsWith(".ext4.win008")) || (f.getName().endsWith(".ext4.win009")) || (f.getName().endsWith(".ext4.win010")) || (f.getName().endsWith(".ext4.win011")) || (f.getName().endsWith(".ext4.win012")) || (f.getName().endsWith(".ext4.win013")) || (f.getName().endsWith(".ext4.win014")) || (f.getName().endsWith(".ext4.win015")) || (f.getName().endsWith(".f2fs.win")) || (f.getName().endsWith(".f2fs.win001")) || (f.getName().endsWith(".f2fs.win002")) || (f.getName().endsWith(".f2fs.win003")) || (f.getName().endsWith(".f2fs.win004")) || (f.getName().endsWith(".f2fs.win005")) || (f.getName().endsWith(".f2fs.win006")) || (f.getName().endsWith(".f2fs.win007")) || (f.getName().endsWith(".f2fs.win008")) || (f.getName().endsWith(".f2fs.win009")) || (f.getName().endsWith(".f2fs.win000")) || (f.getName().endsWith(".f2fs.win010")) || (f.getName().endsWith(".f2fs.win011")) || (f.getName().endsWith(".f2fs.win012")) || (f.getName().endsWith(".f2fs.win013")) || (f.getName().endsWith(".f2fs.win014")) || (f.getName().endsWith(".f2fs.win015"))) {
                    result.add(new FileInfo(f));
                }
            }
            return result;
        } else
            return new ArrayList<>();
    }


    /**
     * Tries three sources in order and stops at the first that yields a path. First comes the
     * first entry of SECONDARY_STORAGE plus Backups/, then a fixed list of mount points plus
     * Backups/, then the second external files directory. Returns null if all three fail.
     */
    public String getRemovablePath() {
        String path = System.getenv("SECONDARY_STORAGE");

        if (path != null) {
            // Only the first colon-separated entry is tried, e.g. "/storage/sdcard1:/storage/usb1"
            // gives /storage/sdcard1/Backups/.
            String[] paths = path.split(":");

            path = paths[0] + File.separator + "Backups/";

            File dir = new File(path);

            // The folder is accepted if mkdir creates it or it already exists as a directory, and
            // then only if a probe file can be written and locked in it.
            if (!dir.mkdir() && !dir.isDirectory()) {
                path = null;
            } else if (!isFileWritable(path)) {
                path = null;
            }
        }

        if (path == null) {
            if (new File("/Removable/MicroSD/").exists()) {
                path = "/Removable/MicroSD/";
            } else if (new File("/storage/extSdCard/").exists()) {
                path = "/storage/extSdCard/";
            } else if (new File("/storage/sdcard1/").exists()) {
                path = "/storage/sdcard1/";
            } else if (new File("/storage/usbcard1/").exists()) {
                path = "/storage/usbcard1/";
            } else if (new File("/storage/external_SD/").exists()) {
                path = "/storage/external_SD/";
            }

            // The first existing mount point wins, e.g. /storage/sdcard1/ becomes
            // /storage/sdcard1/Backups/.
            path += "Backups/";

            // Without a mount point the path is the relative "nullBackups/", which is refused.
            File dir = new File(path);
            // && binds tighter than ||, so the path is refused when it is relative, or when mkdir
            // fails and no directory exists there.
            if (!dir.isAbsolute() || !dir.mkdir() && !dir.isDirectory()) {
                path = null;
            } else if (!isFileWritable(path)) {
                path = null;
            }
        }

        if (path == null) {
            File[] mediaDirs;
            // Context.getExternalFilesDirs exists only from API 19, so older releases go through
            // the compat helper.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaDirs = ContextCompat.getExternalFilesDirs(getContext(), null);
            } else {
                mediaDirs = getContext().getExternalFilesDirs(null);
            }
            // Index 0 is the primary storage. A second entry exists only when a secondary volume
            // is mounted, and it becomes the fallback path; it is null while that volume is
            // unmounted.
            if (mediaDirs.length > 1 && mediaDirs[1] != null) {
                // This fallback is not probed with isFileWritable and gets no Backups/ suffix.
                path = mediaDirs[1].getAbsolutePath() + File.separator;
            }
        }

        return path;
    }

    /**
     * Opens a probe file in the folder read-write, takes and releases an exclusive channel lock,
     * then deletes the probe. Any exception along the way counts as not writable.
     */
    private boolean isFileWritable(String path) {
        boolean result = false;

        try {
            File probe = new File(path, ".probe");
            RandomAccessFile fileWriter = new RandomAccessFile(probe, "rw");

            FileChannel fc = fileWriter.getChannel();

            // lock() blocks until the exclusive lock is granted; if the channel cannot be locked
            // it throws, and the catch reports the folder as not writable.
            FileLock lock = fc.lock();
            lock.release();

            fc.close();
            fileWriter.close();
            probe.delete();

            result = true;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * The cast is unchecked: the default value's type fixes Type, so a stored value of another
     * type fails only where the caller uses the result.
     */
    private <Type> Type parameter(String key, Type defaultValue) {
        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey(key)) {
            return (Type) arguments.get(key);
        } else {
            return defaultValue;
        }
    }

    private void openFolder(FileInfo fileInfo) {
        // Each opened folder becomes a new fragment instance carrying that folder's path, added
        // through the host activity.
        FolderFragment fragment = FolderFragment.newInstance(fileInfo.path());
        mainActivity.addFragment(fragment, true);
    }

    /**
     * Scans /storage and returns the last readable directory that is not the primary external
     * storage. Returns null when there is none or /storage cannot be listed.
     */
    public static String getExternalSdCardPath() {
        String path = null;
        File[] listFile = new File("/storage/").listFiles();
        if (listFile == null) {
            return null;
        }
        for (File file : listFile) {
            // Matching is against the exact primary path, so any other readable directory
            // qualifies, including a parent of the primary path. When several qualify, the last
            // one listed wins.
            if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && file.isDirectory() && file.canRead()) {
                path = file.getAbsolutePath();
            }
        }

        return path;
    }

    /**
     * Rebuilds the list from disk on each call; with no entries the list view is hidden and the
     * empty label shown.
     */
    public void refreshFolder() {
        List<FileInfo> list = fileList();
        adapter.setData(list);

        if (list.isEmpty()) {
            listView.setVisibility(View.GONE);
            labelNoItems.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            labelNoItems.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back from getContext to getActivity to the MainActivity saved in onAttach, so the
     * extraction tasks still get a context when the fragment is detached.
     */
    private Context context() {
        Context result = getContext();

        if (result != null) {
            return result;
        } else {
            result = getActivity();

            if (result != null) {
                return result;
            } else {
                return mainActivity;
            }
        }
    }
}
