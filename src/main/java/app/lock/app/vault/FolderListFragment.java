/*
 * Shows the user's hidden-video folders as a grid of square cells and lets the user create, rename
 * and delete folders, and move a folder's videos into another folder. Folder rows and hidden-file
 * rows come from DatabaseHelper. reloadFolders() rebuilds folderItems from the folder cursor,
 * counting each folder's files and using the last file as its thumbnail, then sets folderAdapter
 * again so the grid rebinds. Tapping a cell opens Activity_Videos_Hidden, and the cell's menu icon
 * leads to the rename, delete and move dialogs, each of which writes to the database and then
 * calls reloadFolders(). onCreateView() must run first, because it sets dbHelper, folderGrid,
 * themeColor and itemSize, which the other methods use.
 */
package app.lock.app.vault;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import app.lock.app.model.FolderItem;
import app.lock.app.utils.AppConstants;
import app.lock.app.utils.DatabaseHelper;
import app.lock.app.vault.videos.Activity_Videos_Hidden;
import app.lock.tm.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class FolderListFragment extends Fragment{

    FloatingActionButton addButton;
    GridView folderGrid;
    DatabaseHelper dbHelper;

    /**
     * Primary color read from preferences in onCreateView(). It tints the add button and the
     * titles and buttons of every dialog here.
     */
    int themeColor;
    int itemSize = 100;

    /**
     * Grid data, one entry per folder row. reloadFolders() replaces the list rather than clearing
     * it, and the adapters read the field on each call, so they see the current list.
     */
    ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
    /**
     * getItem and getItemId return placeholders. The click handlers look folders up in folderItems
     * by the position stored in view tags instead.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint({ "ViewHolder", "InflateParams" })
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Reuses a recycled cell when one is given, otherwise inflates one without attaching
            // it, since the GridView adds the returned view itself.
            if(convertView == null)
                convertView = ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.vault_fragment_images_folder_list_items,
                                parent, false);

            LayoutParams folderParams = convertView.getLayoutParams();
            // Cells are square. itemSize keeps its default of 100 until the size is computed in
            // onCreateView().
            folderParams.width = itemSize;
            folderParams.height = itemSize;
            convertView.setLayoutParams(folderParams);

            TextView folderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView filesCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);

            ImageView folderImage = (ImageView) convertView.findViewById(R.id.imageView1);
            // Resets the image first so that a recycled cell doesn't keep another folder's
            // thumbnail. A folder with no files keeps this placeholder.
            folderImage.setImageResource(R.drawable.ic_video_placeholder);

            // The position is stored in tags because the click listeners read it back from the
            // clicked view rather than from the enclosing parameter.
            convertView.setTag(position);
            folderName.setTag(position);
            imageViewMenu.setTag(position);

            folderName.setText(folderItems.get(position).getFolderName());
            // The count is already text, built in reloadFolders() from the cursor size, and is "0"
            // for an empty folder.
            filesCount.setText(folderItems.get(position).getItemCount());

            try {
                String imagelocation = folderItems.get(position).getThumbnailPath();
                // An empty path is how reloadFolders() marks a folder with no files, so Glide is
                // skipped and the placeholder stays.
                if(!(imagelocation.equals(""))){
                    // Glide loads the file into the cell, center-cropped to the square size, and
                    // shows the placeholder until the image is ready.
                    com.bumptech.glide.DrawableTypeRequest<File> glideRequest = Glide.with(convertView.getContext()).load(new File(imagelocation));
                    glideRequest.centerCrop();
                    glideRequest.placeholder(R.drawable.ic_video_placeholder);
                    glideRequest.into(folderImage);
                }
            } catch (Exception e) {
                // A failed load only logs the error, and the cell keeps its placeholder.
                e.printStackTrace();
            }

            // The menu icon opens the rename, delete and move dialog for the folder at the tagged
            // position.
            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String folderId = folderItems.get((int) v.getTag()).getFolderId();
                    String folderName = folderItems.get((int) v.getTag()).getFolderName();
                    showFolderMenuDialog(folderId, folderName);
                }
            });

            // Opening a folder passes only its name, under the FOLDER_NAME extra.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            Activity_Videos_Hidden.class);
                    intent.putExtra("FOLDER_NAME",
                            folderItems.get((int) v.getTag()).getFolderName());
                    getActivity().startActivity(intent);
                }
            });

            // The name label gets the same listener as the cell, so a tap on either one opens the
            // same folder.
            folderName.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            Activity_Videos_Hidden.class);
                    intent.putExtra("FOLDER_NAME",
                            folderItems.get((int) v.getTag()).getFolderName());
                    getActivity().startActivity(intent);
                }
            });

            return convertView;
        }
    };

    /**
     * Builds the per-folder menu. Which options it shows depends on two database counts taken
     * fresh each time it opens.
     */
    private void showFolderMenuDialog(final String folderId, final String folderName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView title = (TextView) dialog.findViewById(R.id.textViewTitle);
        title.setText(folderName);
        title.setBackgroundColor(themeColor);

        LinearLayout layRename = (LinearLayout) dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

        // the last remaining folder can be neither deleted nor moved
        Cursor cursor = dbHelper.getVideoFolders();
        // With a null cursor, every option stays visible.
        if(cursor != null){
            if(cursor.getCount() == 1){
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            cursor.close();
        }

        // an empty folder has nothing to move
        Cursor itemsCursor = dbHelper.getHiddenFiles(folderName, "Videos");
        if(itemsCursor != null){
            if(itemsCursor.getCount() == 0){
                layMove.setVisibility(View.GONE);
            }
            itemsCursor.close();
        }

        layRename.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNewFolderDialog(folderId, folderName);
                // Each option opens its own dialog and then dismisses the menu, so only the new
                // dialog stays on screen.
                dialog.dismiss();
            }
        });

        layDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteDialog(folderId, folderName);
                dialog.dismiss();
            }
        });

        layMove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showMoveDialog(folderName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Deletes a folder off the UI thread behind a non-cancelable progress dialog. execute() takes
     * the folder name first and the folder id second.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean>{

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // Files are removed first, looked up by folder name, and then the folder row is
            // removed by id. The row goes even if some files could not be deleted.
            deleteFolderFiles(params[0]);
            dbHelper.deleteVideoFolder(params[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so it can dismiss the dialog and rebuild the
            // grid.
            if(progressDialog != null)
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            reloadFolders();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Deletes each hidden video of the folder from storage. It removes a file's database row only
     * when File.delete() returned true, so a file that stays on disk keeps its row.
     */
    private void deleteFolderFiles(String folderName) {
        Cursor cursor = dbHelper.getHiddenFiles(folderName, AppConstants.MEDIA_TYPE_VIDEO);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    // This column holds the path of the hidden copy. The same path is passed to
                    // deleteHiddenFile().
                    String fileLocation = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    File file = new File(fileLocation);
                    if(file.delete()){
                        dbHelper.deleteHiddenFile(fileLocation);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Shared by create and rename. The add button passes an empty id and name, which means create.
     * The menu passes the existing id and name, so the box starts filled and the title reads
     * Rename.
     */
    private void showNewFolderDialog(final String folderId, final String folderName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        // Shows the keyboard as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = (LinearLayout) dialog.findViewById(R.id.layCreate);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);

        TextView textViewCreate = (TextView) dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);

        textViewCreate.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);

        editTextFolderName.setText(folderName);
        // Puts the cursor after the prefilled name; for a new folder the length is 0.
        editTextFolderName.setSelection(folderName.length());

        if (!folderName.equals("")) {
            textViewTitle.setText("Rename");
        }

        layCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layCreate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = editTextFolderName.getText().toString();

                // A blank name only shows a toast, and the dialog stays open for another try.
                if (name.equals("")) {
                    Toast.makeText(getActivity(),
                            "Folder name can not be blank", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Names must be unique, and that includes renames: renaming Trip to Trip finds
                    // Trip already existing, so only the toast appears.
                    if(!dbHelper.videoFolderExists(name)){
                        if (folderId.equals("")) {
                            dbHelper.insertVideoFolder(name);
                        } else {
                            if (folderId.equals(""))
                                return;
                            // Hidden files are looked up by folder name, so they are moved to the
                            // new name before the folder row is renamed. Otherwise they would stay
                            // filed under the old name.
                            dbHelper.moveHiddenFiles(folderName, name, "Videos");
                            dbHelper.renameVideoFolder(folderId, name);
                        }

                        // The grid is reloaded and the dialog closed only after a successful
                        // write. On a rejected name the dialog stays open.
                        reloadFolders();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getActivity(),
                                "Folder name already exists", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Masks screenLayout down to its size bits and treats large or xlarge as a tablet. Normal and
     * small screens return false.
     */
    private boolean isTabletLayout(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Target choices for the move dialog, rebuilt each time it opens. folderNameAdapter reads this
     * field.
     */
    ArrayList<String> folderNames = new ArrayList<String>();
    /**
     * The folder chosen as the move target in the dialog; the empty string means none.
     */
    String selectedFolder = "";

    private void showMoveDialog(final String folderName) {
        // A target chosen in an earlier dialog may be gone: each dialog starts with none.
        selectedFolder = "";
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView = (ListView) dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(themeColor);

        TextView textViewMove = (TextView) dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);

        textViewMove.setTextColor(themeColor);
        textViewCancel.setTextColor(themeColor);


        // Lists every folder except the source, which is skipped by name. With folders A, B and C
        // and source B, the list is A, C.
        folderNames = new ArrayList<String>();
        for(int i=0; i<folderItems.size(); i++){
            if(!folderItems.get(i).getFolderName().equals(folderName)){
                folderNames.add(folderItems.get(i).getFolderName());
            }
        }


        // The field was reassigned just above, so the shared adapter counts the new list.
        listView.setAdapter(folderNameAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Records the clicked row's name and redraws the list so that only that row's
                // radio button is checked.
                selectedFolder = folderNames.get(position);
                folderNameAdapter.notifyDataSetChanged();
            }
        });

        layCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layMove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moving needs a target, so an empty selection only shows a toast and keeps the
                // dialog open.
                if(selectedFolder.equals("")){
                    Toast.makeText(getActivity(), "Please select a folder first", Toast.LENGTH_SHORT).show();
                } else {
                    // Moves the source folder's hidden videos to the target, matching both folders
                    // by name. The source folder row itself is kept.
                    dbHelper.moveHiddenFiles(folderName, selectedFolder, "Videos");
                    reloadFolders();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before anything is deleted. Only the positive button starts
     * DeleteFolderTask.
     */
    private void showDeleteDialog(final String folderId, final String folderName) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Delete folder");
        builder.setMessage("This will be permanently deleted, "
                + "the folder and its all contents will be deleted, Do you want to proceed?");
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name goes first and the id second, matching how DeleteFolderTask reads its
                // params.
                new DeleteFolderTask().execute(new String[]{folderName, folderId});
            }

        });
        // The negative button only closes the dialog.
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Rows of the move dialog, one per entry of folderNames. getItem and getItemId are
     * placeholders.
     */
    private BaseAdapter folderNameAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint({ "ViewHolder", "InflateParams" })
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_move_to_list_items,
                                parent, false);

            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textView6);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            textViewFolderName.setText(folderNames.get(position));

            // The check state is set on every bind, both checked and unchecked, so a recycled row
            // cannot keep a stale check.
            if (folderNames.get(position).equals(selectedFolder)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return convertView;
        }
    };

    /**
     * Rebuilds folderItems with one FolderItem per folder row, holding id, name, thumbnail path
     * and file count as text.
     */
    private void reloadFolders() {
        folderItems = new ArrayList<FolderItem>();
        Cursor cursor = dbHelper.getVideoFolders();
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    FolderItem folderItem;
                    // The id column is read as an int and kept as a string, which is how the
                    // dialogs and DeleteFolderTask pass it.
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("FoldersTableVideosColumnID")));
                    String name = cursor.getString(cursor.getColumnIndex("FoldersTableVideosName"));


                    Cursor itemsCursor = dbHelper.getHiddenFiles(name, AppConstants.MEDIA_TYPE_VIDEO);
                    if(itemsCursor != null){
                        // the last hidden file serves as the folder thumbnail
                        if(itemsCursor.moveToLast()){
                            String itemPath = itemsCursor.getString(itemsCursor.getColumnIndex("HiddenFilesNewName"));
                            // With three hidden files, moveToLast reaches the third one, whose
                            // path becomes the thumbnail, and the count is "3".
                            String totalCount = String.valueOf(itemsCursor.getCount());
                            folderItem = new FolderItem(id, name, itemPath, totalCount);
                            folderItems.add(folderItem);
                        } else {
                            // A folder with no files gets an empty path, which getView reads as
                            // keep the placeholder, and a count of "0".
                            folderItem = new FolderItem(id, name, "", "0");
                            folderItems.add(folderItem);
                        }

                        itemsCursor.close();
                    } else {
                        folderItem = new FolderItem(id, name, "", "0");
                        folderItems.add(folderItem);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Setting the adapter again makes the grid rebind every cell from the new list.
        folderGrid.setAdapter(folderAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach a view to, so the fragment returns null.
        if (container == null) {
            return null;
        }
        RelativeLayout layMain = (RelativeLayout) inflater.inflate(
                R.layout.vault_fragment_images, container,
                false);

        folderGrid = (GridView) layMain.findViewById(R.id.gridView1);
        addButton = (FloatingActionButton) layMain.findViewById(R.id.fab);
        // dbHelper, folderGrid, themeColor and itemSize are all set here and used by every later
        // method.
        dbHelper = new DatabaseHelper(getActivity());
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppConstants.PREFS_NAME,Context.MODE_PRIVATE);
        themeColor = sharedPreferences.getInt(AppConstants.KEY_PRIMARY_COLOR, getResources().getColor(R.color.colorPrimary));
        // A single-entry state list tints the button with themeColor.
        addButton.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{themeColor}));
        // 4 columns on large and xlarge screens, 2 otherwise
        int noOfColumns = 2;
        if(isTabletLayout(getActivity())){
            noOfColumns = 4;
        }
        // The screen width minus one 10dp gap on each side of each column, split evenly across
        // columns with integer division. On a 1080-pixel-wide phone where 10dp is 30 pixels: (1080
        // - 3×30) / 2 = 495.
        itemSize = (((ApplicationOwnGallery.displaySize.x) - (noOfColumns+1)*ApplicationOwnGallery.dpToPx(10.0F)) / noOfColumns);
        // The column width matches the cell size set in getView, so cells stay square.
        folderGrid.setColumnWidth(itemSize);

        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty id and name put showNewFolderDialog into create mode.
                showNewFolderDialog("", "");

            }
        });

        return layMain;
    }

    /**
     * Reloads on every resume, so the grid is rebuilt when the user returns from a folder opened
     * in Activity_Videos_Hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFolders();
    }


}
