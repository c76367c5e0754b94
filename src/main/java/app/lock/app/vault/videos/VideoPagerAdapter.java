/*
 * Supplies the pages of a video pager from a list of file paths. Each page shows a thumbnail made
 * from the file and a play button that opens Video_Player_Activity with the path as VIDEO_LINK. A
 * tap on the page slides the host screen's top and bottom menu bars out or back in. The bars are
 * reached through static fields of Activity_Videos_Gallery_Videos_Single or
 * Activity_Videos_Hidden_Single. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds the pages and a removed video disappears.
 */
package app.lock.app.vault.videos;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.lock.tm.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class VideoPagerAdapter extends PagerAdapter {

    Context context;

    /**
     * The caller's list is kept by reference, not copied; Activity_Videos_Hidden_Single removes
     * entries from it and then calls notifyDataSetChanged.
     */
    ArrayList<String> videoPaths = new ArrayList<String>();

    LayoutInflater inflater;

    public VideoPagerAdapter(Context context, ArrayList<String> videoPaths) {
        this.context = context;
        this.videoPaths = videoPaths;
    }

    @Override
    public int getCount() {
        return videoPaths.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Inflates one page, tags the page and its play button with the path, and adds the page to the
     * container. The returned view is the object that isViewFromObject and destroyItem later
     * receive.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.vault_activity_video_gallery_videos_single_list_item, container, false);

        itemView.setTag(videoPaths.get(position));

        ImageView image = (ImageView) itemView.findViewById(R.id.imageView1);
        ImageView playButton = (ImageView) itemView.findViewById(R.id.imageViewPlay);

        playButton.setTag(videoPaths.get(position));

        try {
            // The thumbnail is built from the file on the calling thread. An exception is logged
            // with the position and path, and the image keeps whatever the layout gives it.
            image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(videoPaths.get(position), MediaStore.Images.Thumbnails.MINI_KIND));

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d((position + " ERROR"), videoPaths.get(position));
        }

        // set play button

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent externalIntent = new Intent(context, Video_Player_Activity.class);
                // The path comes from the button's tag set above, not from the position captured
                // at creation.
                externalIntent.putExtra("VIDEO_LINK", view.getTag().toString());
                context.startActivity(externalIntent);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Uses the gallery screen's bars when its top bar is set, otherwise the hidden
                // screen's. The top bar's visibility decides whether both bars hide or both show.
                if (Activity_Videos_Gallery_Videos_Single.topMenuLayout == null) {
                    if (Activity_Videos_Hidden_Single.menuTopLayout.getVisibility() == View.VISIBLE) {
                        hideView(Activity_Videos_Hidden_Single.menuTopLayout);
                        hideView(Activity_Videos_Hidden_Single.menuLayout);
                    } else {
                        showView(Activity_Videos_Hidden_Single.menuTopLayout);
                        showView(Activity_Videos_Hidden_Single.menuLayout);
                    }
                } else {
                    if (Activity_Videos_Gallery_Videos_Single.topMenuLayout.getVisibility() == View.VISIBLE) {
                        hideView(Activity_Videos_Gallery_Videos_Single.topMenuLayout);
                        hideView(Activity_Videos_Gallery_Videos_Single.menuLayout);
                    } else {
                        showView(Activity_Videos_Gallery_Videos_Single.topMenuLayout);
                        showView(Activity_Videos_Gallery_Videos_Single.menuLayout);
                    }
                }
            }
        });

        ((ViewPager) container).addView(itemView);

        return itemView;
    }

    /**
     * Casts to RelativeLayout, so the page layout's root must be a RelativeLayout or this and
     * isViewFromObject throw.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public float getPageWidth(int position) {
        return (1.0f);
    }

    /**
     * Shrinks the view from its measured height to 0 and sets it INVISIBLE on the final frame. The
     * duration is the height in dp taken as milliseconds: 144 px at density 3.0 gives 48 ms.
     */
    public void hideView(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Measures the view at its current width with unbounded height to find the target, then starts
     * it visible at height 0 and grows it linearly. The last frame sets WRAP_CONTENT so that later
     * content can resize the bar.
     */
    public void showView(final View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

}
