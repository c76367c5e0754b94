/*
 * Shows image folders from the database as a grid of square cells, each with its name, item count
 * and a thumbnail of the last hidden file listed for it. Tapping a cell opens
 * Activity_Images_Hidden for that folder, while its menu icon opens a dialog to rename, delete or
 * move the folder's contents. A single name dialog serves both for creating a folder (from the
 * floating button, with an empty id) and for renaming one. Deleting runs in a background task that
 * removes the files and then the folder row. Every change, and each resume, ends in reloadFolders,
 * which rebuilds the shared folders list and reattaches the grid adapter.
 */
package app.lock.app.vault;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.lock.app.vault.images.Activity_Images_Hidden;

import app.lock.app.model.FolderItem;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.tm.R;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class ImagesFragment extends Fragment {

    FloatingActionButton fab;

    DatabaseHelper dbHelper;

    /**
     * Rebuilt from the database by reloadFolders; the grid adapter and the move dialog both read
     * it, so any position they use refers to the latest load.
     */
    ArrayList<FolderItem> folders = new ArrayList<>();
    GridView gridView;
    /**
     * Primary colour from preferences, read in onCreateView and used to tint the button and the
     * dialog titles and buttons.
     */
    int themeColor;

    /**
     * Backs the grid directly from folders. getItem and getItemId are unused placeholders, so
     * click handlers find their folder through the position stored in each view's tag.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Recycled cells are reused, so every field and listener below is reset for the new
            // position.
            if (view == null)
                view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vault_fragment_images_folder_list_items, parent, false);

            // Forces each cell into an itemSize square computed in onCreateView.
            android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = params.width = itemSize;
            view.setLayoutParams(params);

            TextView textViewFolderName = view.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = view.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = view.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);

            ImageView imageViewThumbnail = view.findViewById(R.id.imageView1);

            // The position is stored as a tag on the views that take clicks, and the listeners
            // parse it back to look up the folder in folders.
            view.setTag(position);
            textViewFolderName.setTag(position);
            imageViewMenu.setTag(position);

            textViewFolderName.setText(folders.get(position).getFolderName());
            textViewFolderItemCount.setText(folders.get(position).getItemCount());

            // An empty thumbnail path marks a folder with no files, and such a cell keeps its
            // layout's default image. Picasso decodes the file scaled to 256 by 256 pixels and
            // centre-cropped, and the catch keeps a bad entry from breaking the grid.
            try
            {
                String filePath = folders.get(position).getThumbnailPath();
                if (!filePath.equals(""))
                {
                    RequestCreator requestBuilder = Picasso.with(view.getContext()).load(new File(filePath));
                    requestBuilder.resize(256, 256);
                    requestBuilder.centerCrop();
                    requestBuilder.into(imageViewThumbnail);
                }
            }catch(Exception E){
                E.printStackTrace();
            }

            textViewFolderName.setText(folders.get(position).getFolderName());

            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFolderMenu(folders.get(Integer.parseInt(view.getTag().toString())).getFolderId(), folders.get(Integer.parseInt(view.getTag().toString())).getFolderName());
                }
            });

            // The cell and its name label both open the hidden-images screen, passing the folder
            // by name rather than by id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), Activity_Images_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get(Integer.parseInt(view.getTag().toString())).getFolderName());
                    getActivity().startActivity(intent);

                }
            });

            textViewFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), Activity_Images_Hidden.class);
                    intent.putExtra("FOLDER_NAME", folders.get(Integer.parseInt(view.getTag().toString())).getFolderName());
                    getActivity().startActivity(intent);

                }
            });

            return view;
        }
    };

    /**
     * Builds the per-folder menu; the id is needed for rename and delete, and the name is needed
     * for file moves and lookups.
     */
    private void showFolderMenu(final String folderID, final String folderName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(themeColor);

        LinearLayout layRename, layDelete, layMove;

        layRename = dialog.findViewById(R.id.layRename);
        layDelete = dialog.findViewById(R.id.layDelete);
        layMove = dialog.findViewById(R.id.layMove);

        // With only one image folder, both delete and move are hidden, so the last folder can
        // never be removed and a move never lacks a target.
        Cursor cursor = dbHelper.getImageFolders();
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        // An empty folder has nothing to move, so its move option is hidden.
        cursor = dbHelper.getHiddenFiles(folderName, "Images");
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        layRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog(folderID, folderName);
                dialog.dismiss();
            }
        });
        layDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteFolder(folderID, folderName);
                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoveDialog(folderName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Deletes each file listed for the folder from storage and drops its database row only when
     * the file delete succeeds, so a file that could not be removed stays listed. It runs on the
     * background thread of DeleteFolderTask.
     */
    private void deleteFolderFiles(String folderName) {

        Cursor cursor = dbHelper.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_IMAGE);

        if (cursor != null)
        {

            if (cursor.moveToFirst())
            {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    File file = new File(filePath);
                    if (file.delete()) {
                        dbHelper.deleteHiddenFile(filePath);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * An empty folderID means create and a non-empty one means rename. The current name is put in
     * the field with the cursor at its end, and when the name is not empty the title becomes
     * Rename.
     */
    private void showNewFolderDialog(final String folderID, final String folderName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        // Opens the soft keyboard along with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editTextFolderName = dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel, layCreate;

        layCancel = dialog.findViewById(R.id.layCancel);
        layCreate = dialog.findViewById(R.id.layCreate);
        final TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        TextView textViewCreate, textViewCancel;
        textViewCreate = dialog.findViewById(R.id.textViewCreate);
        textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);
        editTextFolderName.setText(folderName);
        editTextFolderName.setSelection(folderName.length());
        if (!folderName.equals("")) {
            textViewTitle.setText("Rename");
        }

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String folderNameNew = editTextFolderName.getText().toString();

                // A name is rejected if it is blank or if folderExists reports it as taken, and
                // the dialog stays open so it can be edited.
                if (folderNameNew.equals("")) {
                    Toast.makeText(getActivity(), "Folder name can not be blank", Toast.LENGTH_SHORT).show();
                } else if (dbHelper.folderExists(folderNameNew)) {
                    Toast.makeText(getActivity(), "Folder name already exists", Toast.LENGTH_SHORT).show();
                } else {
                    if (folderID.equals("")) {
                        dbHelper.insertImageFolder(folderNameNew);
                    }
                    else {
                        if (folderID.equals("")) {
                            return;
                        }
                        // Hidden files are tied to a folder by name, so they are moved to the new
                        // name before the folder row itself is renamed.
                        dbHelper.moveHiddenFiles(folderName, folderNameNew, "Images");
                        dbHelper.renameImageFolder(folderID, folderNameNew);
                    }
                    // The grid is refreshed only after a successful insert or rename; rejected
                    // input leaves both the list and the dialog unchanged.
                    reloadFolders();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }

    // Large and extra-large screens get more grid columns
    private boolean isTablet(Context context) {

        // screenLayout packs several fields, so SCREENLAYOUT_SIZE_MASK isolates the size class
        // before it is compared.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

    /**
     * The move dialog's chosen target, matched by name against each row; an empty string means
     * nothing is chosen yet.
     */
    String selectedFolder = "";
    /**
     * Move targets: every folder name except the one whose contents are being moved.
     */
    ArrayList<String> folderNames = new ArrayList<>();

    /**
     * Draws each row of the move dialog as a radio button, checked only for the row equal to
     * selectedFolder, so exactly one row can show as chosen.
     */
    private BaseAdapter moveAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_move_to_list_items, parent, false);
            }

            TextView textViewFolderName = view.findViewById(R.id.textView6);
            RadioButton radioButtonCheck = view.findViewById(R.id.radioButton);

            textViewFolderName.setText(folderNames.get(position));

            if (folderNames.get(position).equals(selectedFolder)) {
                radioButtonCheck.setChecked(true);
            } else {
                radioButtonCheck.setChecked(false);
            }

            return view;
        }
    };

    private void showMoveDialog(final String folderName) {
        // A target chosen in an earlier dialog may be gone: each dialog starts with none.
        selectedFolder = "";

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listViewFolders = dialog.findViewById(R.id.listView1);

        LinearLayout layCancel, layMove;
        layCancel = dialog.findViewById(R.id.layCancel);
        layMove = dialog.findViewById(R.id.layMove);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);
        TextView textViewMove, textViewCancel;
        textViewMove = dialog.findViewById(R.id.textViewMove);
        textViewCancel = dialog.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        // For example, with folders A, B and C and contents moved out of B, the list is A and C.
        folderNames = new ArrayList<>();
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getFolderName().equals(folderName)) {
                folderNames.add(folders.get(i).getFolderName());
            }
        }

        listViewFolders.setAdapter(moveAdapter);

        listViewFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the choice and redraws the rows so the previous radio button is
                // unchecked.
                selectedFolder = folderNames.get(i);
                moveAdapter.notifyDataSetChanged();
            }
        });

        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A move needs a target; without one, only a toast is shown and the dialog stays
                // open.
                if (selectedFolder.equals("")) {
                    Toast.makeText(getActivity(), "Please select a folder first", Toast.LENGTH_SHORT).show();
                } else {
                    dbHelper.moveHiddenFiles(folderName, selectedFolder, "Images");
                    reloadFolders();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }

    /**
     * Only the positive button acts; the negative button's empty handler just lets the dialog
     * close.
     */
    private void confirmDeleteFolder(final String folderID, final String folderName) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Delete folder");
        dialog.setMessage("This will be permanently deleted, the folder and its all contents will be deleted, Do you want to proceed?");
        dialog.setPositiveButton("DELETE",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The argument order matters: index 0 is the name used to find the files,
                        // and index 1 is the id of the folder row to delete.
                        new DeleteFolderTask().execute(folderName, folderID);

                    }

                });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    /**
     * Shows a modal progress dialog while the files and the folder are removed off the main
     * thread, then refreshes the grid on the main thread.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        /**
         * Files go first because they are looked up by the folder name; the result is always true.
         */
        protected Boolean doInBackground(String... folderDetails) {

            deleteFolderFiles(folderDetails[0]);
            dbHelper.deleteImageFolder(folderDetails[1]);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The dialog may already be gone if the screen was torn down while the task ran, hence
            // the checks before dismissing it.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            reloadFolders();

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Please wait..");
            // Not cancelable, so the user cannot go on while the deletion is still running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds a FolderItem for each folder row with its id, name, thumbnail path and item count.
     * Setting the adapter again makes the grid redraw from the new list.
     */
    private void reloadFolders() {

        folders = new ArrayList<>();

        Cursor cursor = dbHelper.getImageFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    String folderID = String.valueOf(cursor.getInt(cursor.getColumnIndex("FoldersTableImagesColumnID")));
                    String folderName = cursor.getString(cursor.getColumnIndex("FoldersTableImagesName"));

                    Cursor cursorItems = dbHelper.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_IMAGE);
                    if (cursorItems != null) {
                        // The last file row supplies the thumbnail, and its cursor's row count
                        // supplies the item count. A folder with no files gets an empty path and a
                        // count of "0".
                        if (cursorItems.moveToLast()) {
                            String thumbnailPath = cursorItems.getString(cursorItems.getColumnIndex("HiddenFilesNewName"));
                            String folderItemsCount = String.valueOf(cursorItems.getCount());
                            folders.add(new FolderItem(folderID, folderName, thumbnailPath, folderItemsCount));
                        } else {
                            folders.add(new FolderItem(folderID, folderName, "", "0"));
                        }
                        cursorItems.close();
                    } else {
                        folders.add(new FolderItem(folderID, folderName, "", "0"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        gridView.setAdapter(folderAdapter);
    }

    /**
     * A placeholder cell size that onCreateView replaces before the grid is first drawn.
     */
    int itemSize = 100;

    /**
     * Reloading on every resume picks up files hidden or removed on the hidden-images screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Without a parent container no view is built, and gridView stays unset.
        if (parent == null) {
            return null;
        }

        RelativeLayout mainRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.vault_fragment_images, parent, false);

        gridView = mainRelativeLayout.findViewById(R.id.gridView1);
        fab = mainRelativeLayout.findViewById(R.id.fab);

        dbHelper = new DatabaseHelper(getActivity());

        themeColor = getActivity().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));

        // A single state set with an empty condition applies themeColor to the button in every
        // state.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{themeColor}));

        int numberColumns;
        if (isTablet(getActivity())) {
            numberColumns = 4;
        } else {
            numberColumns = 2;
        }

        // Square cell size: screen width minus the spacing around each column, split across the columns
        itemSize = (ApplicationOwnGallery.displaySize.x - (numberColumns + 1) * ApplicationOwnGallery.dpToPx(10.0f)) / numberColumns;

        // For example, if the display is 1080 pixels wide, there are 2 columns and dpToPx(10)
        // gives 30, then (1080 − 3 × 30) / 2 = 495 pixels per cell.
        gridView.setColumnWidth(itemSize);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty id and an empty name open the name dialog in create mode with a blank
                // field.
                showNewFolderDialog("", "");
            }
        });

        return mainRelativeLayout;
    }
}
