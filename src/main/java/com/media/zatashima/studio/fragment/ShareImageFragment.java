/*
 * Shows a full-screen dialog that pages horizontally through the image list taken from
 * StudioUtils.selectedUris, with details for the selected image and bottom-bar actions to share
 * it, delete it or set it as an image. onCreateView wires up the pager, the share buttons, the ad
 * refresh and the bottom bar, and each page selection updates the counter and calls showDetails.
 * The delete, share and set-as actions all read the list at the pager's selected position, so the
 * list and the adapter must change together. Banner ads are refreshed on creation and on
 * connectivity broadcasts through refreshAds, and the shared list is cleared when the view is
 * destroyed.
 */
package com.media.zatashima.studio.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.SnappingRecyclerView;
import com.media.zatashima.studio.view.TintedDrawable;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ShareImageFragment extends AdDialogFragment
{

    /**
     * Same list object as StudioUtils.selectedUris when that was set, so removals here change the
     * shared list too; it is an empty list when nothing was passed.
     */
    private ArrayList<Uri> imageUris;
    private SnappingRecyclerView imagePager;
    private TextView countText;
    /**
     * Time of the last accepted delete, used to ignore delete taps less than 600 ms apart.
     */
    private long lastDeleteTime = 0;
    private View rootView;
    private View fullAdsView;
    private View bottomBar = null;
    private LinearLayout detailContainer;
    private BottomSheetLayout bottomSheet;
    private LinearLayout shareContainer;
    /**
     * Kept from onCreateView so the adapter can inflate pages later.
     */
    private LayoutInflater inflater;
    /**
     * Decode size for every page image, set by computeImageSize before any page is bound.
     */
    private int imageHeight;
    private int imageWidth;
    /**
     * Registered in setupNetworkReceiver and unregistered in onDestroyView; the two calls must
     * stay paired.
     */
    private BroadcastReceiver networkReceiver;

    public ShareImageFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Style 0 is the normal dialog style; the theme supplies the full-screen look, and onStart
        // also stretches the window.
        setStyle(0, R.style.FullScreenDialogStyle);

        if(StudioUtils.selectedUris != null)
        {
            imageUris = StudioUtils.selectedUris;
        }
        // With no images the dialog is dismissed at once, but imageUris is made non-null first so
        // the size checks in onCreateView and the adapter still work.
        if(imageUris == null || imageUris.size()==0){
            if(imageUris == null)
            {
                imageUris = new ArrayList<>();
            }
            dismiss();
        }
        try
        {
            // An interstitial is shown only when both StudioUtils.rollPercentage(70) and
            // shouldShowAd return true; any failure here is logged and does not stop the dialog.
            if(StudioUtils.rollPercentage(70) && StudioUtils.shouldShowAd(getActivity()))
            {
                ((StudioActivity)getActivity()).showInterstitialAd();
            }
        }
        catch(Exception e)
        {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onNetworkAvailable()
    {
        super.onNetworkAvailable();
        // Passes the ads-allowed flag as the online argument of refreshAds.
        refreshAds(StudioUtils.adsAllowed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.share_image_fragment, container, false);
        bottomBar = rootView.findViewById(R.id.share_bottombar);
        bottomSheet = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet);
        // A new banner view for each inflated layout; refreshAds attaches it to the ads container.
        adView = new AdView(getActivity());
        fullAdsView = rootView.findViewById(R.id.ads_full);
        this.inflater = inflater;
        detailContainer = (LinearLayout) rootView.findViewById(R.id.detail_container);
        countText = (TextView) rootView.findViewById(R.id.countText);
        imagePager = (SnappingRecyclerView) rootView.findViewById(R.id.viewpager_images);
        imagePager.setHasFixedSize(true);


        // rootView and inflater must be set before the helpers below, because each one looks up
        // views in rootView or inflates through the adapter.
        ImageAdapter adapter = new ImageAdapter();
        imagePager.setAdapter(adapter);
        computeImageSize();
        setupShareButtons();
        setupNetworkReceiver();
        tintBottomIcons();
        setupBottomBar();
        // Fills in the details of the first image with the staggered fade-in.
        showDetails(0, true);
        bottomBar.setVisibility(View.VISIBLE);
        Animation slide_up = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up_90);
        rootView.findViewById(R.id.bottom_card).startAnimation(slide_up);
        Animation slide_down = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_down_90);
        rootView.findViewById(R.id.top_card).startAnimation(slide_down);
        imagePager.setOrientation(SnappingRecyclerView.Orientation.HORIZONTAL);
        // Runs each time the pager snaps to a page; the bounds check skips positions that no
        // longer exist after a delete.
        imagePager.setOnViewSelectedListener((view, adapterPosition) -> {
            if (adapterPosition >= 0 && adapterPosition<imageUris.size()  && imageUris.size()!=0)
            {
                if (countText != null)
                {
                    countText.setText((adapterPosition + 1) + "/" + imageUris.size());
                }
                showDetails(adapterPosition,false);
            }
        });
        // The counter starts on the first page; for three images it reads 1/3.
        countText.setText("1/" + imageUris.size());

        return rootView;
    }

    /**
     * Builds the title, size, resolution and path texts for one image from its file on disk; any
     * out-of-range position, including every position on an empty list, leaves the texts
     * unchanged.
     */
    private void showDetails(int adapterPosition,boolean animate)
    {
        if(adapterPosition >= 0 && imageUris.size()!=0 && adapterPosition<imageUris.size())
        {
            File file = new File(StudioUtils.getPathFromUri(getActivity(), imageUris.get(adapterPosition)));
            String title = file.getName();
            String size = Formatter.formatFileSize(getActivity(), file.length());
            // Resolution joins StudioUtils.sessionCount and StudioUtils.lastStatus, the same pair
            // computeImageSize scales, so every image shows the same value rather than one read
            // from its own file.
            String resolution = StudioUtils.sessionCount + "x" + StudioUtils.lastStatus;
            // Replaces the first occurrence of the external storage root in the parent folder with
            // a localized device label; with root /sdcard, the folder /sdcard/GIF becomes the
            // label followed by /GIF.
            String path = file.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources()
                    .getString(R.string.allshare_nearby_my_device));

            title = getResources().getString(R.string.title) + ": " + title;
            size = getResources().getString(R.string.file_size_new) + ": " + size;
            resolution = getResources().getString(R.string.picture_size_title) + ": " + resolution;
            path = getResources().getString(R.string.path) + ": " + path;

            ((TextView) rootView.findViewById(R.id.title)).setText(title);
            ((TextView) rootView.findViewById(R.id.resolution)).setText(resolution);
            ((TextView) rootView.findViewById(R.id.size)).setText(size);
            ((TextView) rootView.findViewById(R.id.path)).setText(path);

            if(animate)
            {
                int[] ids = new int[]{R.id.title, R.id.size, R.id.resolution, R.id.path};
                // The loop starts at index 1, so size, resolution and path fade in with offsets of
                // 150, 300 and 450 ms, while the title appears without a fade.
                for(int i = 1; i <= ids.length - 1; i++)
                {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
                    anim.setStartOffset(i * 150);
                    rootView.findViewById(ids[i]).startAnimation(anim);
                }
            }
            (rootView.findViewById(R.id.path)).setSelected(true);
        }
    }

    /**
     * Pager adapter that reads imageUris directly; every change to that list must be reported to
     * this adapter, or the pager shows stale pages.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public ImageAdapter()
        {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v;
            v = inflater.inflate(R.layout.item_image, parent, false);
            // Each page is the screen width minus 100 dp, so neighbouring pages show at the edges;
            // on a 1080 px screen where 100 dp is 300 px, a page is 780 px wide and fills the
            // pager height.
            final int w = ShareImageFragment.this.getResources().getDisplayMetrics().widthPixels
                    - ScreenUtils.dpToPx(ShareImageFragment.this.getActivity(), 100.0F);
            v.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            if(holder instanceof ImageViewHolder)
            {
                BitmapRequestBuilder requestBuilder = Glide.with(ShareImageFragment.this.getActivity())
                        .load((Uri) imageUris.get(position))
                        .asBitmap();
                // Both callbacks return false, so Glide still sets the bitmap or the error
                // drawable itself; the listener only observes the events.
                requestBuilder.listener(new RequestListener<Uri, Bitmap>(){

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Uri uri, Target<Bitmap> tSimpleTarget, boolean b, boolean b1)
                    {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource)
                    {
                        return false;
                    }
                });
                // A quarter-size thumbnail shows first, then the full image decoded for an
                // imageWidth by imageHeight target and fitted inside the page.
                requestBuilder.thumbnail(0.25f);
                requestBuilder.fitCenter();
                requestBuilder.override(imageWidth, imageHeight);
                requestBuilder.error(R.drawable.ic_error_outline_white);
                requestBuilder.into(((ImageViewHolder)holder)
                        .imageView);
            }

        }

        @Override
        public int getItemCount()
        {
            // Null-safe count, although onCreate already makes imageUris non-null.
            return imageUris != null ? imageUris.size() : 0;
        }

        protected class ImageViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView imageView;

            public ImageViewHolder(View itemView)
            {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    /**
     * Multiplies both values of the sessionCount and lastStatus pair by the factor from
     * calculateScaleFactor, capped at 1.5 times StudioUtils.maxPixelArea; for a factor of 0.5 and
     * values 2000 and 1000, the decode size is 1000 by 500, with the casts truncating.
     */
    private void computeImageSize()
    {
        float scale = StudioUtils.calculateScaleFactor(StudioUtils.sessionCount, StudioUtils.lastStatus, (int)(StudioUtils.maxPixelArea * 1.5f));

        imageWidth = (int)(StudioUtils.sessionCount * scale);
        imageHeight = (int)(StudioUtils.lastStatus * scale);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Non-cancelable, so back presses and outside taps do not close the dialog on their own;
        // the key listener below sends back presses to handleBackPress instead.
        setCancelable(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {

            // Only the key-up of back is handled and consumed; key-down returns false, which
            // changes nothing because the dialog cannot be cancelled.
            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP)
            { // if android back button pressed
                handleBackPress();
                return true;
            }
            else
                return false;
        });
    }

    /**
     * Shared click handler for the three bottom-bar buttons; each action works on the pager's
     * selected position.
     */
    public void onBottomBarOnClick(View v)
    {
        int id = v.getId();
        if (id == R.id.bottom_setas)
        {
            StudioUtils.setAsImage(getActivity(),imageUris.get(imagePager.getSelectedPosition()),false);
        }
        else if (id == R.id.bottom_share)
        {
            // Toggles between the share buttons and the details panel; showing happens at once
            // with a slide-up, while hiding waits for the animation in hideShareSheet.
            if(shareContainer.getVisibility()!=View.VISIBLE)
            {
                Animation slide_up = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_up);
                slide_up.setInterpolator(StudioUtils.createInterpolator());
                shareContainer.setVisibility(View.VISIBLE);
                detailContainer.setVisibility(View.GONE);
                shareContainer.startAnimation(slide_up);
            }
            else
            {
                hideShareSheet();
            }

        }
        else if (id == R.id.bottom_delete)
        {

            // Debounces deletes: a second tap within 600 ms of the last accepted delete, for
            // example 300 ms later, is ignored.
            if(System.currentTimeMillis() - lastDeleteTime > 600)
            {
                String path = StudioUtils.getPathFromUri(getActivity(),imageUris.get(imagePager.getSelectedPosition()));
                File f = new File(path);
                // If the file could not be deleted and still exists, nothing changes and the
                // debounce time is not updated; a file that is already gone counts as deleted.
                if (!f.delete() && f.exists())
                    return;

                // The list change is reported to the adapter right after the removal, so pager
                // positions stay in step with imageUris.
                int selectedPosition = imagePager.getSelectedPosition();
                imageUris.remove(selectedPosition);
                if(imageUris.size() > 0){
                    imagePager.getAdapter().notifyItemRemoved(selectedPosition);
                    // Item decorations are recomputed 400 ms after the removal.
                    imagePager.postDelayed(() -> imagePager.invalidateItemDecorations(), 400);
                }
                else{
                    // When the last image is gone, the adapter is detached and the dialog closes.
                    imagePager.setAdapter(null);
                    dismiss();
                }

                lastDeleteTime = System.currentTimeMillis();
            }

        }
    }


    /**
     * Back and the close button close the innermost layer first: the share buttons, then an open
     * bottom sheet, and only then the dialog.
     */
    private void handleBackPress()
    {
        if(shareContainer.getVisibility() == View.VISIBLE){
            hideShareSheet();
        }
        else if (bottomSheet.isSheetShowing())
        {
            bottomSheet.dismissSheet();
        }
        else
            dismiss();
    }


    /**
     * The share container stays visible during the slide-down and is swapped for the details panel
     * only when the animation ends; the details are then refilled for the current page with the
     * fade-in.
     */
    private void hideShareSheet(){
        Animation slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slide_down.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation){
            }

            @Override
            public void onAnimationEnd(Animation animation){
                shareContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
                showDetails(imagePager.getSelectedPosition(),true);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        shareContainer.startAnimation(slide_down);
    }

    @Override
    public void onStart(){
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to the full screen each time the dialog starts.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Replaces the top drawable of each bottom-bar label with a TintedDrawable wrapper in the
     * active color; getCompoundDrawables orders drawables left, top, right, bottom, so the top one
     * is index 1.
     */
    private void tintBottomIcons()
    {
        TextView share = (TextView) rootView.findViewById(R.id.bottom_share_txt);
        TextView delete = (TextView) rootView.findViewById(R.id.bottom_delete_txt);
        TextView setas = (TextView) rootView.findViewById(R.id.bottom_setas_txt);
        int color = getResources().getColor(R.color.active_color);
        share.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(share.getCompoundDrawables()[1], color), null, null);
        delete.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(delete.getCompoundDrawables()[1], color), null, null);
        setas.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(setas.getCompoundDrawables()[1], color), null, null);
    }

    private void setupBottomBar()
    {
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.btn_close);
        // The back icon follows the inherited nightMode flag.
        closeButton.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        closeButton.setOnClickListener(v -> handleBackPress());
        rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_setas).setOnClickListener(this::onBottomBarOnClick);
    }

    /**
     * Hides the full-screen ad view, makes a tap on it show an interstitial, loads the banner if
     * the device is online, and then listens for connectivity changes.
     */
    private void setupNetworkReceiver(){
        fullAdsView.setVisibility(View.GONE);
        fullAdsView.setOnClickListener(v -> ((StudioActivity)getActivity()).showInterstitialAd());
        refreshAds(StudioUtils.isNetworkAvailable(getActivity()));

        final long startTime = System.currentTimeMillis();
        networkReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean isOnline = StudioUtils.isNetworkAvailable(context);
                if(isOnline)
                {
                    // Broadcasts in the first second after setup are ignored, since refreshAds has
                    // just run; later online events refresh the banner.
                    if(System.currentTimeMillis() - startTime >= 1000)
                    {
                        refreshAds(StudioUtils.adsAllowed);
                    }
                }
            }
        };
        getContext().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }

    /**
     * Updates the banner in the ads container; it returns early when there is no banner view, when
     * a load is in progress, or when online within 1000 ms of the inherited lastTapTime, which
     * onAdLoaded sets, so a freshly loaded banner is not replaced at once.
     */
    private void refreshAds(boolean isOnline)
    {
        try
        {
            if (StudioUtils.adsAllowed)
            {
                if (adView == null)
                {
                    return;
                }
                if (isOnline && (System.currentTimeMillis() - lastTapTime) <= 1000 )
                {
                    return;
                }

                if (adView.isLoading())
                {
                    return;
                }

                AdSize size = ScreenUtils.getBannerSize(getActivity());

                // The banner is attached even when offline, so the offline branch only has to hide
                // it.
                StudioUtils.attachAdView((MaxHeightFrameLayout) rootView.findViewById(R.id.ads_container), adView, size);
                if (isOnline)
                {
                    // Size and unit id are set only while they are still unset; the ads library
                    // rejects setting them a second time.
                    if (adView.getAdSize() == null) adView.setAdSize(size);
                    if (adView.getAdUnitId() == null)
                        adView.setAdUnitId(StudioUtils.getBannerAdUnitId(getActivity(), 3));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // The listener shows the banner when an ad arrives and hides it when the load
                    // fails.
                    adView.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded()
                        {
                            super.onAdLoaded();
                            if (adView != null)
                            {
                                adView.setVisibility(View.VISIBLE);
                                lastTapTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError)
                        {
                            super.onAdFailedToLoad(loadAdError);
                            if (adView != null)
                            {
                                adView.setVisibility(View.GONE);
                            }
                        }
                    });
                    StudioUtils.showAdPlaceholder(getActivity(), this, adView);
                }
                else
                {
                    adView.setVisibility(View.GONE);
                }
            }
            else
            {
                // When ads are not allowed, both the banner container and the full-screen ad view
                // stay hidden.
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
                fullAdsView.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregisters the receiver that setupNetworkReceiver registered during onCreateView.
        getContext().unregisterReceiver(networkReceiver);
        // Clears the shared selection; because imageUris is the same list, this also empties the
        // fragment's list, and the next dialog starts from a null selection.
        if(StudioUtils.selectedUris != null && StudioUtils.selectedUris.size()>0)
        {
            StudioUtils.selectedUris.clear();
            StudioUtils.selectedUris = null;
        }
    }

    /**
     * Shares the selected image: file URIs are first turned into a shareable URI by
     * StudioUtils.getImageUri, other URIs are passed as they are, and the type is always
     * image/png.
     */
    private void shareImage()
    {
        // On Android M and later, the system chooser is used, with read and write grants on the
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            shareIntent.addFlags(flags);
            Uri shareUri;
            if (imageUris.get(imagePager.getSelectedPosition()).toString().startsWith("file://"))
            {
                String path = imageUris.get(imagePager.getSelectedPosition()).getPath();
                File file = new File(path);
                shareUri = StudioUtils.getImageUri(getActivity(), file);
            }
            else
            {
                shareUri = imageUris.get(imagePager.getSelectedPosition());
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.setType("image/png");
            shareIntent.addFlags(flags);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_new)));
        }
        else
        {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri shareUri;
            if (imageUris.get(imagePager.getSelectedPosition()).toString().startsWith("file://"))
            {
                String path = imageUris.get(imagePager.getSelectedPosition()).getPath();
                File file = new File(path);
                shareUri = StudioUtils.getImageUri(getActivity(), file);
            }
            else
            {
                shareUri = imageUris.get(imagePager.getSelectedPosition());
            }
            sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            sharingIntent.setType("image/png");

            // Before M, a bottom-sheet picker lists the matching apps sorted by label; picking one
            // closes the sheet and starts the concrete intent for that app.
            IntentPickerSheetView tmp = new IntentPickerSheetView(getActivity(), sharingIntent, getResources().getString(R.string.share_new), sheetItem -> {
                bottomSheet.dismissSheet();
                startActivity(sheetItem.getConcreteIntent(sharingIntent));
            });
            tmp.setSortMethod((i1, i2) -> {
                return i1.label.compareTo(i2.label);
            });
            bottomSheet.showWithSheetView(tmp);
        }
    }

    /**
     * The share buttons start hidden; each target button passes a fixed package name, a mode
     * number and the selected image to StudioUtils.shareToApp, and the more button opens the
     * general share flow in shareImage.
     */
    private void setupShareButtons()
    {
        shareContainer = (LinearLayout) rootView.findViewById(R.id.share_container);
        shareContainer.setVisibility(View.GONE);

        shareContainer.findViewById(R.id.facebook).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.facebook.katana", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.skype).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.skype.raider", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.messenger).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.facebook.orca", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.whatsapp).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.whatsapp", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.viber).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.viber.voip", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.snapchat).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.snapchat.android", imageUris.get(imagePager.getSelectedPosition()),
                2));
        shareContainer.findViewById(R.id.twitter).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.twitter.android", imageUris.get(imagePager.getSelectedPosition()),
                2));
        // The last two targets pass mode 0 instead of 2.
        shareContainer.findViewById(R.id.tumblr).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.tumblr", imageUris.get(imagePager.getSelectedPosition()),
                0));
        shareContainer.findViewById(R.id.pinterest).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.pinterest", imageUris.get(imagePager.getSelectedPosition()),
                0));
        shareContainer.findViewById(R.id.more).setOnClickListener(v -> shareImage());
    }

}
