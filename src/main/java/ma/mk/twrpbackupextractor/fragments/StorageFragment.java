package ma.mk.twrpbackupextractor.fragments;

import androidx.fragment.app.Fragment;

/**
 * Declared by FolderFragment, which never shows it.
 */
public class StorageFragment extends Fragment {
}
