/*
 * Pages a sticker picker. Page 0 is a Giphy search page fed by the GPHApi client, and pages 1 to 4
 * are grids of bundled stickers from the asset folders sticker/4 to sticker/7. Each page is a
 * GridView bound to the matching BaseAdapter in pages, with a column count chosen from screen
 * width. The Giphy page loads trending stickers when first built and replaces its grid contents on
 * each search result, always through the GifSearchAdapter at index 0. selectPage must be called as
 * the pager changes pages, because both item clicks and image-load cleanup go by currentPage.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.TintStateDrawable;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class StickerPagerAdapter extends PagerAdapter {

    /**
     * Set to null by release. Every method that reaches the system services or inflates a page
     * needs it first.
     */
    private Context context;
    private ArrayList<BaseAdapter> pages = null;
    private StickerSelectedListener listener;
    private int currentPage = 0;
    /**
     * Default column count, kept unless the screen is wider than 320 dp.
     */
    private int columns = 6;
    private final GPHApi client;
    private ViewGroup giphyPage;
    private EditText searchInput;
    private GridView giphyGrid;
    /**
     * Set once the Giphy page is built; refreshIfLoaded reloads trending only after that.
     */
    private boolean giphyLoaded = false;
    private boolean itemClickEnabled = true;
    private boolean lightTheme = false;

    public StickerPagerAdapter(final Context context, final StickerSelectedListener listener, boolean lightTheme) {
        this.context = context;
        this.lightTheme = lightTheme;
        client = new GPHApiClient("YOUR_GIPHY_API_KEY");
        createPages();
        this.listener = listener;
        try {
            // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives
            // 360 dp, which is above 320, so the count comes from the number_of_row_sticker
            // resource. Any failure here, such as a context that is not an Activity, keeps 6
            // columns.
            DisplayMetrics displayMetrics = StudioUtils.getDisplayMetrics2((Activity)context);
            float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
            if (screenWidthDp > 320) {
                columns = context.getResources().getInteger(R.integer.number_of_row_sticker);
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Hides the keyboard, then asks for up to 144 g-rated stickers matching the query, starting at
     * offset 0. With no network, or a null result or data, the grid is hidden and cleared.
     * Otherwise the results go to page 0's adapter, with the flag true only while page 0 is
     * current.
     */
    private void search(String query) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        if (StudioUtils.isNetworkAvailable(context)) {
            showProgress();
            client.search(query, MediaType.sticker, 144, 0, RatingType.g,
                    null, (result, e) -> {
                        if (result == null || result.getData() == null) {
                            showEmptyState();
                        } else {
                            showGrid();
                            if (pages != null && pages.size() > 0) {
                                if (pages.get(0) instanceof GifSearchAdapter) {
                                    ((GifSearchAdapter) pages.get(0)).setMedia(result.getData(), currentPage == 0);
                                }
                            }
                        }
                    });
        } else {
            showEmptyState();
        }
    }

    /**
     * Wires the Giphy page controls and stores the search box and grid in fields. Try-again reruns
     * the search, or trending if the box is empty. Cancel clears the box and goes back to
     * trending. Done searches only when there is text. It ends by starting a trending load.
     */
    private void setupGiphyPage(View giphyPage) {
        ImageButton cancelButton = giphyPage.findViewById(R.id.text_cancel_btn);
        ImageButton doneButton = giphyPage.findViewById(R.id.text_done_btn);
        ImageView banner = giphyPage.findViewById(R.id.image_banner);
        banner.setImageResource(lightTheme ? R.drawable.sticker_giphy_light : R.drawable.sticker_giphy);

        searchInput = giphyPage.findViewById(R.id.input_edittext);
        giphyGrid = giphyPage.findViewById(R.id.grid);

        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.getText().toString());
                return true;
            }
            return false;
        });

        View tryAgainBtn = giphyPage.findViewById(R.id.try_again);
        tryAgainBtn.setVisibility(View.VISIBLE);
        tryAgainBtn.setOnClickListener((view) -> {
            if (TextUtils.isEmpty(searchInput.getText().toString())) {
                loadTrending();
            } else {
                search(searchInput.getText().toString());
            }
        });

        View noNetView = giphyPage.findViewById(R.id.no_internet);
        noNetView.setBackgroundColor(context.getResources().getColor(R.color.sub_menu_color));

        int activeColor = context.getResources().getColor(R.color.active_color);
        int normalColor = context.getResources().getColor(R.color.bottom_normal_text);

        cancelButton.setImageDrawable(new TintStateDrawable(cancelButton.getDrawable(), activeColor, normalColor));
        doneButton.setImageDrawable(new TintStateDrawable(doneButton.getDrawable(), activeColor, normalColor));
        cancelButton.setOnClickListener((view) -> {
            searchInput.setText("");
            loadTrending();
        });

        doneButton.setOnClickListener((view) -> {
            if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                search(searchInput.getText().toString());
            }
        });

        loadTrending();
        giphyLoaded = true;
    }

    /**
     * Cancels Glide loads for the icons in the Giphy grid's currently attached cells. It does
     * nothing when the grid has no items.
     */
    private void clearGlideRequests() {
        if (giphyGrid != null && giphyGrid.getCount() > 0) {
            StudioUtils.logMessage("EmojiPagerAdapter", "clearGlideRequest");
            for (int i = 0; i < giphyGrid.getChildCount(); i++) {
                View child = giphyGrid.getChildAt(i);
                if (child != null) {
                    ImageView icon = child.findViewById(R.id.icon);
                    if (icon != null) {
                        Glide.clear(icon);
                    }
                }
            }
        }
    }

    /**
     * Works like search but calls the trending endpoint, with the same 144-item limit, rating and
     * empty-state handling.
     */
    private void loadTrending() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        if (StudioUtils.isNetworkAvailable(context)) {
            showProgress();
            client.trending(MediaType.sticker, 144, null, RatingType.g, (result, e) -> {
                if (result == null || result.getData() == null) {
                    showEmptyState();
                } else {
                    showGrid();

                    if (pages != null && pages.size() > 0) {
                        if (pages.get(0) instanceof GifSearchAdapter) {
                            ((GifSearchAdapter) pages.get(0)).setMedia(result.getData(), currentPage == 0);
                        }
                    }
                }
            });
        } else {
            showEmptyState();
        }
    }

    /**
     * This order fixes the page positions. Index 0 must be the GifSearchAdapter, which
     * instantiateItem, showEmptyState and reset all assume.
     */
    private void createPages() {
        pages = new ArrayList<>();
        pages.add(new GifSearchAdapter(context));
        pages.add(new AssetStickerAdapter(context, "sticker/4"));
        pages.add(new AssetStickerAdapter(context, "sticker/5"));
        pages.add(new AssetStickerAdapter(context, "sticker/6"));
        pages.add(new AssetStickerAdapter(context, "sticker/7"));
    }

    /**
     * Re-notifies only when the grid already holds items.
     */
    private void notifyGiphyChanged() {
        if (giphyGrid != null && giphyGrid.getCount() > 0) {
            pages.get(0).notifyDataSetChanged();
        }
    }

    private void showGrid() {
        if (giphyGrid != null) {
            giphyGrid.setVisibility(View.VISIBLE);
        }
        if (giphyPage != null) {
            View progressBar = giphyPage.findViewById(R.id.llProgress);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (giphyPage != null) {
            View progressBar = giphyPage.findViewById(R.id.llProgress);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Failures while clearing are logged, and the grid and spinner are still hidden afterwards.
     */
    private void showEmptyState() {
        try {
            clearGlideRequests();
            ((GifSearchAdapter) pages.get(0)).clearMedia();
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }

        if (giphyGrid != null) {
            giphyGrid.setVisibility(View.GONE);
        }

        if (giphyPage != null) {
            View progressBar = giphyPage.findViewById(R.id.llProgress);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        LayoutInflater inf = LayoutInflater.from(context);
        ViewGroup layout;

        // Only position 0 gets the Giphy layout and setup. giphyPage, searchInput and giphyGrid
        // then point at the most recently created page 0.
        if (position == 0) {
            layout = (ViewGroup) inf.inflate(R.layout.emoji_giphy_layout, container, false);
            giphyPage = layout;
            setupGiphyPage(layout);
        } else {
            layout = (ViewGroup) inf.inflate(R.layout.emoji_grid_layout, container, false);
        }

        container.addView(layout);

        GridView grid = layout.findViewById(R.id.grid);
        grid.setNumColumns(columns);
        grid.setAdapter(pages.get(position));
        // Resolves the clicked item through currentPage, not the grid's own page. Giphy items are
        // URI strings passed with their media ID; asset items are Uris passed with a null ID.
        // Clicks are ignored while itemClickEnabled is false.
        grid.setOnItemClickListener((parent, view, pos, id) -> {
            if (itemClickEnabled && listener != null) {
                if (pages.get(currentPage) instanceof GifSearchAdapter) {
                    listener.onStickerSelected(Uri.parse((String) pages.get(currentPage).getItem(pos)), ((GifSearchAdapter) pages.get(currentPage)).getMediaId(pos));
                } else {
                    listener.onStickerSelected((Uri) pages.get(currentPage).getItem(pos), null); //emoji item pages
                }
            }
        });

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setItemClickEnabled(boolean itemClickEnabled) {
        this.itemClickEnabled = itemClickEnabled;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Each page's key object is its own root view, so the check is by identity.
        return v == obj;
    }

    /**
     * Switching to page 0 re-notifies the Giphy adapter, and switching to any other page cancels
     * the Giphy image loads.
     */
    public void selectPage(int pagePosition) {
        this.currentPage = pagePosition;
        StudioUtils.logMessage("EmojiPagerAdapter", "setCurrentShowingPage");

        //giphy only
        if (pagePosition == 0) {
            notifyGiphyChanged();
        } else {
            clearGlideRequests();
        }
    }

    /**
     * Clears the search text and the results, leaving the grid visible but empty. It does not
     * start a new load.
     */
    public void reset() {
        if (searchInput != null) {
            searchInput.setText("");
        }
        clearGlideRequests();
        ((GifSearchAdapter) pages.get(0)).clearMedia();
        if (giphyGrid != null) {
            giphyGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears each asset adapter, hides the keyboard, drops the context and empties pages, so the
     * notify then reports a count of 0. It must be the last call, since search, loadTrending and
     * instantiateItem use the context.
     */
    public void release() {
        for (BaseAdapter adapter : pages) {
            if (adapter instanceof AssetStickerAdapter) {
                ((AssetStickerAdapter) adapter).clear();
            }
        }

        if (searchInput != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

        context = null;
        pages.clear();
        notifyDataSetChanged();
    }

    public void refreshIfLoaded() {
        if (giphyLoaded) {
            loadTrending();
        }
    }

    public interface StickerSelectedListener {
        void onStickerSelected(Uri stickerUri, String giphyItemId);
    }

}
