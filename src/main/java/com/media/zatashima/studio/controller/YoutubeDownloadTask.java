/*
 * Looks up a video through a remote info service, then downloads it into the public Movies folder
 * while a dialog shows progress and, when allowed, a banner ad. The constructor builds the query
 * URL, the dialog and the ad. doInBackground fetches and parses the JSON info and sets fileName
 * and filePath, and onPostExecute passes the direct URL to startDownload. Success dismisses the
 * dialog and sends the file path to DownloadListener; a failure or cancel dismisses it, deletes
 * any partial file and sends null.
 */
package com.media.zatashima.studio.controller;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class YoutubeDownloadTask extends AsyncTask<Void,Integer,String> {

    private final DownloadListener listener;
    private final Dialog dialog;
    private final NumberProgressBar progressBar;
    private final String saveDirectory;
    private final String apiUrl;

    /**
     * Set only after the info response parses, so a failure before then has no file to delete.
     */
    private String filePath = null;
    private String fileName;


    public YoutubeDownloadTask(Context context, DialogHelper dialogHelper, String videoUrl, DownloadListener listener) {

        // The server is picked by UTC hour: hours 0 through 12 use the first host and hours 13
        // through 23 the second.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date());
        String serverTag;
        if (cal.get(Calendar.HOUR_OF_DAY) <= 12) {
            serverTag = "https://"+"info-a.";
        } else {
            serverTag = "https://"+"info-b.";
        }

        String API = "downloads.example/api/info?url=";

        // The video URL is percent-encoded so characters such as & or ? in it stay inside the one
        // query value.
        this.apiUrl = serverTag+API+encodeQueryValue(videoUrl);

        // The dialog's cancel action runs cancelDownload.
        dialog = dialogHelper.createDownloadLinkDialog((dialog, which) -> {
            cancelDownload();
        });

        progressBar = dialog.findViewById(R.id.download_progress);

        AdView adView = dialog.findViewById(R.id.adView);

        if (StudioUtils.adsAllowed) {
            // Ad width is the shorter screen side times the dialog_width percentage, divided by
            // density below to get dp: a 1080 px side at 90 percent and density 3 gives 972 px and
            // 324 dp.
            int width = (int) (Math.min(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels) * (context.getResources().getInteger(R.integer.dialog_width) / 100f));
            float density = context.getResources().getDisplayMetrics().density;

            // Size and unit id are set only when the layout didn't already supply them.
            if (adView.getAdSize() == null) {
                adView.setAdSize(new AdSize((int) (width / density), context.getResources().getInteger(R.integer.ads_size)));
            }
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(StudioUtils.getBannerAdUnitId(context,0));
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            // The banner is shown only once an ad loads, and hidden if loading fails or the ad
            // closes.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    adView.setVisibility(View.GONE);
                }
            });
            adView.loadAd(adRequest);
            StudioUtils.showAdPlaceholder(context,this,adView);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Files go to the Movies folder at the root of external storage; startDownload writes
        // there under fileName.
        saveDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+Environment.DIRECTORY_MOVIES;
        this.listener = listener;
    }

    /**
     * Java always supports UTF-8, so the checked exception is wrapped instead of declared.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The \A delimiter matches only at the start of input, so the next token is the entire stream;
     * an empty stream gives an empty string.
     */
    private String readStream(InputStream stream) {
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private void cancelDownload() {
        // cancel(true) comes first so isCancelled() is already true when the cancelled request's
        // onError arrives, and the failure is reported just once.
        cancel(true);
        // Stops any AndroidNetworking request tagged downloadVideo, the tag startDownload sets.
        AndroidNetworking.cancel("downloadVideo");
        onDownloadFailed();
    }

    /**
     * Shared failure path: closes the dialog, removes a partly written file when its path is
     * known, and passes null to the listener.
     */
    private void onDownloadFailed() {
        dialog.dismiss();
        if (filePath != null) {
            File videoFile = new File(filePath);
            if (videoFile.isFile()) {
                videoFile.delete();
            }
        }
        if (listener != null) {
            listener.onDownloadComplete(null);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(apiUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Only 500 is rejected here; for other 4xx and 5xx codes HttpURLConnection's
            // getInputStream throws, which also ends in null.
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == 500) {
                throw new IOException("Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage());
            }
            String jsonResponse;
            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                jsonResponse = readStream(in);
            }
            // A response that isn't JSON, or lacks info.url, info.title or info.ext, throws and
            // makes the method return null.
            JSONObject jsonInfo = new JSONObject(jsonResponse);

            String downloadUrl = jsonInfo.getJSONObject("info").get("url").toString();
            String videoTitle = jsonInfo.getJSONObject("info").get("title").toString();
            String fileExtension = jsonInfo.getJSONObject("info").get("ext").toString();
            // remove unnecessary special chars from file name
            fileName = (videoTitle + "." + fileExtension).replaceAll("[^\\w\\s.-]","");
            // Example: title "My clip: part 1/2" with ext "mp4" becomes "My clip part 12.mp4", and
            // filePath ends with that name.
            filePath = saveDirectory + "/" + fileName;
            return downloadUrl;

        } catch (Exception e) {
            StudioUtils.logError(e);
            return null;
        } finally {
            // The connection is disconnected on every path, including after exceptions.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    @Override
    protected void onPostExecute(String downloadUrl) {
        super.onPostExecute(downloadUrl);
        // On null, the dialog closes and the listener receives null.
        if (downloadUrl != null) {
            startDownload(downloadUrl);
        } else {
            onDownloadFailed();
        }
    }

    /**
     * Downloads into saveDirectory under fileName, the place filePath names, so onDownloadFailed
     * can delete a partial file; the tag lets cancelDownload stop the request.
     */
    public void startDownload(String downloadUrl) {

        ANRequest.DownloadBuilder request = AndroidNetworking.download(downloadUrl, saveDirectory, fileName);
        request.setTag("downloadVideo");
        request.setPriority(Priority.HIGH);
        ANRequest download = request.build();

        download.setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
            // Multiplying before dividing keeps the percentage from truncating to 0: 5,000,000 of
            // 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25.
            int progress = (int) (bytesDownloaded * 100 / totalBytes);
            progressBar.setProgress(progress);
        });

        download.startDownload(new com.androidnetworking.interfaces.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                progressBar.setProgress(100);
                dialog.dismiss();
                if (listener != null) {
                    listener.onDownloadComplete(filePath);
                }
            }

            @Override
            public void onError(ANError error) {
                // A cancelled download was already reported by cancelDownload.
                if (isCancelled()) return;
                onDownloadFailed();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Receives the saved file's path, or null after any failure or cancel.
     */
    public interface DownloadListener {
        void onDownloadComplete(String downloadedFilePath);
    }
}
