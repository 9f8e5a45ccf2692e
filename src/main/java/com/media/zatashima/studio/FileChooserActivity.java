/*
 * Lets the user walk the external storage folder tree and pick a folder, returning its absolute
 * path in the "save_Path" extra with RESULT_OK. onCreate reads an optional starting path from the
 * same extra, falling back to rootDir. showDirectory rebuilds the breadcrumb bar and the sorted
 * list of visible subfolders, and it keeps currentDir in step. Crumb taps, adapter picks through
 * navigationListener, goUp, goToRoot and createFolder all lead back into showDirectory. Back
 * climbs one level until rootDir or a parentless folder, then cancels. A banner ad is loaded at
 * start and again when a connectivity broadcast or onNetworkAvailable reports network access.
 */
package com.media.zatashima.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.PathCrumbView;
import com.media.zatashima.studio.view.CreateFolderDialog;
import com.media.zatashima.studio.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class FileChooserActivity extends BaseActivity implements CreateFolderDialog.FolderNameListener {

    private RecyclerView recyclerView;
    private File currentDir;
    /**
     * Switched between a divider look and a shadow look as the list scrolls; see the scroll
     * listener in onCreate.
     */
    private View header = null;
    private View emptyView;
    /**
     * Fixed when the activity is constructed. The breadcrumb walk stops here, and back cancels
     * once currentDir equals it.
     */
    private final File rootDir = Environment.getExternalStorageDirectory();
    private FileListAdapter adapter;
    /**
     * Registered in registerConnectivityReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityReceiver;
    private HorizontalScrollView breadcrumbScroll;
    private LinearLayout breadcrumbContainer;

    /**
     * Passed to FileListAdapter as navigationListener, so a folder picked in the list is shown
     * through showDirectory.
     */
    public interface DirectoryListener {
        void onDirectorySelected(File directory);
    }

    private final DirectoryListener navigationListener = this::showDirectory;

    /**
     * The first load is forced only if the network is already up. Afterwards the receiver retries
     * on every connectivity change that leaves the network available, forcing a load whenever ads
     * are allowed.
     */
    private void registerConnectivityReceiver() {
        // load ad
        loadAds(StudioUtils.isNetworkAvailable(this));
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that report a lost network are ignored.
                if (!StudioUtils.isNetworkAvailable(context)) return;
                // load ad
                loadAds(StudioUtils.adsAllowed);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Called only from onBackPressed, after it has checked that a parent exists.
     */
    private void goUp() {
        currentDir = currentDir.getParentFile();
        showDirectory(currentDir);
    }

    private void showCreateFolderDialog() {
        CreateFolderDialog createFolderDialog = new CreateFolderDialog(this);
        createFolderDialog.setFolderNameListener(this);
        createFolderDialog.showDialog();
    }

    /**
     * A true isForceLoad requests a new ad; false only passes the view to attachAdView and hides
     * it. Nothing happens when ads are off, adView is null, a load is running, or a forced call
     * comes within 1000 ms of the last successful load. For example, with lastAdTime 5000 ms, a
     * forced call at 5800 ms returns early, while one at 6001 ms proceeds because 1001 > 1000.
     */
    private void loadAds(boolean isForceLoad) {
        try {
            if (!StudioUtils.adsAllowed || adView == null) return;
            // check delay
            if (isForceLoad && System.currentTimeMillis() - lastAdTime <= 1000L) {
                return;
            }
            if(adView.isLoading()) {
                return;
            }

            //add ad view
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    ScreenUtils.getScreenWidthDp(this));
            // Uses getBannerSize when the computed AdSize is null, INVALID, or returns 0
            // from getWidth() or getHeight(). Otherwise it scales that size with getBigBannerSize.
            AdSize bigAdSize = (adSize == null || adSize == AdSize.INVALID
                    || adSize.getWidth() == 0 || adSize.getHeight() == 0) ?
                    ScreenUtils.getBannerSize(this) : ScreenUtils.getBigBannerSize(this, adSize);
            StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, bigAdSize);

            // load ad
            if (isForceLoad) {
                // An AdView's size and ad unit id can each be set only once, so later forced loads
                // on the same reused AdView keep the first values.
                if (adView.getAdSize() == null) {
                    adView.setAdSize(bigAdSize);
                }
                if (adView.getAdUnitId() == null) {
                    // This screen uses banner unit index 2; SettingActivity passes 1.
                    adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 2));
                }

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            // This success time is what the 1000 ms throttle at the top of loadAds
                            // compares against.
                            lastAdTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError i) {
                        super.onAdFailedToLoad(i);
                        adView.setVisibility(View.GONE);
                    }
                });
                StudioUtils.showAdPlaceholder(this, this, adView);
            } else {
                // A non-forced call, such as the first one when the network was down at start,
                // keeps the banner hidden.
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Comparing absolute paths lets a different File object with the same path count as root. A
     * null file is never root.
     */
    private boolean isRootDirectory(File file){
        if(file==null){
            return false;
        }
        return rootDir.getAbsolutePath().equals(file.getAbsolutePath());
    }

    /**
     * Rebuilds the breadcrumbs and the folder list for dir and makes it currentDir. The crumb loop
     * ends when the path equals rootDir's absolute path or has no parent left.
     */
    private void showDirectory(File dir) {
        breadcrumbContainer.removeAllViews();
        String currentPath = dir.getAbsolutePath();
        // Walks upward from dir. For example, with rootDir /storage/emulated/0 and dir
        // /storage/emulated/0/DCIM/Camera, it adds crumbs for Camera and then DCIM, and rootDir
        // itself gets none. A dir outside rootDir is walked all the way to the filesystem root,
        // whose parent is null.
        while (currentPath != null && !currentPath.equals(rootDir.getAbsolutePath())) {

            // Only the crumb for dir itself gets true as its last argument.
            PathCrumbView pathCrumbView = new PathCrumbView(this, currentPath, currentPath.equals(dir.getAbsolutePath()));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Inserting each crumb at index 0 while walking upward leaves the bar ordered from the
            // top folder down to dir.
            breadcrumbContainer.addView(pathCrumbView, 0, layoutParams);

            currentPath = new File(currentPath).getParent();

            // A tapped crumb reopens its own path, which rebuilds the whole bar.
            pathCrumbView.setOnClickListener(
                    v -> {
                        if(v instanceof PathCrumbView){
                            PathCrumbView pcv = (PathCrumbView)v;
                            showDirectory(new File(pcv.getPath()));
                        }
                    }
            );
        }

        //scroll view to show last of breadcrumb items.
        breadcrumbScroll.post(() -> {
            // Posting defers the scroll until after layout, when the new crumbs have their widths.
            breadcrumbScroll.fullScroll(View.FOCUS_RIGHT);
        }) ;

        // Because currentDir is set here, every route into showDirectory updates it.
        currentDir = dir;
        // With zero visible subfolders, emptyView replaces the list, and the adapter keeps its
        // previous files untouched.
        int count = StudioUtils.countVisibleSubfolders(dir);
        if (count == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            File[] files = dir.listFiles();
            List<File> fileList = new ArrayList<>();
            for (File f : files) {
                // Plain files and dot-prefixed (hidden) entries are left out, matching what
                // countVisibleSubfolders is used to test.
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    fileList.add(f);
                }
            }
            // File's natural order compares path names, so folders in one directory come out
            // sorted by name, case-sensitively on Unix filesystems.
            Collections.sort(fileList);
            adapter.setFiles(new ArrayList<>(fileList));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void createFolder(String name) {
        // An empty name is ignored. The list is refreshed when the folder already exists or mkdir
        // succeeds; otherwise nothing visible happens.
        if (name.length() > 0) {
            File folder = new File(currentDir, name);
            if (folder.exists() || folder.mkdir()) {
                showDirectory(currentDir);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation for the screen underneath; this screen leaves with down_out.
        overridePendingTransition(0, R.anim.down_out);
    }

    public void goToRoot(View view) {
        showDirectory(rootDir);
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // restore ad
        loadAds(StudioUtils.adsAllowed);
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_CANCELED only from rootDir or a folder with no parent; anywhere
        // else, back goes up one level.
        if(isRootDirectory(currentDir) || currentDir.getParentFile() == null){
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
        else{
            goUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_choose_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(nightMode? R.drawable.ic_back : R.drawable.ic_back_black);

        breadcrumbScroll = findViewById(R.id.scroll);
        breadcrumbContainer = findViewById(R.id.container);
        header = findViewById(R.id.header);
        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileListAdapter(this, navigationListener );
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        // The same "save_Path" extra carries the starting folder in and the chosen folder back
        // out.
        String startDir = intent.getStringExtra("save_Path");

        currentDir = (startDir==null)?rootDir:new File(startDir);
        showDirectory(currentDir);

        // The AdView must exist before registerConnectivityReceiver, whose first loadAds returns
        // at once while adView is null.
        adView = new AdView(this);
        registerConnectivityReceiver();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (header != null) {
                    // Before Lollipop a background drawable draws the divider; from Lollipop on,
                    // elevation gives the shadow. Either way, the divider or shadow appears only
                    // while canScrollVertically(-1) is true, meaning the list is scrolled away
                    // from its top.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        header.setBackgroundResource(recyclerView.canScrollVertically(-1)? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);

                    } else {
                        header.setBackgroundColor(getResources().getColor(R.color.window_bg));
                        header.setElevation(recyclerView.canScrollVertically(-1)?
                                FileChooserActivity.this.getResources().getDimensionPixelOffset(R.dimen.elevation) : 0);
                        StudioUtils.setShadowColors(FileChooserActivity.this, nightMode, header);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.files_list_single_choice, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null) {
            // Pairs with the registerReceiver call in registerConnectivityReceiver.
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_ok: {
                Intent intent = getIntent();
                // Puts the current folder into the launching intent and returns that intent, so
                // the caller gets its own extras back with "save_Path" replaced.
                intent.putExtra("save_Path", currentDir.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu items use custom action views, and clicks on those do not reach
        // onOptionsItemSelected by themselves, so these listeners forward them.
        MenuItem item = menu.findItem(R.id.action_ok);
        LinearLayout layout = (LinearLayout) item.getActionView();
        layout.setOnClickListener(v -> onOptionsItemSelected(item));

        MenuItem newItem = menu.findItem(R.id.action_new);
        layout = (LinearLayout) newItem.getActionView();
        layout.setOnClickListener(v -> showCreateFolderDialog());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
