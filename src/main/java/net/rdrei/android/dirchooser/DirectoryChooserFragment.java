/*
 * Shows a dialog that lists the subfolders of one folder, starting from the config that
 * newInstance puts in the fragment's arguments. Tapping a name moves into that folder, or up with
 * "..", and OK or cancel report back through the listener. setDirectoryChooserListener and
 * setmTitle have to be called before the dialog is built, because onCreateDialog reads mTitle and
 * both buttons call mListener directly. The click handlers and changeDirectory share mDirectory,
 * mNames and mAdapter, and mNames is the list the adapter shows.
 */
package net.rdrei.android.dirchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that lists the folders under the current one. The user goes into a folder, or up with
 * "..", and confirms the current folder or cancels.
 */
public class DirectoryChooserFragment extends DialogFragment {
    private static final String ARG_CONFIG = "CONFIG";
    /**
     * The parent entry: a tap on it moves to the parent folder rather than into a child folder of
     * that name.
     */
    private static final String UP = "..";

    /**
     * Both dialog buttons call this directly, so it has to be set before the user can press either
     * one.
     */
    private OnFragmentInteractionListener mListener;
    private String mTitle;
    private DirectoryChooserConfig mConfig;
    private File mDirectory;
    /**
     * The adapter keeps this very list object, so changeDirectory refills it in place and must
     * never replace it.
     */
    private final List<String> mNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        final DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        final Bundle args = new Bundle();
        // The config travels in the arguments bundle as a Serializable, so it comes back when the
        // fragment is recreated.
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    /** The chooser offers no folder creation; its caller turns it off. */
    public void setmEnableCreateFolder(boolean enableCreateFolder) {
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This depends on the arguments that newInstance sets.
        mConfig = (DirectoryChooserConfig) getArguments().getSerializable(ARG_CONFIG);
        mDirectory = new File(mConfig.initialDirectory);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mNames);
        final ListView list = new ListView(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The position indexes mNames, the same list the adapter shows, so entry 0 is ".."
                // whenever the folder has a parent.
                final String name = mNames.get(position);
                // getParentFile gives null at a root, and changeDirectory ignores null, so a tap
                // like that leaves the listing unchanged.
                changeDirectory(UP.equals(name) ? mDirectory.getParentFile() : new File(mDirectory, name));
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mDirectory.getPath())
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Reports the folder on view when OK is pressed, not the last name tapped.
                        mListener.onSelectDirectory(mDirectory.getPath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        mListener.onCancelChooser();
                    }
                })
                .create();
        // The first fill runs while getDialog() is still null, so the first message comes from
        // setMessage above and the check on the OK button applies from the first move onward.
        changeDirectory(mDirectory);
        return dialog;
    }

    /** Shows dir's folders, hidden ones left out, after ".." where it has a parent. */
    private void changeDirectory(File dir) {
        // For a null parent, a plain file or a folder that has gone, mDirectory and the listing
        // stay as they were.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        mDirectory = dir;
        mNames.clear();
        // A root gets no ".." entry, so the user cannot go above it.
        if (dir.getParentFile() != null) {
            mNames.add(UP);
        }
        // listFiles gives null for an unreadable folder, which is treated as empty and leaves only
        // "..".
        final File[] files = dir.listFiles();
        final List<String> folders = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            // Plain files and dot-named folders are left out.
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                folders.add(file.getName());
            }
        }
        // Sorting is by String order, so uppercase names come before lowercase ones: "Trip" sorts
        // before "camera".
        Collections.sort(folders);
        mNames.addAll(folders);
        mAdapter.notifyDataSetChanged();
        // This is null during the first call, which comes from onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(dir.getPath());
            // OK is enabled for a writable folder, or for any folder when the config allows
            // read-only ones.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mConfig.allowReadOnlyDirectory || dir.canWrite());
        }
    }
}
