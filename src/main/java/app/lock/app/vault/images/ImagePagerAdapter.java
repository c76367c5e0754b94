/*
 * Builds one page per image path for a ViewPager, loading each file with Picasso into a layout
 * that also carries a play icon, which image pages hide. Tapping a page toggles the top and bottom
 * menus of whichever single-image activity owns the pager, found through static fields of those
 * activities. The list size drives getCount, and refresh() together with POSITION_NONE makes the
 * pager rebuild every page after the list changes.
 */
package app.lock.app.vault.images;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.lock.tm.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages over a list of image paths. It keeps the caller's list rather than a copy, so removals made
 * by the activity change the page count after refresh().
 */
public class ImagePagerAdapter extends PagerAdapter {

    Context context;

    /**
     * The empty list made here is always replaced in the constructor by the caller's list.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Set again on every instantiateItem call and used only there.
     */
    LayoutInflater inflater;

    public ImagePagerAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt after a change, so a removed image does not stay on screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.vault_activity_video_gallery_videos_single_list_item, container, false);

        // Stores the image path on the page view; nothing in this adapter reads it back.
        itemView.setTag(imagePaths.get(position));

        ImageView image = (ImageView) itemView.findViewById(R.id.imageView1);
        ImageView playButton = (ImageView) itemView.findViewById(R.id.imageViewPlay);
        // GONE rather than INVISIBLE, so the icon takes no space on an image page.
        playButton.setVisibility(View.GONE);

        // fit() scales the decode to the view, so large photos are not loaded at full size.
        Picasso.with(context).load(new File(imagePaths.get(position))).fit().centerInside().into(image);

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Chooses whose menus to toggle: when the gallery activity's static menu is null,
                // this pager is taken to belong to Activity_Images_Hidden_Single.
                if (Activity_Images_Gallery_Images_Single.menuLayoutTop == null) {
                    if (Activity_Images_Hidden_Single.menuLayoutTop != null && Activity_Images_Hidden_Single.menuLayout != null) {
                        toggleMenus(Activity_Images_Hidden_Single.menuLayoutTop, Activity_Images_Hidden_Single.menuLayout);
                    }
                } else if (Activity_Images_Gallery_Images_Single.menuLayout != null) {
                    toggleMenus(Activity_Images_Gallery_Images_Single.menuLayoutTop, Activity_Images_Gallery_Images_Single.menuLayout);
                }
            }
        });

        ((ViewPager) container).addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the inflated root itself; like destroyItem, the
        // cast expects that root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    private void toggleMenus(View menuTop, View menuBottom) {
        // Both menus follow the top one: a VISIBLE top makes both INVISIBLE, while a top that is
        // INVISIBLE or GONE makes both VISIBLE, so a bottom menu out of step is brought back in
        // line.
        int visibility = menuTop.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        menuTop.setVisibility(visibility);
        menuBottom.setVisibility(visibility);
    }

}
